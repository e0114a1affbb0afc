/*
 * Shows uploaded files in two swipeable tabs, incoming first and outgoing second, each an
 * UploadsFragment created with an outgoing flag. A PagerSlidingTabStrip bound to the pager takes
 * its tab titles from the adapter, which localises them through LanguagePages, and the screen
 * needs a logged-in user.
 */
package couk.basedating.datingpro.modules.users;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.astuetz.PagerSlidingTabStrip;

import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;

public class UploadsActivity extends BaseActivity {

    ViewPager pager;
    PagerAdapter pagerAdapter;

    @Override
    public int getActivityLayout() {
        return R.layout.content_uploads;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_uploads;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When checkUserLogin reports no logged-in user, setup stops here and the pager never gets
        // an adapter or tabs.
        if (!checkUserLogin(true)) {
            return;
        }

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new UploadsFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(pager);
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        getSupportActionBar().setTitle(langs.get("files", getString(R.string.menu_files)));
        return langs;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu
        return false;
    }

    private class UploadsFragmentPagerAdapter extends FragmentPagerAdapter {
        public UploadsFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 is incoming and 1 outgoing; getCount returns 2, so the default branch is not
         * reached.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            LanguagePages langs = LanguagePages.getInstance();

            switch (position) {
                case 0:
                    title = langs.get("title_incoming_uploads", getString(R.string.action_incoming_uploads));
                    break;
                case 1:
                    title = langs.get("title_outgoing_uploads", getString(R.string.action_outgoing_uploads));
                    break;
                default:
                    title = langs.get("title_incoming_uploads", getString(R.string.action_incoming_uploads));
                    break;
            }
            return title;
        }

        /**
         * Maps the tab position to the outgoing flag, false for 0 and true for 1, matching the
         * titles above.
         */
        @Override
        public Fragment getItem(int position) {
            Boolean outgoing;
            switch (position) {
                case 0:
                    outgoing = false;
                    break;
                case 1:
                    outgoing = true;
                    break;
                default:
                    outgoing = false;
                    break;
            }
            return UploadsFragment.newInstance(outgoing);
        }

        /**
         * Fixed at two, the number of cases getPageTitle and getItem name.
         */
        @Override
        public int getCount() {
            return 2;
        }
    }
}
