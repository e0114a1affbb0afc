/*
 * Main services screen: it shows the user's account balance with an add-money link above a two-tab
 * pager holding ServicesFragment and MembershipsFragment. onCreate stops early if the login check
 * fails. Otherwise it binds the pager and tabs, subscribes to the AuthUser load observable, and
 * picks the starting tab from the "select_group" extra. When that observable notifies, update
 * reads Account again and redraws the balance; onDestroy removes the observer.
 */
package couk.basedating.datingpro.modules.users_payments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.modules.users.models.AuthUser;
import couk.basedating.datingpro.modules.users_payments.models.Account;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ServicesActivity extends BaseActivity implements Observer {
    /**
     * These values match the page positions in ServicesFragmentPagerAdapter.getItem: 0 for
     * services and 1 for memberships.
     */
    public int SERVICES_TAB = 0;
    public int GROUP_TAB = 1;

    private RelativeLayout mAddMoney;
    private TextView mAccount;

    /**
     * Starts at 0 when Account has no value yet, so the label shows a number before the user data
     * reloads.
     */
    private Double account = Account.getValue() != null ? Account.getValue() : 0;

    ViewPager pager;
    PagerAdapter pagerAdapter;

    private Observable mUserObservable;

    @Override
    public int getActivityLayout() {
        // Devices on Lollipop or newer get content_services; older ones get
        // content_services_kitkat.
        int apiVersion = Build.VERSION.SDK_INT;

        if (apiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            return R.layout.content_services;
        } else {
            return R.layout.content_services_kitkat;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a failed login check the method returns before the pager or the balance views are
        // bound.
        if (! checkUserLogin(true)) {
            return;
        }

        //Initialize the ViewPager and set an adapter
        pager = (ViewPager) findViewById(R.id.services_pager);
        pagerAdapter = new ServicesFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        //Bind the tabs to the ViewPager
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.services_tabs);
        tabs.setViewPager(pager);

        AuthUser authUser = AuthUser.getInstance();
        // load returns an observable; this activity is notified through update when it fires,
        // which keeps the balance label current.
        mUserObservable = authUser.load();
        mUserObservable.addObserver(this);

        mAccount = (TextView) findViewById(R.id.account);
        mAddMoney = (RelativeLayout) findViewById(R.id.account_block);

        String currencyStr = String.valueOf(((Map<String, Object>) Settings.getInstance().getProperties().get("currency")).get("abbr"));
        // The regex strips a trailing dot and zeros, so 12.0 shows as "12", while 12.5 stays
        // "12.5"; the currency abbreviation comes first.
        mAccount.setText(account != null ? currencyStr + String.valueOf(account).replaceAll("\\.0*$", "") : "...");

        mAddMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("payments", "GooglePaymentActivity");
            }
        });

        // Callers such as GroupActivity pass select_group true to open the membership tab.
        Boolean selectGroup = this.getIntent().getBooleanExtra("select_group", false);

        if (selectGroup) {
            pager.setCurrentItem(GROUP_TAB);
        } else {
            pager.setCurrentItem(SERVICES_TAB);
        }
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_services;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Reads the balance again from Account rather than from the notification data.
        setAccount(Account.getValue());
    }

    public void setAccount(Double account) {
        this.account = account;
        String currencyStr = String.valueOf(((Map<String, Object>) Settings.getInstance().getProperties().get("currency")).get("abbr"));
        // A null balance shows "..." instead of a number.
        mAccount.setText(this.account != null ? currencyStr + String.valueOf(this.account).replaceAll("\\.0*$", "") : "...");
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();

        getSupportActionBar().setTitle(langs.get("page_services", getTitle().toString()));

        TextView tmp_txt = (TextView) findViewById(R.id.account_title);
        tmp_txt.setText(langs.get("services_your_account", getString(R.string.text_account)));

        tmp_txt = (TextView) findViewById(R.id.services_add_money);
        tmp_txt.setText(langs.get("services_add_money", getString(R.string.text_add_money)));

        return langs;
    }

    @Override
    protected void onDestroy() {
        if (mUserObservable != null) {
            // Removes the observer so a destroyed activity is no longer updated by the user
            // observable.
            mUserObservable.deleteObserver(this);
        }
        super.onDestroy();
        getDelegate().onDestroy();
    }

    public boolean isBackNavigation() {
        return false;
    }

    // Adapter for the viewpager using FragmentPagerAdapter
    private class ServicesFragmentPagerAdapter extends FragmentPagerAdapter {

        public ServicesFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
        // Return the tab title for the page at the specified position
        @Override
        public CharSequence getPageTitle(int position) {
            String tabTitle = "";
            LanguagePages langs = LanguagePages.getInstance();
            // Unknown positions fall back to the services title, matching the fallback in getItem.
            switch (position) {
                case 0:
                    tabTitle = langs.get("page_services", getString(R.string.title_activity_services));
                    break;
                case 1:
                    tabTitle = langs.get("page_memberships", getString(R.string.title_activity_memberships));
                    break;
                default:
                    tabTitle = langs.get("page_services", getString(R.string.title_activity_services));
                    break;
            }
            return tabTitle;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new ServicesFragment();
                    break;
                case 1:
                    fragment = new MembershipsFragment();
                    break;
                default:
                    fragment = new ServicesFragment();
                    break;
            }
            return fragment;
        }

        // Returns the number of pages
        @Override
        public int getCount() {
            // Must stay equal to the number of cases that getItem and getPageTitle handle.
            return 2;
        }
    }
}
