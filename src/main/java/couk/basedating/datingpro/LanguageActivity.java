/*
 * Lists the available languages in a one-column RecyclerView and observes the shared Languages
 * object. populateList copies every language except the one whose code is ru into the adapter. It
 * runs once in onCreate and again on each notification from Languages. onDestroy clears the
 * adapter and removes both this activity and the adapter from the observers, so the shared object
 * no longer refers to them.
 */
package couk.basedating.datingpro;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Languages;
import couk.basedating.datingpro.adapters.LanguageAdapter;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class LanguageActivity extends BaseActivity implements Observer {
    private RecyclerView mLanguages;
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    /**
     * Created with the activity and attached in onCreate; populateList replaces its contents
     * through setData.
     */
    LanguageAdapter adapter = new LanguageAdapter();

    @Override
    public int getActivityLayout(){
        return R.layout.content_language;
    }

    @Override
    public boolean isBackNavigation(){
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLanguages = (RecyclerView) findViewById(R.id.languages_list);
        mLanguages.setAdapter(adapter);
        // Tells RecyclerView that changes to the items do not change the list's own size.
        mLanguages.setHasFixedSize(true);
        setRecyclerViewLayout();

        // The list is filled before this activity registers as an observer, so it shows current
        // data even if no notification ever comes.
        populateList();

        Languages.getInstance().addObserver(this);
    }


    public void populateList() {
        ArrayList<Map<String, String>> languagesData = new ArrayList<>();
        boolean isRussian;
        // The result of Languages.get() is cast through a raw Map to a map of language maps, and
        // each inner map must hold a code entry.
        for(Map.Entry<String, Map<String, String>> language : ((Map<String, Map<String, String>>) (Map) Languages.getInstance().get()).entrySet()) {
            // Case is ignored, so RU is skipped as well.
            isRussian = language.getValue().get("code").equalsIgnoreCase("ru");
            if (isRussian) {
                continue;
            }
            languagesData.add(language.getValue());
        }
        adapter.setData(languagesData);
    }

    private void setRecyclerViewLayout() {
        int orientation = this.getResources().getConfiguration().orientation;
        Configuration cfg = this.getResources().getConfiguration();
        GridLayoutManager mLayoutManager;
        // Both column constants are 1 and only the portrait one is used, so the grid has one
        // column in either orientation.
        mLayoutManager = new GridLayoutManager(this, COLUMN_OF_PORTRATE, GridLayoutManager.VERTICAL, false);
        mLanguages.setLayoutManager(mLayoutManager);
    }

    @Override
    protected LanguagePages setLangs(boolean forcePages){
        LanguagePages pages = super.setLangs(forcePages);
        // The title comes from page_settings_change_lang, with the activity's current title passed
        // as the default.
        getSupportActionBar().setTitle(pages.get("page_settings_change_lang", getTitle().toString()));
        return pages;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every menu item each time the menu is prepared, before the base class handles it.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void update(Observable languageData, Object data) {
        populateList();
    }

    @Override
    protected void onDestroy() {
        adapter.clearData();
        // Stops the long-lived Languages instance from holding this activity or its adapter;
        // java.util.Observable ignores removal of an observer that was never added.
        Languages.getInstance().deleteObserver(this);
        Languages.getInstance().deleteObserver(adapter);
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
