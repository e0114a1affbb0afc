/*
 * Builds a user search form: a "looking for" radio group fed from the UserTypes model, two age
 * fields, a country/region/city picker fragment and an online-only switch. The picker is found
 * again by its tag whenever labels are translated or a search runs, so that tag ties setLangs and
 * attemptSearch to the fragment added in onCreate. Pressing search turns the form into a filter
 * map, serialises it to JSON and starts the results screen with it. The UserTypes observer
 * registered at creation is removed in onDestroy.
 */
package couk.basedating.datingpro.modules.users;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.UserTypes;
import couk.basedating.application.widgets.GroupButton;
import couk.basedating.datingpro.modules.countries.SelectCountryFragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SearchActivity extends BaseActivity {

    private static final String SELECT_COUNTRY_BOX = "select_country_box";
    private RadioGroup mLookingForView;
    private EditText etAgeFrom;
    private EditText etAgeTo;
    private Switch swOnlineStatus;
    private Button btSearch;
    /**
     * An empty country code and zero region and city ids mean "no location filter", which
     * attemptSearch treats as unset.
     */
    private String countryCode = "";
    private int regionId = 0;
    private int cityId = 0;
    private SearchUserTypes mSearchUserTypes;

    private static final boolean isBackNavigation = true;

    @Override
    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLookingForView = (RadioGroup) findViewById(R.id.looking_for);
        // The helper object is kept in a field so it can be removed as an observer on destroy.
        // UserTypes holds it as an observer and refreshes the options when the type list changes.
        mSearchUserTypes = new SearchUserTypes(mLookingForView);
        etAgeFrom = (EditText) findViewById(R.id.etAgeFrom);
        etAgeTo = (EditText) findViewById(R.id.etAgeTo);
        swOnlineStatus = (Switch) findViewById(R.id.swOnlineStatus);
        btSearch = (Button) findViewById(R.id.btSearch);

        // The picker is seeded from the current fields, which here still hold the empty and zero
        // defaults.
        Bundle countryBoxArgs = new Bundle();
        countryBoxArgs.putString(SelectCountryFragment.COUNTRY_CODE_KEY, countryCode);
        countryBoxArgs.putInt(SelectCountryFragment.REGION_ID_KEY, regionId);
        countryBoxArgs.putInt(SelectCountryFragment.CITY_ID_KEY, cityId);
        SelectCountryFragment countryBoxFragment = new SelectCountryFragment();
        countryBoxFragment.setArguments(countryBoxArgs);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The fragment is added only when the manager holds none with this tag, for example after
        // the activity is recreated, so it is not duplicated; the transaction is committed either
        // way.
        if (getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX) == null) {
            fragmentTransaction.add(R.id.select_country_box, countryBoxFragment, SELECT_COUNTRY_BOX);
        }
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSearch();
            }
        });

        populateData();
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        getSupportActionBar().setTitle(langs.get("page_search",  getTitle().toString()));
        ((TextView)findViewById(R.id.tvLookingFor)).setText(langs.get("field_looking_for", getString(R.string.field_looking_for)));
        ((TextView)findViewById(R.id.tvAge)).setText(langs.get("field_age_range", getString(R.string.field_age)));
        ((TextView)findViewById(R.id.tvLocation)).setText(langs.get("field_location", getString(R.string.field_location)));
        ((TextView)findViewById(R.id.tvOnlineStatus)).setText(langs.get("online_now", getString(R.string.text_online_now)));

        btSearch.setText(langs.get("btn_search", getString(R.string.btn_search)));

        // The picker's own setLangs is called by reflection on a class name built from the package
        // name, so the fragment gets the same LanguagePages; any of the four caught exceptions is
        // ignored and the labels set above stay.
        try {
            Class<?> cls = Class.forName(this.getPackageName() + ".modules.countries.SelectCountryFragment");
            Method m = cls.getDeclaredMethod("setLangs", LanguagePages.class);
            Object obj = getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX);
            m.invoke(obj, langs);
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return langs;
    }

    /**
     * Keeps the looking-for options in step with UserTypes: it fills a GroupButton wrapping the
     * radio group and, as an observer, refills it on each model notification.
     */
    private class SearchUserTypes implements Observer
    {
        private GroupButton mGroupButton;
        public SearchUserTypes(RadioGroup view)
        {
            mGroupButton = new GroupButton(view);
            mGroupButton.setOptions(this.getUserTypes());
            mGroupButton.setSelectedIndex(0);
            UserTypes.getInstance().addObserver(this);
        }

        public void update(Observable observable, Object data) {
            mGroupButton.setOptions(this.getUserTypes());
        }

        /**
         * Returns the model's types behind an extra first entry with an empty key and the
         * localised "all" label. A LinkedHashMap keeps insertion order, so types {x: "X", y: "Y"}
         * give {"": all, x: "X", y: "Y"}; a model entry with an empty key would replace the "all"
         * label but keep first place.
         */
        private LinkedHashMap<String, String> getUserTypes()
        {
            Map<String, String> userTypes = UserTypes.getInstance().get();
            LinkedHashMap<String, String> typesWithAll = new LinkedHashMap<String, String>();
            typesWithAll.put("", getString(R.string.all));
            for (Map.Entry<String, String> entry : userTypes.entrySet())
            {
                typesWithAll.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return typesWithAll;
        }
    }

    private void attemptSearch() {
        // Location is re-read from the picker on each search; if the fragment is missing, the
        // values from the previous search or the defaults are used.
        SelectCountryFragment countryFragment = (SelectCountryFragment)getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX);
        if (countryFragment != null) {
            countryCode = countryFragment.getCountryCode();
            regionId = countryFragment.getRegionId();
            cityId = countryFragment.getCityId();
        }

        HashMap filters = new HashMap();
        filters.put("user_type", String.valueOf(mLookingForView.findViewById(mLookingForView.getCheckedRadioButtonId()).getTag()));
        String from = etAgeFrom.getText().toString();
        // Empty age fields are left out of the filters rather than sent as empty strings.
        if (!from.isEmpty()) {
            filters.put("age_min", from);
        }
        String to = etAgeTo.getText().toString();
        if (!to.isEmpty()) {
            filters.put("age_max", to);
        }
        // Location filters nest: a region is sent only with a country and a city only with a
        // region, so a country with region 0 and city 12 sends only id_country.
        if (!countryCode.isEmpty()) {
            filters.put("id_country", countryCode);
            if (regionId > 0) {
                filters.put("id_region", String.valueOf(regionId));
                if (cityId > 0) {
                    filters.put("id_city", String.valueOf(cityId));
                }
            }
        }
        if (swOnlineStatus.isChecked()) {
            filters.put("online_status", "1");
        }
        Bundle args = new Bundle();
        // The filters travel as one JSON string under "filters", and the results screen is started
        // by its name through Base.
        args.putString("filters", new Gson().toJson(filters));
        Base.getInstance().startApplicationActivity("ResultsActivity", args);
    }

    public void populateData() {

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every item is hidden each time the menu is prepared, so this screen shows no menu
        // actions.
        for(int i = 0; i < menu.size(); i++)
        {
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);//call super at the end
    }

    @Override
    protected void onDestroy() {
        // Removing the observer stops the UserTypes singleton from keeping a reference to the
        // helper, which as an inner class also holds this activity.
        if (mSearchUserTypes != null) {
            UserTypes.getInstance().deleteObserver(mSearchUserTypes);
        }
        super.onDestroy();
        this.getDelegate().onDestroy();
    }
}
