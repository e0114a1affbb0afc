/*
 * Provides the shared frame for the app's screens: a toolbar, a left navigation drawer for
 * logged-in users, a progress overlay and a snackbar area, with each subclass's own layout
 * inflated into a stub. onCreate builds the frame and registers three observers on the Settings,
 * MainMenu and LanguagePages singletons; onDestroy removes them. Those observers, drawer events
 * and language changes all call invalidateOptionsMenu, so onPrepareOptionsMenu is the single place
 * where the drawer menu, its unread-count indicator and the checked item are refreshed. Back
 * presses, runtime permissions, queued Messages and App Indexing start/end are also handled here
 * for every subclass.
 */
package couk.basedating.application;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.squareup.picasso.Picasso;

import couk.basedating.application.models.History;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.MainMenu;
import couk.basedating.application.models.Messages;
import couk.basedating.application.models.Settings;
import couk.basedating.application.util.CircleTransformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Subclasses must supply getActivityLayout and may override isActionBar, isBackNavigation,
 * setLangs and getActiveMenuItemId, plus set noHistory before onCreate runs, to change how the
 * frame behaves.
 */
public abstract class BaseActivity
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Static, so one value is shared by every activity: when true, Back finishes the current
     * screen instead of letting History choose the previous one.
     */
    public static Boolean needFinishOnBackPressed = false;
    private boolean backNavigationEnabled = false;
    /**
     * Set by checkUserLogin(true) when the login screen is started, so that onResume stops early
     * instead of drawing a screen that is being left.
     */
    private boolean needRedirect = false;
    /**
     * Becomes true in the first onResume; language changes arriving before then are ignored
     * because the views may not be ready.
     */
    private boolean viewsAvailable = false;
    /**
     * Read by the animateProgress loop on each tick to decide whether to pulse again.
     */
    private boolean showProgress = false;
    private View headerLayout;
    public Toolbar toolbar;
    public ImageView userLogo;
    private NavigationUserLogo navigationUserLogo;
    private ActivityMainMenu activityMainMenu;
    private ActivityLanguages activityLanguages;
    public TextView tvUserName;
    protected View mContainerView;
    private View mProgressView;

    private static final boolean actionBarEnabled = true;
    public GoogleApiClient client;

    /**
     * A subclass field initializer can set this to true; it runs before onCreate, so setHistory is
     * skipped for that screen.
     */
    public boolean noHistory = false;

    private int PERMISSION_REQUEST_CODE = 10;
    /**
     * Held between requestPermissions and onRequestPermissionsResult, then cleared; a second
     * request before the result replaces it.
     */
    private Runnable grantCallback = null;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;

    //***************************************************************************
    //  * onCreate *
    //***************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API levels below 21 get a separate base layout.
        if (Build.VERSION.SDK_INT < 21) {
            setContentView(R.layout.activity_base_kitkat);
        }else{
            setContentView(R.layout.activity_base);
        }

        // Registered again in onResume, so Base always refers to the activity that is currently
        // showing.
        Base.getInstance().setActivity(this);

        navigationUserLogo = new NavigationUserLogo(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // The base isBackNavigation returns this same field, still false here, so only a subclass
        // override turns on the back arrow.
        backNavigationEnabled = isBackNavigation();

        if (!isActionBar()){
            toolbar.setVisibility(View.GONE);
        }

        // Passing false only checks the login state, with no redirect; guests get no drawer setup
        // and the drawer is locked closed.
        if (checkUserLogin(false)) {

            // With back navigation on, null is passed instead of the toolbar so the toggle does
            // not install the hamburger icon, leaving the toolbar free for the back arrow set
            // below.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, backNavigationEnabled ? null : toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerClosed(View view) {
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    invalidateOptionsMenu();
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);
            drawerToggle.syncState();

            navigationView = (NavigationView) findViewById(R.id.nav_view);
            headerLayout = navigationView.inflateHeaderView(R.layout.left_nav_header);
            userLogo = (ImageView) headerLayout.findViewById(R.id.imageUserLogo);

            // No logo is loaded until Settings has a URL; NavigationUserLogo loads it later when
            // Settings notifies.
            String logoUrl = Settings.getInstance().mUserLogoUrl;
            if(logoUrl!=null) {
                Picasso.with(this).load(logoUrl).transform(new CircleTransformation()).into(userLogo);
            }

            userLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    Base.getInstance().startModuleActivity("users", "MyProfileActivity", bundle);
                }
            });
            tvUserName = (TextView) headerLayout.findViewById(R.id.tvUserName);
            tvUserName.setText(Settings.getInstance().userName);


            // ColorStateList uses the first state set that matches, so the order matters: a
            // disabled item is gray even if checked, and a checked item is white even if also
            // selected.
            int[][] states = new int[][] {
                    new int[]{-android.R.attr.state_enabled},  // disabled
                    new int[]{android.R.attr.state_checked},  // checked
                    new int[]{android.R.attr.state_selected},  // selected
                    new int[]{android.R.attr.state_enabled},   // enabled
            };

            int[] colors = new int[]{
                    ContextCompat.getColor(this, R.color.gray_dk),
                    ContextCompat.getColor(this, R.color.white),
                    ContextCompat.getColor(this, R.color.gray_dk),
                    ContextCompat.getColor(this, R.color.white)
            };

            ColorStateList navigationViewColorStateList = new ColorStateList(states,colors);

            navigationView.setItemTextColor(navigationViewColorStateList);
            navigationView.setItemIconTintList(navigationViewColorStateList);

            // Checked drawer items are drawn on the dark red background.
            StateListDrawable selectedChecked = new StateListDrawable();
            selectedChecked.addState(
                    new int[] {android.R.attr.state_checked},
                    new ColorDrawable(ContextCompat.getColor(this, R.color.main_color_red_dk))
            );
            selectedChecked.addState(
                    new int[] {android.R.attr.state_empty},
                    new ColorDrawable(Color.TRANSPARENT));
            navigationView.setItemBackground(selectedChecked);

            getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");

            navigationView.setNavigationItemSelectedListener(this);

            // Base fills the drawer menu; later calls to onPrepareOptionsMenu refresh it through
            // refreshMainMenu.
            Base.getInstance().buildMainMenu(navigationView.getMenu(),getMenuInflater());
        }else{
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        if (backNavigationEnabled) {
            toolbar.setNavigationIcon(R.drawable.ic_back);
            // The back arrow goes through onBackPressed, so it gets the same drawer and History
            // handling as the hardware Back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if(!noHistory) {
            setHistory();
        }

        TextView tvMainMenuIndicator = (TextView) findViewById(R.id.main_menu_indicator);
        tvMainMenuIndicator.setVisibility(View.GONE);

        // The subclass layout is inflated in place of the stub, so it must be ready before the
        // container and progress views are looked up.
        ViewStub stub = (ViewStub) findViewById(R.id.stub);
        stub.setLayoutResource(getActivityLayout());
        stub.inflate();

        mContainerView = findViewById(R.id.container);
        mProgressView = findViewById(R.id.progress);

        // Starts with the content visible; this also runs one pulse of animateProgress, which
        // stops because showProgress is false.
        showProgress(false);

        // The observer's constructors register them with their singletons straight away; onDestroy
        // deletes them so the singletons do not keep calling a destroyed activity.
        activityLanguages = new ActivityLanguages(new OnLanguageChangeListener() {
            @Override
            public void OnChange() {
                if(viewsAvailable) {
                    setLangs(true);
                }
            }
        });

        activityMainMenu = new ActivityMainMenu();

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).addApi(Auth.GOOGLE_SIGN_IN_API).build();
    }

    /**
     * Requests without a callback; the user must repeat the action after granting.
     */
    public boolean getPermissions(ArrayList<String> permissions){
        return getPermissions(permissions, null);
    }

    /**
     * Returns true only when every listed permission is already granted. Otherwise only the
     * missing ones are requested, the callback is stored and false is returned. Example: asking
     * for two permissions where one is granted sends a request for the other only and returns
     * false; the callback runs later from onRequestPermissionsResult.
     */
    public boolean getPermissions(ArrayList<String> permissions, Runnable callback){
        ArrayList<String> ungranted_permissions = new ArrayList<String>();
        for(String permission:permissions){
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                ungranted_permissions.add(permission);
            }
        }
        if(ungranted_permissions.size()>0){
            grantCallback = callback;
            ActivityCompat.requestPermissions(this, ungranted_permissions.toArray(new String[ungranted_permissions.size()]), PERMISSION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==PERMISSION_REQUEST_CODE){
            // An empty result array, as when the request is cancelled, counts as a denial.
            Boolean permissionDenied = grantResults.length == 0;
            for(int result: grantResults){
                if(result != PackageManager.PERMISSION_GRANTED){
                    permissionDenied = true;
                }
            }
            if(permissionDenied){
                // Queued in Messages rather than shown, because onBackPressed leaves this screen;
                // the next screen shows it in its onResume.
                Messages.getInstance().add("Can't get access to this function! No permissions granted");
                onBackPressed();
            }else{
                showMessage("Permissions granted! Please try again.");
                if(grantCallback!=null){
                    grantCallback.run();
                }
            }
            grantCallback = null;
        }
    }

    public abstract int getActivityLayout();

    @Override
    protected void onResume() {
        super.onResume();

        Base.getInstance().setActivity(this);
        Base.getInstance().trackActivity("Activity~"+this.getClass().getCanonicalName());

        viewsAvailable = true;
        // After a login redirect, the menu indicator and messages are not set up for a screen that
        // is being replaced.
        if(needRedirect){
            return;
        }

        setLangs();

        int userMenuCount = 0;

        TextView tvMainMenuIndicator = (TextView) findViewById(R.id.main_menu_indicator);
        tvMainMenuIndicator.setVisibility(View.GONE);

        // The count indicator appears only on root screens with the drawer, not on screens with a
        // back arrow.
        if(!backNavigationEnabled && checkUserLogin(false)) {
            userMenuCount = MainMenu.getInstance().getCount();
            if(userMenuCount>0){
                tvMainMenuIndicator.setText(String.valueOf(userMenuCount));
                tvMainMenuIndicator.setVisibility(View.VISIBLE);
            }
        }

        // Shows messages queued by other screens, such as the permission denial text, joined into
        // one snackbar.
        String messages[] = Messages.getInstance().get();
        if(messages.length>0){
            showMessages(messages);
        }
    }

    public boolean isActionBar(){
        return actionBarEnabled;
    }

    public boolean isBackNavigation(){
        return backNavigationEnabled;
    }

    public void setHistory(){
        History.getInstance().add(this.getClass().getCanonicalName(),this.getIntent().getExtras());
    }

    protected LanguagePages setLangs(){
        return setLangs(true);
    }

    /**
     * The base version only invalidates the options menu and returns the LanguagePages singleton;
     * subclasses override it to apply translated texts.
     */
    protected LanguagePages setLangs(boolean set_content_view){
        invalidateOptionsMenu();
        return LanguagePages.getInstance();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is closed first; Back only navigates when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if(needFinishOnBackPressed){
                // The current entry is dropped from History before finishing so that History stays
                // in step with the screens still open.
                History.getInstance().removeLastActivityFromHistory();
                finish();
            }else {
                History.getInstance().back(this);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Base.getInstance().onNavigationItemSelected(item,this);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Logged-in users and guests get different settings menus.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        TextView tvMainMenuIndicator = (TextView) findViewById(R.id.main_menu_indicator);
        tvMainMenuIndicator.setVisibility(View.GONE);
        int menuRes;
        if(checkUserLogin(false)) {
            menuRes = R.menu.settings_menu_user;
        }else{
            menuRes = R.menu.settings_menu_guest;
        }
        getMenuInflater().inflate(menuRes, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(checkUserLogin(false)) {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            Base.getInstance().refreshMainMenu(navigationView.getMenu());

            int userMenuCount = 0;
            TextView tvMainMenuIndicator = (TextView) findViewById(R.id.main_menu_indicator);
            tvMainMenuIndicator.setVisibility(View.GONE);


            if (!backNavigationEnabled) {
                userMenuCount = MainMenu.getInstance().getCount();
                if (userMenuCount > 0) {
                    tvMainMenuIndicator.setText(String.valueOf(userMenuCount));
                    tvMainMenuIndicator.setVisibility(View.VISIBLE);
                }
            }

            // Zero, the base default, leaves no drawer item checked.
            int currentItemId = getActiveMenuItemId();
            Log.d("Menu item", "Menu item id = "+currentItemId);

            if (currentItemId > 0) {
                navigationView.setCheckedItem(currentItemId);
            }
        }
        Base.getInstance().refreshSettingsMenu(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Base gets the first chance to handle the item; the superclass is asked only when Base
        // returns false.
        return Base.getInstance().onOptionsItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * Returns whether a user is logged in. With startLogin true and no user, it also starts
     * StartActivity and sets needRedirect, but still returns false, so callers must stop their own
     * work.
     */
    public boolean checkUserLogin(boolean startLogin){
        if(Settings.isUserLogin()){
            return true;
        }
        if(startLogin) {
            this.needRedirect = true;
            Base.getInstance().startApplicationActivity("StartActivity");
        }
        return false;
    }

    public int getStatusBarHeight(){
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is not found, in which case the height stays
        // 0.
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void showMessage(String message){
        Snackbar.make(findViewById(R.id.content), message, Snackbar.LENGTH_SHORT)
                .setAction("Action", null).show();
    }

    /**
     * Joins with a comma and space, so two messages "A" and "B" become one snackbar reading "A,
     * B".
     */
    public void showMessages(String[] messages){
        showMessage(TextUtils.join(", ", messages));
    }

    /**
     * Shows the progress UI and hides the content.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        showProgress = show;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set straight away and set again when the fade ends, so the final state
            // is right even if the animation is cut short.
            mContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
            mContainerView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            animateProgress();
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    // Pulses the progress view and repeats while progress is shown
    private void animateProgress() {
        final ObjectAnimator animX = ObjectAnimator.ofFloat(mProgressView, "scaleX", 0.4f, 0.3f);
        animX.setDuration(500);
        final ObjectAnimator animY = ObjectAnimator.ofFloat(mProgressView, "scaleY", 0.4f, 0.3f);
        animY.setDuration(500);
        final AnimatorSet s = new AnimatorSet();
        s.playTogether(animX, animY);
        s.start();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                s.cancel();
                if(showProgress) {
                    animateProgress();
                }
            }
        }, 1000);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client must be connected before AppIndexApi.start; onStop ends the same action and
        // then disconnects.
        client.connect();
        Uri webUrl = Uri.parse("android-app://"+ Base.getInstance().getApplicationPackageName() +"/http/");
        Action action = Action.newAction(
                "http://schema.org/ViewAction", // action
                "Base Page", // title
                // URL
                webUrl);
        // Call the App Indexing API view method
        AppIndex.AppIndexApi.start(client, action);
    }

    @Override
    public void onStop() {
        super.onStop();
        Uri webUrl = Uri.parse("android-app://"+ Base.getInstance().getApplicationPackageName() +"/http/");
        Action action = Action.newAction(
                "http://schema.org/ViewAction", // action
                "Base Page", // title
                // URL
                webUrl);
        // Call the App Indexing API view method
        AppIndex.AppIndexApi.end(client, action);

        client.disconnect();
    }

    @Override
    protected void onDestroy() {
        // Stops the pulse loop at its next tick, since the pending Runnable checks this flag.
        showProgress = false;
        Settings.getInstance().deleteObserver(navigationUserLogo);
        MainMenu.getInstance().deleteObserver(activityMainMenu);
        LanguagePages.getInstance().deleteObserver(activityLanguages);
        super.onDestroy();
    }

    public void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus returns null when no view has focus; the resulting exception is
            // caught and reported instead of crashing.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e){
            Base.reportCrash(e);
        }
    }

    /**
     * Picks the format by how close the date is to now: same calendar day gives "H:mm", same year
     * gives "d MMM", other years give "d MMM, yy". Days are compared as yyyyMMdd strings in the
     * default time zone. Any failure, such as a null date, is reported and an empty string is
     * returned.
     */
    public static String formatDateAndTime(Date date_time){
        Date today = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String time_str="";
        try {
            String dateMessage = sdf.format(date_time);
            String dateToday = sdf.format(today);
            if(dateMessage.equals(dateToday)){
                sdf = new SimpleDateFormat("H:mm");
            }else{
                Calendar calendar_today=Calendar.getInstance();
                calendar_today.setTime(today);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date_time);
                if(calendar_today.get(Calendar.YEAR)==cal.get(Calendar.YEAR)) {
                    sdf = new SimpleDateFormat("d MMM");
                }else{
                    sdf = new SimpleDateFormat("d MMM, yy");
                }
            }
            time_str = sdf.format(date_time);
        }catch(Exception ex){
            Base.reportCrash(ex);
        }

        return time_str;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and then applies the same day, year and other-year formats as
     * the Date overload. If parsing fails, the date stays null, formatting then throws, and after
     * both errors are reported the result is an empty string.
     */
    public static String formatDateAndTime(String date_time_str){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date_time=null;
        try {
            date_time = dateFormat.parse(date_time_str);
        }
        catch (ParseException pe) {
            Base.reportCrash(pe);
        }

        Date today = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String time_str="";
        try {
            String dateMessage = sdf.format(date_time);
            String dateToday = sdf.format(today);
            if(dateMessage.equals(dateToday)){
                sdf = new SimpleDateFormat("H:mm");
            }else{
                Calendar cal_today=Calendar.getInstance();
                cal_today.setTime(today);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date_time);
                if(cal_today.get(Calendar.YEAR)==cal.get(Calendar.YEAR)) {
                    sdf = new SimpleDateFormat("d MMM");
                }else{
                    sdf = new SimpleDateFormat("d MMM, yy");
                }
            }
            time_str = sdf.format(date_time);
        }catch(Exception ex){
            Base.reportCrash(ex);
        }

        return time_str;
    }

    /**
     * Subclasses return the drawer menu item id to show as checked; 0 means none.
     */
    protected int getActiveMenuItemId() {
        return 0;
    }

    /**
     * Keeps the drawer header in step with Settings: each notification reloads the round logo and
     * the user name. userLogo stays null for guests, since onCreate only sets it when logged in,
     * so the logo part is skipped.
     */
    private class NavigationUserLogo implements Observer{

        BaseActivity activity;

        public NavigationUserLogo(BaseActivity activity){
            this.activity = activity;
            Settings.getInstance().addObserver(this);
        }

        @Override
        public void update(Observable observable, Object data) {
            if(BaseActivity.this.userLogo!=null) {
                String logoUrl = Settings.getInstance().mUserLogoUrl;
                if(logoUrl!=null) {
                    Picasso.with(activity).load(logoUrl).transform(new CircleTransformation()).into(BaseActivity.this.userLogo);
                }
            }
            if(activity.tvUserName!=null) {
                activity.tvUserName.setText(Settings.getInstance().userName);
            }
        }
    }

    /**
     * Each MainMenu change invalidates the options menu, which makes onPrepareOptionsMenu recount
     * the indicator and refresh the drawer.
     */
    public class ActivityMainMenu implements Observer{
        public ActivityMainMenu(){
            MainMenu.getInstance().addObserver(this);
        }

        @Override
        public void update(Observable observable, Object data) {
            invalidateOptionsMenu();
        }
    }

    /**
     * The default OnChange does nothing; onCreate supplies an anonymous subclass that reapplies
     * texts.
     */
    public class OnLanguageChangeListener{
        public void OnChange(){}
    }

    /**
     * Forwards each LanguagePages notification to the handler given at construction.
     */
    public class ActivityLanguages implements Observer{
        private OnLanguageChangeListener handler;
        public ActivityLanguages(OnLanguageChangeListener handler){
            this.handler = handler;
            LanguagePages.getInstance().addObserver(this);
        }
        @Override
        public void update(Observable observable, Object data) {
            handler.OnChange();
        }
    }

}
