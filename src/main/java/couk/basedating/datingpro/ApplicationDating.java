/*
 * Boots the application and drives its navigation drawer and background polling. onCreate
 * configures crash reporting, API and app settings, starts BackendService, and fills two maps from
 * menu item ids to language-page keys, with entries only for the modules that getActiveModules
 * reports. init then calls the mobile init API and, on success, adds indicator, account, message
 * and friend request objects to BackendManager. buildMainMenu inflates menu resources and calls
 * static buildMenu methods found by reflection on per-module Module classes, giving every item a
 * hidden badge TextView. IndicatorsRequest's handler turns polled counts into MainMenu indicators,
 * toasts and a launcher badge, which refreshMainMenu copies into those badges through
 * mainMenuOptions. The maps must be filled before any menu is built or refreshed.
 */
package couk.basedating.datingpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.internal.LinkedTreeMap;

import couk.basedating.api.ApiClient;
import couk.basedating.application.Base;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.DefaultObservable;
import couk.basedating.application.models.History;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.MainMenu;
import couk.basedating.application.models.Notifications;
import couk.basedating.application.models.Settings;
import couk.basedating.application.models.Slider;
import couk.basedating.application.util.Utils;
import couk.basedating.backend.BackendService;
import couk.basedating.backend.models.ARequest;
import couk.basedating.backend.models.BackendManager;
import couk.basedating.datingpro.api.MobileApiClient;
import couk.basedating.datingpro.modules.media.models.MediaSlider;
import couk.basedating.datingpro.modules.users.models.AuthUser;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class ApplicationDating extends Base {

    /**
     * Each counter holds the last positive count of its kind, and a toast fires only when a new
     * poll exceeds it. For messages, friends, kisses and gifts the counter moves only on a toast
     * or a reset to 0, so counts 5, 3, 4 toast once. For guests and files it follows every
     * positive count, so 5, 3, 4 toast twice. newChatsCountForNotify follows every change,
     * including drops to 0.
     */
    public static int newMessagesCountForNotify = 0;
    public static int newFriendsCountForNotify = 0;
    public static int newChatsCountForNotify = 0;
    public static int newKissesCountForNotify = 0;
    public static int newGiftsCountForNotify = 0;
    public static int newGuestsCountForNotify = 0;
    public static int newFilesCountForNotify = 0;
    /**
     * Returned unchanged by getDependencies; it is a fixed list and does not follow
     * getActiveModules.
     */
    protected String[] dependencies = new String[]{
        "blacklist", "countries", "friendlist", "im", "kisses", "like_me", "media", "my_guests",
        "payments", "services", "spam", "users", "users_connections", "users_payments",
    };
    /**
     * Maps drawer item ids to language-page keys. The same key is used to translate the item's
     * title and, in refreshMainMenuItem, to look up its badge text in MainMenu. That is why the
     * indicator keys set in IndicatorsRequest.handler, such as "im" and "friends", match these
     * values.
     */
    private HashMap<Integer, String> mainMenuOptions = new HashMap<>();
    /**
     * Settings menu item ids mapped to language-page keys. They are used only for titles; the
     * settings menu gets no badges.
     */
    private HashMap<Integer, String> settingsMenuOptions = new HashMap<>();

    @Override
    public void onCreate() {
        // Base's own setup runs before the API and application settings below are applied.
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        // The static context is set before init makes the first MobileApiClient call at the end of
        // this method.
        ApiClient.context = getApplicationContext();
        setApiUrl(getString(R.string.api_url));
        setFacebookAppId(getString(R.string.facebook_app_id));
        setGoogleAppId(getString(R.string.google_client_id));
        setApplicationName(getString(R.string.application_name));
        // The service is started before init adds its polling requests to BackendManager.
        startService(new Intent(this, BackendService.class));
        // The active module list is wrapped so contains can be used. Every method below reads it
        // again, so a change in active modules shows up on the next menu build or poll.
        List<String> list = Arrays.asList(getActiveModules());
        mainMenuOptions.put(R.id.nav_home, "home");
        // These ids are resolved by name at runtime. If the package has no id of that name,
        // getIdentifier returns 0, so the entry is stored under key 0 and a later miss overwrites
        // it. nav_search is mapped whatever modules are active.
        mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_search", "id", getPackageName()), "find_people");
        if (list.contains("like_me")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_like_me", "id", getPackageName()), "menu_like_me");
        }
        if (list.contains("kisses")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_kisses", "id", getPackageName()), "kisses");
        }
        if (list.contains("virtual_gifts")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_virtual_gifts", "id", getPackageName()), "virtual_gifts");
        }
        if (list.contains("users")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_profile", "id", getPackageName()), "page_my_profile");
        }
        if (list.contains("im")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_messages", "id", getPackageName()), "im");
        }
        if (list.contains("friendlist")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_friends", "id", getPackageName()), "friends");
        }
        // One module enables two drawer entries: account and services.
        if (list.contains("users_payments")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_account", "id", getPackageName()), "page_account");
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_services", "id", getPackageName()), "services");
        }
        // Like nav_home, settings uses a compiled id and is mapped for every module set.
        mainMenuOptions.put(R.id.nav_settings, "settings");
        if (list.contains("nearest_users")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_nearest_users", "id", getPackageName()), "title_nearest_users");
        }
        if (list.contains("my_guests")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_my_guests", "id", getPackageName()), "my_guests");
        }
        if (list.contains("users")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_uploads", "id", getPackageName()), "uploads");
        }
        if(list.contains("videochat")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_videochats", "id", getPackageName()), "videochats");
        }
        if (list.contains("blacklist")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_blacklist", "id", getPackageName()), "blacklist");
        }
        if (list.contains("tickets")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_tickets", "id", getPackageName()), "tickets");
        }
        // Change-email, change-password and logout titles are mapped only with the users module.
        // Language selection is mapped in every case.
        if (list.contains("users")) {
            settingsMenuOptions.put(getApplicationContext().getResources().getIdentifier("action_change_email", "id", getPackageName()), "btn_change_email");
            settingsMenuOptions.put(getApplicationContext().getResources().getIdentifier("action_change_password", "id", getPackageName()), "btn_change_password");
        }
        settingsMenuOptions.put(R.id.action_select_language, "btn_change_lang");
        if (list.contains("users")) {
            settingsMenuOptions.put(getApplicationContext().getResources().getIdentifier("action_logout", "id", getPackageName()), "btn_logout");
        }
        // init runs only after both maps are filled, so any menu refresh that follows its result
        // can already resolve titles and badges.
        init();
        FacebookSdk.sdkInitialize(getApplicationContext());
        AnalyticsTrackers.initialize(getApplicationContext());
    }

    /**
     * Casts Base's shared instance. This works only while that instance is this subclass.
     */
    public static ApplicationDating getInstance() {
        return (ApplicationDating) mInstance;
    }

    @Override
    public String[] getDependencies() {
        return dependencies;
    }

    /**
     * The no-argument form overrides only onSuccess, and that does nothing. A failure goes to
     * whatever onFailure MobileResponseHandler itself provides.
     */
    public void init() {
        init(new MobileResponseHandler() {
            @Override
            public void onSuccess() {
            }
        });
    }

    @Override
    public void init(final MobileResponseHandler handler) {
        // Runs the mobile init call, then queues the indicator, account, new-message and friend
        // request polling requests. If no user is logged in, the backend is stopped and user state
        // cleared before the caller's handler is told of success. A failure is handed on as it is.
        new MobileApiClient().init(new MobileResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                // All five requests are added before the login check. They are therefore handed to
                // BackendManager even when the backend is stopped just after, with nobody logged
                // in.
                BackendManager.addRequest(new IndicatorsRequest());
                BackendManager.addRequest(new AccountRequest());
                BackendManager.addRequest(new couk.basedating.datingpro.modules.im.models.ImBackendRequest());
                BackendManager.addRequest(new couk.basedating.datingpro.modules.friendlist.models.FriendlistBackendRequest());
                BackendManager.addRequest(new couk.basedating.datingpro.modules.friendlist.models.FriendlistBackendResponse());
                // When nobody is logged in, the backend is stopped and the cached user and stored
                // user data are cleared. This happens before the caller hears of success, so the
                // caller sees a logged-out state.
                if (!Settings.isUserLogin()) {
                    BackendManager.getInstance().stop();
                    AuthUser.getInstance().clear();
                    Settings.getInstance().clearUserData();
                }
                // The caller gets the no-argument onSuccess; the init result map is not passed on.
                handler.onSuccess();
            }

            // Errors pass through unchanged; no polling requests are added on failure.
            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }
        });
    }

    @Override
    public void onNavigationItemSelected(MenuItem item, Activity activity) {
        // Branches are tried in order and the first match starts an activity. Home and settings do
        // not depend on any module. For every other branch the module check comes first, so an
        // inactive module's item does nothing even when its id matches.
        List<String> list = Arrays.asList(getActiveModules());
        int id = item.getItemId();
        if (id == R.id.nav_home) {
            Base.getInstance().startApplicationActivity("MainActivity");
        } else if (list.contains("users") && getApplicationContext().getResources().getIdentifier("nav_search", "id", getPackageName()) == id) {
            Base.getInstance().startModuleActivity("users", "SearchActivity");
        } else if (list.contains("nearest_users") && getApplicationContext().getResources().getIdentifier("nav_nearest_users", "id", getPackageName()) == id) {
            Base.getInstance().startModuleActivity("users", "NearestUsersActivity");
        } else if (list.contains("like_me") && getApplicationContext().getResources().getIdentifier("nav_like_me", "id", getPackageName()) == id) {
            Base.getInstance().startModuleActivity("like_me", "LikeMeActivity");
        } else if (list.contains("kisses") && getApplicationContext().getResources().getIdentifier("nav_kisses", "id", getPackageName()) == id) {
            Base.getInstance().startModuleActivity("kisses", "KissesActivity");
        } else if (list.contains("my_guests") && getApplicationContext().getResources().getIdentifier("nav_my_guests", "id", getPackageName()) == id) {
            Base.getInstance().startModuleActivity("my_guests", "MyGuestsActivity");
        } else if (list.contains("users") && getApplicationContext().getResources().getIdentifier("nav_uploads", "id", getPackageName()) == id) {
            Base.getInstance().startModuleActivity("users", "UploadsActivity");
        } else if (list.contains("virtual_gifts") && getApplicationContext().getResources().getIdentifier("nav_virtual_gifts", "id", getPackageName()) == id) {
            Base.getInstance().startModuleActivity("virtual_gifts", "VirtualGiftsActivity");
        } else if (list.contains("users") && getApplicationContext().getResources().getIdentifier("nav_profile", "id", getPackageName()) == id) {
            Base.getInstance().startModuleActivity("users", "MyProfileActivity");
        } else if (list.contains("im") && getApplicationContext().getResources().getIdentifier("nav_messages", "id", getPackageName()) == id) {
            Base.getInstance().startModuleActivity("im", "ImActivity");
        } else if (list.contains("videochat") && getApplicationContext().getResources().getIdentifier("nav_videochats", "id", getPackageName()) == id) {
            Base.getInstance().startModuleActivity("videochat", "VideoChatsListActivity");
        } else if (list.contains("friendlist") && getApplicationContext().getResources().getIdentifier("nav_friends", "id", getPackageName()) == id) {
            Base.getInstance().startModuleActivity("friendlist", "FriendsActivity");
        } else if (list.contains("tickets") && getApplicationContext().getResources().getIdentifier("nav_tickets", "id", getPackageName()) == id) {
            Base.getInstance().startModuleActivity("users", "TicketsActivity");
        } else if (list.contains("users_payments") && getApplicationContext().getResources().getIdentifier("nav_account", "id", getPackageName()) == id) {
            Base.getInstance().startModuleActivity("users_payments", "AccountActivity");
        } else if (list.contains("users_payments") && getApplicationContext().getResources().getIdentifier("nav_services", "id", getPackageName()) == id) {
            Base.getInstance().startModuleActivity("users_payments", "ServicesActivity");
        } else if (list.contains("blacklist") && getApplicationContext().getResources().getIdentifier("nav_blacklist", "id", getPackageName()) == id) {
            Base.getInstance().startModuleActivity("blacklist", "BlacklistActivity");
        } else if (id == R.id.nav_settings) {
            History.getInstance().clear();
            Base.getInstance().startApplicationActivity("SettingsActivity");
        }
    }

    @Override
    public void buildMainMenu(Menu menu, MenuInflater menuInflater) {
        // The menu is cleared first, so calling this again rebuilds the drawer instead of adding
        // duplicate items.
        menu.clear();
        List<String> list = Arrays.asList(getActiveModules());
        // Home is always inflated and search needs users. Module items follow at top level, then
        // in an "Activities" submenu, then in an "Account" submenu that always ends with settings.
        menuInflater.inflate(R.menu.main_menu_home, menu);
        if (list.contains("users")) {
            menuInflater.inflate(R.menu.main_menu_search, menu);
        }
        if (list.contains("friendlist")) {
            try {
                // The Module class name is built from the package name. buildMenu must be declared
                // by that class itself, since getDeclaredMethod skips inherited methods, and it
                // must be static, since invoke gets a null receiver. Each failure is passed to
                // Base.reportCrash, and the menu goes on without that module's items.
                // InvocationTargetException wraps anything thrown inside buildMenu.
                Class<?> aClass = Class.forName(getPackageName() + ".modules.friendlist.models.Module");
                Method method = aClass.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class);
                method.invoke(null, "main_menu_friends", menu, menuInflater);
            } catch (ClassNotFoundException e) {
                Base.reportCrash("No friendlist module", e);
            } catch (NoSuchMethodException e) {
                Base.reportCrash("No friendlist buildMenu", e);
            } catch (IllegalAccessException e) {
                Base.reportCrash("No friendlist module access", e);
            } catch (InvocationTargetException e) {
                Base.reportCrash("No friendlist module target", e);
            }
        }
        // Nearest users is added through the users module's Module class, not a nearest_users
        // class.
        if (list.contains("nearest_users")) {
            try {
                Class<?> aClass = Class.forName(getPackageName() + ".modules.users.models.Module");
                Method method = aClass.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class);
                method.invoke(null, "nearest_users", menu, menuInflater);
            } catch (ClassNotFoundException e) {
                Base.reportCrash("No users module", e);
            } catch (NoSuchMethodException e) {
                Base.reportCrash("No users buildMenu", e);
            } catch (IllegalAccessException e) {
                Base.reportCrash("No users module access", e);
            } catch (InvocationTargetException e) {
                Base.reportCrash("No users module target", e);
            }
        }
        if (list.contains("my_guests")) {
            try {
                Class<?> aClass = Class.forName(getPackageName() + ".modules.my_guests.Module");
                Method method = aClass.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class);
                method.invoke(null, "main_menu_my_guests", menu, menuInflater);
            } catch (ClassNotFoundException e) {
                Base.reportCrash("No my_guests module", e);
            } catch (NoSuchMethodException e) {
                Base.reportCrash("No my_guests buildMenu", e);
            } catch (IllegalAccessException e) {
                Base.reportCrash("No my_guests module access", e);
            } catch (InvocationTargetException e) {
                Base.reportCrash("No my_guests module target", e);
            }
        }
        if (list.contains("blacklist")) {
            try {
                Class<?> aClass = Class.forName(getPackageName() + ".modules.blacklist.Module");
                Method method = aClass.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class);
                method.invoke(null, "main_menu_blacklist", menu, menuInflater);
            } catch (ClassNotFoundException e) {
                Base.reportCrash("No blacklist module", e);
            } catch (NoSuchMethodException e) {
                Base.reportCrash("No blacklist buildMenu", e);
            } catch (IllegalAccessException e) {
                Base.reportCrash("No blacklist module access", e);
            } catch (InvocationTargetException e) {
                Base.reportCrash("No blacklist module target", e);
            }
        }
        // Items from here until the Account submenu go into this submenu, not the top-level menu.
        // The submenu's own item also goes through buildMenuItems and is translated only if its id
        // is a key in mainMenuOptions.
        SubMenu activities = menu.addSubMenu("Activities");
        if (list.contains("like_me")) {
            try {
                Class<?> aClass = Class.forName(getPackageName() + ".modules.like_me.models.Module");
                Method method = aClass.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class);
                method.invoke(null, "main_menu_like_me", activities, menuInflater);
            } catch (ClassNotFoundException e) {
                Base.reportCrash("No like_me module", e);
            } catch (NoSuchMethodException e) {
                Base.reportCrash("No like_me buildMenu", e);
            } catch (IllegalAccessException e) {
                Base.reportCrash("No like_me module access", e);
            } catch (InvocationTargetException e) {
                Base.reportCrash("No like_me module target", e);
            }
        }
        if (list.contains("kisses")) {
            try {
                Class<?> aClass = Class.forName(getPackageName() + ".modules.kisses.Module");
                Method method = aClass.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class);
                method.invoke(null, "main_menu_kisses", activities, menuInflater);
            } catch (ClassNotFoundException e) {
                Base.reportCrash("No kisses module", e);
            } catch (NoSuchMethodException e) {
                Base.reportCrash("No kisses buildMenu", e);
            } catch (IllegalAccessException e) {
                Base.reportCrash("No kisses module access", e);
            } catch (InvocationTargetException e) {
                Base.reportCrash("No kisses module target", e);
            }
        }
        if (list.contains("virtual_gifts")) {
            try {
                Class<?> aClass = Class.forName(getPackageName() + ".modules.virtual_gifts.Module");
                Method method = aClass.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class);
                method.invoke(null, "main_menu_virtual_gifts", activities, menuInflater);
            } catch (ClassNotFoundException e) {
                Base.reportCrash("No virtual_gifts module", e);
            } catch (NoSuchMethodException e) {
                Base.reportCrash("No virtual_gifts buildMenu", e);
            } catch (IllegalAccessException e) {
                Base.reportCrash("No virtual_gifts module access", e);
            } catch (InvocationTargetException e) {
                Base.reportCrash("No virtual_gifts module target", e);
            }
        }
        if (list.contains("im")) {
            try {
                Class<?> aClass = Class.forName(getPackageName() + ".modules.im.models.Module");
                Method method = aClass.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class);
                method.invoke(null, "main_menu_messages", activities, menuInflater);
            } catch (ClassNotFoundException e) {
                Base.reportCrash("No im module", e);
            } catch (NoSuchMethodException e) {
                Base.reportCrash("No im buildMenu", e);
            } catch (IllegalAccessException e) {
                Base.reportCrash("No im module access", e);
            } catch (InvocationTargetException e) {
                Base.reportCrash("No im module target", e);
            }
        }
        if(list.contains("videochat")) {
            try {
                Class<?> aClass = Class.forName(getPackageName() + ".modules.videochat.Module");
                Method method = aClass.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class);
                method.invoke(null, "main_menu_videochat", activities, menuInflater);
            } catch (ClassNotFoundException e) {
                Base.reportCrash("No videochat module", e);
            } catch (NoSuchMethodException e) {
                Base.reportCrash("No videochat buildMenu", e);
            } catch (IllegalAccessException e) {
                Base.reportCrash("No videochat module access", e);
            } catch (InvocationTargetException e) {
                Base.reportCrash("No videochat module target", e);
            }
        }
        // Uploads come from the users module's Module class, like nearest users above and tickets
        // below.
        if (list.contains("users")) {
            try {
                Class<?> aClass = Class.forName(getPackageName() + ".modules.users.models.Module");
                Method method = aClass.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class);
                method.invoke(null, "main_menu_uploads", activities, menuInflater);
            } catch (ClassNotFoundException e) {
                Base.reportCrash("No users module", e);
            } catch (NoSuchMethodException e) {
                Base.reportCrash("No users buildMenu", e);
            } catch (IllegalAccessException e) {
                Base.reportCrash("No users module access", e);
            } catch (InvocationTargetException e) {
                Base.reportCrash("No users module target", e);
            }
        }
        // Tickets, account, services and settings are placed in this second submenu.
        SubMenu account = menu.addSubMenu("Account");
        if (list.contains("tickets")) {
            try {
                Class<?> aClass = Class.forName(getPackageName() + ".modules.users.models.Module");
                Method method = aClass.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class);
                method.invoke(null, "main_menu_tickets", account, menuInflater);
            } catch (ClassNotFoundException e) {
                Base.reportCrash("No users module", e);
            } catch (NoSuchMethodException e) {
                Base.reportCrash("No users buildMenu", e);
            } catch (IllegalAccessException e) {
                Base.reportCrash("No users module access", e);
            } catch (InvocationTargetException e) {
                Base.reportCrash("No users module target", e);
            }
        }
        // Two separate try blocks call the same buildMenu with two menu names. A failure on the
        // account menu still lets the services menu be tried.
        if (list.contains("users_payments")) {
            try {
                Class<?> aClass = Class.forName(getPackageName() + ".modules.users_payments.models.Module");
                Method method = aClass.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class);
                method.invoke(null, "main_menu_account", account, menuInflater);
            } catch (ClassNotFoundException e) {
                Base.reportCrash("No users_payments module", e);
            } catch (NoSuchMethodException e) {
                Base.reportCrash("No users_payments buildMenu", e);
            } catch (IllegalAccessException e) {
                Base.reportCrash("No users_payments module access", e);
            } catch (InvocationTargetException e) {
                Base.reportCrash("No users_payments module target", e);
            }
            try {
                Class<?> aClass = Class.forName(getPackageName() + ".modules.users_payments.models.Module");
                Method method = aClass.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class);
                method.invoke(null, "main_menu_services", account, menuInflater);
            } catch (ClassNotFoundException e) {
                Base.reportCrash("No users_payments module", e);
            } catch (NoSuchMethodException e) {
                Base.reportCrash("No users_payments buildMenu", e);
            } catch (IllegalAccessException e) {
                Base.reportCrash("No users_payments module access", e);
            } catch (InvocationTargetException e) {
                Base.reportCrash("No users_payments module target", e);
            }
        }
        // Settings is inflated into the Account submenu for every module set, after any payment
        // items.
        menuInflater.inflate(R.menu.main_menu_settings, account);
        Context context = Base.getInstance().getApplicationContext();
        // One LayoutParams instance is shared by every badge TextView created below. It centres
        // each badge vertically in its RelativeLayout.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Each top-level item gets its badge view first, and then its submenu, if any, is handled
        // recursively.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            buildMenuItems(item, context, lp);
            buildMainSubmenu(item, context, lp);
        }
        // Badges are filled right away from the indicators MainMenu already holds, so a rebuilt
        // drawer shows current counts without waiting for the next poll.
        refreshMainMenu(menu);
    }

    /**
     * Depth-first walk that gives every nested item the same badge view. An item without a submenu
     * ends that branch.
     */
    public void buildMainSubmenu(MenuItem menuItem, Context context, RelativeLayout.LayoutParams lp) {
        SubMenu subMenu = menuItem.getSubMenu();
        if (subMenu == null) {
            return;
        }
        for (int i = 0; i < subMenu.size(); i++) {
            MenuItem subMenuItem = subMenu.getItem(i);
            buildMenuItems(subMenuItem, context, lp);
            buildMainSubmenu(subMenuItem, context, lp);
        }
    }

    /**
     * Sets the translated title and attaches a RelativeLayout whose only child, at index 0, is the
     * badge TextView. refreshMainMenuItem depends on that layout and index. The badge starts
     * INVISIBLE, so it keeps its space until there is text. Padding is given in pixels.
     */
    private void buildMenuItems(MenuItem item, Context context, RelativeLayout.LayoutParams lp) {
        item.setTitle(getMainMenuTitle(item));
        // Every drawer item, including submenu holders, is made checkable.
        item.setCheckable(true);
        RelativeLayout view = new RelativeLayout(this);
        TextView tv = new TextView(context);
        tv.setLayoutParams(lp);
        tv.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(8, 8, 8, 8);
        tv.setVisibility(View.INVISIBLE);
        view.addView(tv);
        MenuItemCompat.setActionView(item, view);
    }

    @Override
    public void refreshMainMenu(Menu menu) {
        MainMenu mainMenu = MainMenu.getInstance();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            refreshMainMenuItem(mainMenu, item);
            refreshMainSubmenu(item, mainMenu);
        }
    }

    /**
     * Recursive like buildMainSubmenu. Items without a submenu are left alone.
     */
    public void refreshMainSubmenu(MenuItem menuItem, MainMenu mainMenu) {
        SubMenu subMenu = menuItem.getSubMenu();
        if (subMenu == null) {
            return;
        }
        for (int i = 0; i < subMenu.size(); i++) {
            MenuItem subMenuItem = subMenu.getItem(i);
            refreshMainMenuItem(mainMenu, subMenuItem);
            refreshMainSubmenu(subMenuItem, mainMenu);
        }
    }

    /**
     * The title is translated again on each refresh, using the current title as the fallback. The
     * action view is cast to RelativeLayout with its child 0 taken as the badge, so the item must
     * have gone through buildMenuItems first.
     */
    public void refreshMainMenuItem(MainMenu mainMenu, MenuItem item) {
        item.setTitle(getMainMenuTitle(item));
        Integer id = item.getItemId();
        RelativeLayout layout = (RelativeLayout) MenuItemCompat.getActionView(item);
        TextView tv = (TextView) layout.getChildAt(0);
        // Example: the nav_messages id maps to "im". After a poll that stored "im" -> "3", the
        // badge reads 3 and is shown. Once handler clears the indicators, getIndicator's result is
        // checked with isEmpty, and an empty string hides the badge. Ids with no entry always stay
        // hidden.
        if (mainMenuOptions.containsKey(id)) {
            String str = mainMenu.getIndicator(mainMenuOptions.get(id));
            tv.setText(str);
            if (!str.isEmpty()) {
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.INVISIBLE);
            }
        } else {
            tv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Translates only the top level of the settings menu, with no submenu walk and no badges.
     */
    @Override
    public void refreshSettingsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setTitle(getSettingsMenuTitle(item));
        }
    }

    /**
     * Compiled R.id constants are compared here, not runtime-resolved ids. The method returns true
     * when it starts an activity and false otherwise, so the caller can handle the rest.
     */
    @Override
    public boolean onOptionsItemSelected(int id) {
        if (id == R.id.home) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return true;
        } else if (id == R.id.action_change_email) {
            Base.getInstance().startModuleActivity("users", "ChangeEmailActivity");
            return true;
        } else if (id == R.id.action_change_password) {
            Base.getInstance().startModuleActivity("users", "ChangePasswordActivity");
            return true;
        } else if (id == R.id.action_select_language) {
            Base.getInstance().startApplicationActivity("LanguageActivity");
            return true;
        } else if (id == R.id.action_logout) {
            Base.getInstance().startModuleActivity("users", "LogoutActivity");
            return true;
        }
        return false;
    }

    /**
     * LanguagePages.get gets the item's current title as its second argument. Items without a
     * mapped key keep their current title. The title must not be null, because toString is called
     * on it.
     */
    private String getMainMenuTitle(MenuItem item) {
        Integer id = item.getItemId();
        if (mainMenuOptions.containsKey(id)) {
            return LanguagePages.getInstance().get(mainMenuOptions.get(id), item.getTitle().toString());
        }
        return item.getTitle().toString();
    }

    private String getSettingsMenuTitle(MenuItem item) {
        Integer id = item.getItemId();
        if (settingsMenuOptions.containsKey(id)) {
            return LanguagePages.getInstance().get(settingsMenuOptions.get(id), item.getTitle().toString());
        }
        return item.getTitle().toString();
    }

    /**
     * Loads the slider layout into the stub and wraps the inflated view. ViewStub.inflate works
     * only once, so each stub can back one slider.
     */
    @Override
    public Slider getMediaSlider(int hash, String page, ViewStub viewStub) {
        viewStub.setLayoutResource(R.layout.content_slider);
        return new MediaSlider(hash, page, viewStub.inflate());
    }

    /**
     * Delegates to the AnalyticsTrackers set up at the end of onCreate.
     */
    public Tracker get(AnalyticsTrackers.Target target) {
        return AnalyticsTrackers.getInstance().get(target);
    }

    @Override
    public String getApplicationPackageName() {
        return getPackageName();
    }

    /**
     * Inner class, so getData and handler read the active modules and application context of the
     * enclosing instance. getData asks the server's mobile model for the names in the indicator
     * list, and handler turns the counts it gets back into menu badges and notifications.
     */
    public class IndicatorsRequest extends ARequest {

        @Override
        public Map<String, Object> getData() {
            Map<String, Object> data = new HashMap<>();
            // Indicator names are added only for active modules. The users module adds two, guests
            // and files.
            ArrayList<String> indicators = new ArrayList<>();
            List<String> list = Arrays.asList(getActiveModules());
            if (list.contains("im")) {
                indicators.add("new_messages");
            }
            if (list.contains("friendlist")) {
                indicators.add("new_friends");
            }
            if (list.contains("kisses")) {
                indicators.add("new_kisses");
            }
            if (list.contains("virtual_gifts")) {
                indicators.add("new_gifts");
            }
            if (list.contains("users")) {
                indicators.add("new_guests");
            }
            if (list.contains("users")) {
                indicators.add("new_files");
            }
            if (list.contains("videochat")) {
                indicators.add("new_chats");
            }
            data.put("module", "mobile");
            data.put("model", "mobile_model");
            data.put("method", "get_indicators");
            // The list is sent as a String array sized to the number of indicators collected.
            data.put("indicators", indicators.toArray(new String[indicators.size()]));
            return data;
        }

        @Override
        public String getName() {
            return "indicators";
        }

        @Override
        public void handler(Map<String, Object> result) {
            // A new map is built on every poll. Its keys match mainMenuOptions values, for example
            // "friends" for nav_friends and "uploads" for nav_uploads, so each count lands on the
            // right drawer item.
            HashMap<String, String> indicators = new HashMap<>();
            MainMenu mainMenu = MainMenu.getInstance();
            LanguagePages pages = LanguagePages.getInstance();
            List<String> list = Arrays.asList(getActiveModules());
            // Example with polls of 2, 2, 5, 0. The first 2 toasts and sets the counter to 2. The
            // second 2 only refreshes badges. 5 toasts again. 0 resets the counter and removes the
            // launcher badge. The launcher badge count is applied on every positive poll.
            if (list.contains("im") && result.containsKey("newMessages")) {
                int newCount = Utils.toInt(result.get("newMessages"));
                if (newCount > 0) {
                    indicators.put("im", String.valueOf(newCount));
                    ShortcutBadger.applyCount(getApplicationContext(), newCount);
                    if (newCount > newMessagesCountForNotify) {
                        Notifications.getInstance().toast(
                            pages.get("new_messages", getString(R.string.new_messages))
                        );
                        newMessagesCountForNotify = newCount;
                        Base.getInstance().trackEvent("Event", "New message");
                    }
                } else {
                    newMessagesCountForNotify = 0;
                    ShortcutBadger.removeCount(getApplicationContext());
                }
            }
            // Same pattern as messages, but with no launcher badge.
            if (list.contains("friendlist") && result.containsKey("newFriends")) {
                int newCount = Utils.toInt(result.get("newFriends"));
                if (newCount > 0) {
                    indicators.put("friends", String.valueOf(newCount));
                    if (newCount > newFriendsCountForNotify) {
                        Notifications.getInstance().toast(
                            pages.get("new_friends", getString(R.string.new_friends))
                        );
                        newFriendsCountForNotify = newCount;
                        Base.getInstance().trackEvent("Event", "New friend");
                    }
                } else {
                    newFriendsCountForNotify = 0;
                }
            }
            // The badge key is set only for positive counts, but the counter follows any change. A
            // toast fires only on a rise, while DefaultObservable is told of every change,
            // including a drop to 0.
            if (list.contains("videochat") && result.containsKey("newChats")) {
                int newCount = Utils.toInt(result.get("newChats"));
                if (newCount > 0) {
                    indicators.put("videochats", String.valueOf(newCount));
                }
                if (newCount != newChatsCountForNotify) {
                    if (newCount > newChatsCountForNotify) {
                        Notifications.getInstance().toast(
                                pages.get("new_chats", getString(R.string.new_chats))
                        );
                        Base.getInstance().trackEvent("Event", "New videochat");
                    }
                    newChatsCountForNotify = newCount;
                    DefaultObservable.getInstance().setChanges();
                }
            }
            // Same pattern as friends: the counter moves only when a toast fires or the count
            // drops to 0.
            if (list.contains("kisses") && result.containsKey("newKisses")) {
                int newCount = Utils.toInt(result.get("newKisses"));
                if (newCount > 0) {
                    indicators.put("kisses", String.valueOf(newCount));
                    if (newCount > newKissesCountForNotify) {
                        Notifications.getInstance().toast(
                            pages.get("new_kisses", getString(R.string.new_kisses))
                        );
                        newKissesCountForNotify = newCount;
                        Base.getInstance().trackEvent("Event", "New kiss");
                    }
                } else {
                    newKissesCountForNotify = 0;
                }
            }
            // Same pattern as kisses, for gifts.
            if (list.contains("virtual_gifts") && result.containsKey("newGifts")) {
                int newCount = Utils.toInt(result.get("newGifts"));
                if (newCount > 0) {
                    indicators.put("virtual_gifts", String.valueOf(newCount));
                    if (newCount > newGiftsCountForNotify) {
                        Notifications.getInstance().toast(
                            pages.get("new_gifts", getString(R.string.new_gifts))
                        );
                        newGiftsCountForNotify = newCount;
                        Base.getInstance().trackEvent("Event", "New virtual gift");
                    }
                } else {
                    newGiftsCountForNotify = 0;
                }
            }
            // The counter is updated on every positive count, not only on a toast. After 5, 3, 4 a
            // toast fires for both 5 and 4.
            if (list.contains("my_guests") && result.containsKey("newGuests")) {
                int newCount = Utils.toInt(result.get("newGuests"));
                if (newCount > 0) {
                    indicators.put("my_guests", String.valueOf(newCount));
                    if (newCount > newGuestsCountForNotify) {
                        Notifications.getInstance().toast(
                            pages.get("new_guests", getString(R.string.new_guests))
                        );
                        Base.getInstance().trackEvent("Event", "New guest");
                    }
                    newGuestsCountForNotify = newCount;
                } else {
                    newGuestsCountForNotify = 0;
                }
            }
            // Same as guests, under the "uploads" key that matches the nav_uploads item.
            if (list.contains("users") && result.containsKey("newFiles")) {
                int newCount = Utils.toInt(result.get("newFiles"));
                if (newCount > 0) {
                    indicators.put("uploads", String.valueOf(newCount));
                    if (newCount > newFilesCountForNotify) {
                        Notifications.getInstance().toast(
                            pages.get("new_files", getString(R.string.new_files))
                        );
                        Base.getInstance().trackEvent("Event", "New file received");
                    }
                    newFilesCountForNotify = newCount;
                } else {
                    newFilesCountForNotify = 0;
                }
            }
            // When no kind has a positive count, MainMenu is told to clear its indicators instead
            // of being given an empty map.
            if (indicators.size() > 0) {
                mainMenu.setIndicators(indicators);
            } else {
                mainMenu.clearIndicators();
            }
        }

    }

    /**
     * Asks the users model for the account, with "get_account" named in the user list. handler
     * reads the "getAccount" map from the result and compares its balance with the one AuthUser
     * holds.
     */
    public class AccountRequest extends ARequest {

        @Override
        public Map<String, Object> getData() {
            Map<String, Object> data = new HashMap<>();
            data.put("module", "users");
            data.put("model", "users_model");
            data.put("method", "get_account");
            data.put("user", new String[]{"get_account"});
            return data;
        }

        @Override
        public String getName() {
            return "user";
        }

        @Override
        public void handler(Map<String, Object> result) {
            Map<String, Object> getAccount = Utils.getMapItem(result, "getAccount");
            // Nothing changes unless the result holds a getAccount map with an account entry.
            if (getAccount != null && getAccount.containsKey("account")) {
                Double account = Utils.toDouble(getAccount.get("account"));
                // Example: the cached balance is 10.0 and the server sends 7.5. A write-off event
                // is tracked, and the differing values then update AuthUser and the stored user
                // data. If the server sent 12.0, an added-funds event would be tracked instead.
                if (AuthUser.getInstance().getAccount() > account) {
                    Base.getInstance().trackEvent("Event", "Write off funds from account");
                } else if (AuthUser.getInstance().getAccount() < account) {
                    Base.getInstance().trackEvent("Event", "Added funds on account");
                }
                // Equal balances skip the update, so stored user data is written only when the
                // balance really changes.
                if (AuthUser.getInstance().getAccount() != account.doubleValue()) {
                    AuthUser.getInstance().setAccount(account);
                    Map<String, Object> map = Settings.getInstance().getUserData();
                    // If no user data is stored yet, a new map is used, so the balance is still
                    // saved.
                    if (map == null) {
                        map = new LinkedTreeMap<>();
                    }
                    // From API 24 the entry is set with put, whether or not "account" is already
                    // present. The older branch ends with put,
                    // which adds or overwrites the entry.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        map.put("account", account);
                    } else {
                        if (!map.containsKey("account")) {
                            map.remove("account");
                        }
                        map.put("account", account);
                    }
                    // The whole user-data map is saved back, with the other fields unchanged.
                    Settings.getInstance().saveUserData(map);
                }
            }
        }

    }

}
