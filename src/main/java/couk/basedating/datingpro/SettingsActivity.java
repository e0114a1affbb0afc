/*
 * Settings menu shown to logged-in users as a single-column list of translated option titles.
 * onCreate builds the titles in a fixed order, putting My profile first only when the users module
 * is active, and hands them to SettingsAdapter. setLangs refreshes the toolbar title and rebinds
 * the list. Every item in the top options menu is hidden on this screen.
 */
package couk.basedating.datingpro;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.adapters.SettingsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends BaseActivity {

    /**
     * Both orientations use a single column.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;

    private RecyclerView mSettingsView;
    private SettingsAdapter adapter = new SettingsAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing is built when checkUserLogin(true) returns false.
        if(!checkUserLogin(true)) return;

        // Set up the settings list
        mSettingsView = (RecyclerView) findViewById(R.id.settings);
        mSettingsView.setHasFixedSize(true);

        // Build option titles from translations
        LanguagePages lp = LanguagePages.getInstance();
        List<String> options = new ArrayList<>();
        // With the users module the list has seven entries, without it six, and every later option
        // moves up one position.
        if ( Arrays.asList(Base.getActiveModules()).contains("users") ) {
            options.add(lp.get("page_my_profile", getString(R.string.action_my_profile)));
        }
        options.add(lp.get("page_settings_change_email", getString(R.string.action_change_mail)));
        options.add(lp.get("page_settings_change_password", getString(R.string.action_change_password)));
        options.add(lp.get("page_settings_change_lang", getString(R.string.action_select_language)));
        options.add(lp.get("text_feedback", getString(R.string.text_feedback)));
        options.add(lp.get("text_push_notifications", getString(R.string.text_push_notifications)));
        options.add(lp.get("btn_logout", getString(R.string.action_logout)));

        // Set data and show
        adapter.setData(options.toArray(new String[0]));
        mSettingsView.setAdapter(adapter);

        setRecyclerViewLayout();
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_settings;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set invisible options in the top panel
        for(int i = 0 ; i < menu.size(); i++){
            // Every item in the menu is hidden each time the menu is prepared.
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void setRecyclerViewLayout() {

        int orientation      = this.getResources().getConfiguration().orientation;
        int screenLayout     = this.getResources().getConfiguration().screenLayout;

        int col = COLUMN_OF_PORTRATE;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            col = COLUMN_OF_LANDSCAPE;
        }

        GridLayoutManager manager = new GridLayoutManager(this, col, GridLayoutManager.VERTICAL, false);

        mSettingsView.setLayoutManager(manager);
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages lp = super.setLangs();

        // Set Toolbar name from translation
        this.getSupportActionBar().setTitle(lp.get("page_settings", getTitle().toString()));
        // Rebinds the rows after the toolbar title is updated from the translations.
        adapter.notifyDataSetChanged();

        return  lp;
    }

    @Override
    protected void onDestroy() {
        //refresh memory of current activity
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected int getActiveMenuItemId() {
        // Returns nav_settings as this screen's active menu item.
        return R.id.nav_settings;
    }
}
