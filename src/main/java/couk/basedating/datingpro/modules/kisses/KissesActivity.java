/*
 * Shows two swipeable tabs, kisses received and kisses sent, for a logged-in user. onCreate
 * returns early when the login check fails, and then no pager or tabs are set up. The pager
 * adapter maps tab 0 to an "inbox" fragment and tab 1 to an "outbox" fragment. The tab strip takes
 * its titles from that adapter, read from language pages with string resources as fallbacks.
 */
package couk.basedating.datingpro.modules.kisses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.astuetz.PagerSlidingTabStrip;

import couk.basedating.datingpro.R;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;

public class KissesActivity extends BaseActivity {
    ViewPager pager;
    PagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The early return leaves pager and pagerAdapter null, so nothing later in the activity
        // may assume they exist.
        if (!this.checkUserLogin(true)) {
            return;
        }
        // Build content
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new KissesFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // The strip reads its labels from getPageTitle and follows the pager's page changes.
        tabs.setViewPager(pager);
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_kisses;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_kisses;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages p = super.setLangs();
        // The language key "kisses" takes priority, and R.string.menu_kisses is used when the key
        // is absent.
        getSupportActionBar().setTitle(p.get("kisses", getString(R.string.menu_kisses)));
        return p;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the activity from showing any options menu.
        return false;
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the fragment manager, so getItem runs
     * only when a tab's fragment does not exist yet.
     */
    private class KissesFragmentPagerAdapter extends FragmentPagerAdapter {
        public KissesFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            LanguagePages l = LanguagePages.getInstance();
            switch (position) {
                case 0:
                    return l.get("title_kisses_for_me", getString(R.string.kisses_activity));
                case 1:
                    return l.get("title_kisses_from_me", getString(R.string.kisses_activity_from_me));
                // With getCount at 2 this branch is not reached, but it would fall back to the
                // inbox title.
                default:
                    return l.get("title_kisses_for_me", getString(R.string.kisses_activity));
            }
        }

        @Override
        public Fragment getItem(int position) {
            String type;
            switch (position) {
                case 0:
                    type = "inbox";
                    break;
                case 1:
                    type = "outbox";
                    break;
                default:
                    type = "inbox";
            }
            // The type string is the only thing that distinguishes the two tabs. It is handed to
            // the fragment through its arguments.
            return KissesFragment.newInstance(type);
        }

        @Override
        public int getCount() {
            // This count must match the cases handled in getPageTitle and getItem.
            return 2;
        }
    }
}
