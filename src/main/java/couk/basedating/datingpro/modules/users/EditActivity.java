/*
 * Lets the logged-in user edit their profile in one of two modes, chosen by the "sectionCode"
 * intent extra. With no section code, it fills name, nickname and partner-age fields, a
 * looking-for radio group and a location picker fragment from the stored user. On save it copies
 * those values back into the user, saves it, runs Base.init, and then either opens the main screen
 * or goes back. With a section code, it hides that form and shows the fields returned by
 * UsersApiClient for that section, through EditAdapter in a RecyclerView. A nested observer
 * rebuilds the looking-for options when the shared UserTypes list changes, and onDestroy
 * unregisters it.
 */
package couk.basedating.datingpro.modules.users;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.fieldeditor.BaseField;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.History;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.UserTypes;
import couk.basedating.application.widgets.GroupButton;
import couk.basedating.datingpro.modules.countries.SelectCountryFragment;
import couk.basedating.datingpro.modules.users.adapters.EditAdapter;
import couk.basedating.datingpro.modules.users.api.UsersApiClient;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;
import couk.basedating.datingpro.modules.users.models.AuthUser;
import couk.basedating.datingpro.modules.users.models.User;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class EditActivity extends BaseActivity implements Observer {
    private User mUser;
    private EditText mUsername;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText etAgeFrom;
    private EditText etAgeTo;

    private View  mGeneral;
    private Button btSave;
    private RecyclerView mSections;
    private EditAdapter adapter;

    /**
     * Location starts from the stored user in onCreate. attemptSave overwrites it from the picker
     * fragment when that fragment can be found, so these values reach the save only when no
     * fragment exists.
     */
    private String countryCode = "";
    private int regionId = 0;
    private int cityId = 0;

    /**
     * Both counts are 1, so the sections grid has a single column in either orientation.
     */
    private final static int COLUMN_OF_PORTRATE = 1;
    private final static int COLUMN_OF_LANDSCAPE = 1;
    /**
     * The same tag is used to add the picker fragment in onCreate and to look it up in
     * attemptSave, so the two uses must stay equal.
     */
    private final static String SELECT_COUNTRY_BOX = "select_country_box";

    private RadioGroup mLookingForView;
    private LookingForTypes mLookingForTypes;

    private String sectionCode;
    private String sectionName;
    private String focusOnElement;

    /**
     * The adapter is built before onCreate runs. It therefore exists in both modes and even after
     * an early return, which lets onDestroy call clearData unconditionally.
     */
    public EditActivity() {
        adapter = new EditAdapter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the login check fails, onCreate stops before any view or user is loaded. mUser and
        // mLookingForTypes then stay null, and attemptSave and onDestroy check for that.
        if (!checkUserLogin(true)) {
            return;
        }

        mUser = AuthUser.getInstance().load();
        countryCode = mUser.getCountryCode();
        regionId = mUser.getRegionId();
        cityId = mUser.getCityId();

        mLookingForView = (RadioGroup) findViewById(R.id.looking_for);
        mLookingForTypes = new LookingForTypes(mLookingForView, mUser);

        mUsername = (EditText) findViewById(R.id.username);
        mUsername.setText(mUser.getNickname());

        mFirstName = (EditText) findViewById(R.id.fname);
        mFirstName.setText(mUser.getFirstName());

        mLastName = (EditText) findViewById(R.id.sname);
        mLastName.setText(mUser.getSurname());

        etAgeFrom = (EditText) findViewById(R.id.etAgeFrom);
        etAgeFrom.setText(String.valueOf(mUser.getAgeMin()));

        etAgeTo = (EditText) findViewById(R.id.etAgeTo);
        etAgeTo.setText(String.valueOf(mUser.getAgeMax()));

        btSave = (Button) findViewById(R.id.bt_save);
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSave();
            }
        });

        mGeneral = findViewById(R.id.general);
        mSections = (RecyclerView) findViewById(R.id.sections);

        // These extras pick the mode: a section code with its title, plus an optional element to
        // focus in general mode.
        sectionCode = getIntent().getStringExtra("sectionCode");
        sectionName = getIntent().getStringExtra("sectionName");
        focusOnElement = getIntent().getStringExtra("focus_on");


        // A null or empty section code means general mode.
        if (sectionCode == null || sectionCode.isEmpty()) {
            Bundle args = new Bundle();
            args.putString(SelectCountryFragment.COUNTRY_CODE_KEY, countryCode);
            args.putInt(SelectCountryFragment.REGION_ID_KEY, regionId);
            args.putInt(SelectCountryFragment.CITY_ID_KEY, cityId);

            SelectCountryFragment box = new SelectCountryFragment();
            box.setArguments(args);

            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            // A picker is added only when none with this tag is already registered, for example
            // one the fragment manager kept across recreation, so two copies are not stacked. The
            // back stack entry and commit still run either way.
            if (this.getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX) == null) {
                transaction.add(R.id.select_country_box, box, SELECT_COUNTRY_BOX);
            }
            transaction.addToBackStack(null);
            transaction.commit();

            // A LinearLayout is not focusable in touch mode by default, so requestFocus would have
            // no effect without the call before it.
            if (focusOnElement != null && focusOnElement.equals("location")) {
                LinearLayout llCountryBox = (LinearLayout) findViewById(R.id.select_country_box);
                llCountryBox.setFocusableInTouchMode(true);
                llCountryBox.requestFocus();
            }

            mGeneral.setVisibility(View.VISIBLE);
            mSections.setVisibility(View.GONE);
        } else {
            mGeneral.setVisibility(View.GONE);
            mSections.setVisibility(View.VISIBLE);
            mSections.setAdapter(adapter);

            // In section mode the title comes from the intent, a layout manager is attached before
            // data arrives, and the fields are then requested from the server.
            setTitle(sectionName);
            setSectionsLayout();

            sectionData();
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_edit;
    }

    private class LookingForTypes implements Observer {
        private GroupButton mGroupButton;

        public LookingForTypes(RadioGroup radioGroup, User user) {
            UserTypes userTypes = UserTypes.getInstance();
            userTypes.addObserver(this);

            Log.d("User type", "user.getLookingFor().getCode() = " + user.getLookingFor().getCode());

            // The index counts entries in the map's iteration order until the key equals the
            // user's looking-for code. For example, with three types and a code of "b" in second
            // place, the index is 1. If the code is absent, the loop ends with the index at 3,
            // which the fallback below turns into 0.
            int index = 0;
            for (Map.Entry<String, String> entry : userTypes.get().entrySet()) {
                if (entry.getKey().equals(user.getLookingFor().getCode())) {
                    break;
                }
                index++;
            }

            // Fall back to the first option when the user's type is not in the list
            if (index == userTypes.get().size()) {
                index = 0;
            }

            mGroupButton = new GroupButton(radioGroup);
            // The options come from a copy of the same UserTypes map, so the index found above
            // matches an option only while both iterations give the same entry order.
            mGroupButton.setOptions(getUserTypes());

            Log.d("getUserTypes", "getUserTypes=");

            mGroupButton.setSelectedIndex(index);
        }

        @Override
        public void update(Observable o, Object arg) {
            mGroupButton.setOptions(getUserTypes());
        }

        /**
         * Copies the shared type map into an insertion-ordered map, passing each value through
         * String.valueOf, so GroupButton receives its own ordered copy.
         */
        private LinkedHashMap<String, String> getUserTypes() {
            Map<String, String> userTypes = UserTypes.getInstance().get();

            LinkedHashMap<String, String> items = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : userTypes.entrySet()) {
                items.put(entry.getKey(), String.valueOf(entry.getValue()));
            }

            return items;
        }
    }

    /**
     * Asks the server for the fields of the current section. On success it hands them to the
     * adapter together with the section code.
     */
    public void sectionData() {
        UsersApiClient.getInstance().getSection(sectionCode, new UsersResponseHandler() {
            @Override
            public void onSuccess(BaseField[] fields) {
                adapter.setData(sectionCode, fields);
            }
        });
    }

    private void attemptSave() {
        if (mUser == null) {
            return;
        }

        // The picker's current choice wins over the values loaded at start-up. If the fragment is
        // not found, the earlier location is saved unchanged.
        SelectCountryFragment box = (SelectCountryFragment) this.getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX);
        if (box != null) {
            countryCode = box.getCountryCode();
            regionId = box.getRegionId();
            cityId = box.getCityId();
        }

        // Both ages default to 0. A blank or non-numeric field throws inside parseInt, the
        // exception is swallowed, and the age stays 0; for example "abc" saves as 0.
        Integer minAge = 0, maxAge = 0;

        // The nickname must be at least 5 characters. A 4-character name such as "anna" shows the
        // error and returns before any user field is changed or saved.
        if (mUsername.getText() == null || mUsername.getText().length() < 5) {
            Snackbar.make(mUsername,
                    LanguagePages.getInstance().get(
                        "error_username",
                        getString(R.string.error_username)
                    ),
                Snackbar.LENGTH_LONG).show();
            return;
        }

        try {
            minAge = Integer.parseInt(etAgeFrom.getText().toString());
        } catch (Exception e) {
        }

        try {
            maxAge = Integer.parseInt(etAgeTo.getText().toString());
        } catch (Exception e) {
        }

        // The tag of the checked radio button is stored as the user's looking-for value, converted
        // to text with String.valueOf.
        int selectedLookingFor = mLookingForView.getCheckedRadioButtonId();
        View selectedLookingRadioButton = mLookingForView.findViewById(selectedLookingFor);

        mUser.setLookingFor(String.valueOf(selectedLookingRadioButton.getTag()));
        mUser.setNickname(mUsername.getText().toString());
        mUser.setFirstName(mFirstName.getText().toString());
        mUser.setSurname(mLastName.getText().toString());
        mUser.setAgeMin(minAge);
        mUser.setAgeMax(maxAge);
        mUser.setCountryCode(countryCode);
        mUser.setRegionId(regionId);
        mUser.setCityId(cityId);
        // Turning this off keeps the save from sending the user logo. Every branch below sets it
        // back to true.
        mUser.needSaveUserLogo = false;

        // Progress stays visible until one of the three callbacks below hides it.
        showProgress(true);
        // After a successful save, navigation waits for Base.init to finish. Both of init's
        // outcomes restore the logo flag, hide progress and navigate the same way. A failed save
        // instead shows the returned messages and keeps the user on this screen.
        mUser.save(new UsersResponseHandler() {
            @Override
            public void onSuccess() {
                LanguagePages lp = LanguagePages.getInstance();
                showMessage(lp.get(
                    "text_saved",
                    EditActivity.this.getString(R.string.message_profile_saved)
                ));

                Base base = Base.getInstance();
                base.init(new MobileResponseHandler() {
                    @Override
                    public void onSuccess() {
                        mUser.needSaveUserLogo = true;
                        showProgress(false);

                        History history = History.getInstance();
                        String prevActivity = history.getPreviousActivityName();
                        // When this screen was reached from the registration activity, identified
                        // by its full class name, the main screen is opened instead of going back.
                        if (prevActivity.equals("couk.basedating.datingpro.modules.users.RegisterActivity")) {
                            Base base = Base.getInstance();
                            base.startApplicationActivity("MainActivity");
                        } else {
                            onBackPressed();
                        }
                    }

                    // A failed Base.init is handled exactly like a successful one, and its
                    // messages are not shown.
                    @Override
                    public void onFailure(String[] messages) {
                        mUser.needSaveUserLogo = true;
                        showProgress(false);

                        History history = History.getInstance();
                        String prevActivity = history.getPreviousActivityName();
                        if (prevActivity.equals("couk.basedating.datingpro.modules.users.RegisterActivity")) {
                            Base base = Base.getInstance();
                            base.startApplicationActivity("MainActivity");
                        } else {
                            onBackPressed();
                        }
                    }
                });
            }

            @Override
            public void onFailure(String[] messages) {
                mUser.needSaveUserLogo = true;
                showProgress(false);
                showMessages(messages);
            }
        });
    }

    /**
     * Picks the column count from the current orientation and attaches a vertical grid manager.
     * With both constants at 1, the result is one column.
     */
    private void setSectionsLayout() {
        int orientation = getResources().getConfiguration().orientation;

        int columns = orientation == Configuration.ORIENTATION_LANDSCAPE ? COLUMN_OF_LANDSCAPE : COLUMN_OF_PORTRATE;

        GridLayoutManager layoutManager = new GridLayoutManager(this, columns, GridLayoutManager.VERTICAL, false);
        mSections.setLayoutManager(layoutManager);
    }

    @Override
    public void update(Observable observable, Object data) {
        mUsername.setText(mUser.getNickname());
        mFirstName.setText(mUser.getFirstName());
        mLastName.setText(mUser.getSurname());
        etAgeFrom.setText(String.valueOf(mUser.getAgeMin()));
        etAgeTo.setText(String.valueOf(mUser.getAgeMax()));
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    /**
     * Hides every menu item each time the menu is prepared, then lets the base class finish.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        adapter.clearData();
        if (mLookingForTypes != null) {
            UserTypes.getInstance().deleteObserver(mLookingForTypes);
        }
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages pages = super.setLangs();

        getSupportActionBar().setTitle(pages.get(
            "title_edit_profile",
            getString(R.string.title_activity_edit)
        ));

        TextView tv = (TextView) findViewById(R.id.tvLookingFor);
        tv.setText(pages.get(
            "field_looking_for",
            getString(R.string.field_looking_for)
        ));

        TextInputLayout ti = (TextInputLayout) findViewById(R.id.tiUsername);
        ti.setHint(pages.get(
            "field_nickname",
            getString(R.string.prompt_username)
        ));

        ti = (TextInputLayout) findViewById(R.id.tiFname);
        ti.setHint(pages.get(
            "field_fname",
            getString(R.string.prompt_fname)
        ));

        ti = (TextInputLayout) findViewById(R.id.tiSname);
        ti.setHint(pages.get(
            "field_sname",
            getString(R.string.prompt_sname)
        ));

        tv = (TextView) findViewById(R.id.tvAge);
        tv.setText(pages.get(
            "field_partner_age",
            getString(R.string.field_partner_age)
        ));

        tv = (TextView) findViewById(R.id.tvLocation);
        tv.setText(pages.get(
            "field_my_location",
            getString(R.string.field_my_location)
        ));

        Button bt = (Button) findViewById(R.id.bt_save);
        bt.setText(pages.get(
            "btn_save",
            getString(R.string.button_save)
        ));

        return pages;
    }
}
