package couk.basedating;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.loopj.android.http.AsyncHttpClient;

import couk.basedating.api.ApiClient;
import couk.basedating.application.Base;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.users.api.UsersApiClient;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stub server runs on the port R.string.api_url names, the host starts
 * the real Application before each test, and each test begins from the server's seeded state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final long TIMEOUT_MS = 20000;

    @BeforeClass
    public static void startServer() {
        StubServer.start(8765);
    }

    /** The app was started by the host before this runs: let its mobile init answer. */
    @Before
    public void appStarted() {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Settings.getInstance().getModules() != null;
            }
        });
    }

    /** Fresh singletons (their requests cancelled) and the server's seeded state, as a new process would have. */
    @After
    public void freshState() throws Exception {
        finishBackgroundTasks();
        resetSingletons();
        StubServer.reset();
    }

    /**
     * Lets the app's background tasks (image downloads) hand their results on in the test that
     * started them, not to the screens of the next one.
     */
    private static void finishBackgroundTasks() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper, letting the HTTP threads answer, until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper for a while, for replies the test expects to change nothing. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs in as LoginActivity does (get_token with the credentials, then init), as a returning user. */
    public static void signIn(String email, String password) {
        final boolean[] done = {false};
        UsersApiClient.getInstance().login(email, password, new UsersResponseHandler() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);
        init();
    }

    /** Runs the app's mobile init and waits for its answer. */
    public static void init() {
        final boolean[] done = {false};
        Base.getInstance().init(new MobileResponseHandler() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);
    }

    /**
     * The app's process ends and the host starts it again (preferences and databases kept), then
     * waits until a mobile init has answered.
     */
    public static void restartApp() throws Exception {
        resetSingletons();
        RuntimeEnvironment.getApplication().onCreate();
        init();
    }

    /** Starts an activity as the launcher or another screen would, and lets it load. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null
                ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        T activity = controller.create().get();
        // As on a device, a screen that finishes itself while being created goes no further.
        if (!activity.isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, null);
    }

    /**
     * The screen the given one started (Base starts screens from the one in front, or from the
     * application when none is), created as the system would.
     */
    public static Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent == null) {
            fail("no activity was started from " + from.getClass().getSimpleName());
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(type, intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until home's featured strip shows the members of users/featured. */
    public static MainActivity waitForFeatured(final MainActivity main) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewGroup) main.findViewById(R.id.featured)).getChildCount() > 0;
            }
        });
        return main;
    }

    /** Taps the member's icon in home's featured strip and opens the screen it starts. */
    public static Activity openFeatured(MainActivity main, String nickname) {
        ViewGroup featured = (ViewGroup) waitForFeatured(main).findViewById(R.id.featured);
        for (int i = 0; i < featured.getChildCount(); i++) {
            ViewGroup card = (ViewGroup) featured.getChildAt(i);
            if (visibleTexts(card).contains(nickname)) {
                card.getChildAt(0).performClick();
            }
        }
        return follow(main);
    }

    /** The class name of the next screen the given one started, without starting it. */
    public static String startedFrom(Activity from) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        }
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The view measured and laid out on a tall screen, as the next frame would lay it out. */
    public static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return view;
    }

    /** The texts the screen shows. */
    public static List<String> texts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** Waits until the latest toast shows the text. */
    public static void waitForToast(final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Waits until the screen shows the text (a field, a button or a snackbar). */
    public static void waitForText(final Activity activity, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(activity).contains(text);
            }
        });
    }

    /** The texts of the visible TextViews (buttons included) under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Drops every singleton of the app (a static field holding an instance of its own class), so
     * that each test starts like a new process.
     */
    private static void resetSingletons() throws Exception {
        File root = new File("target/classes/couk/basedating");
        List<File> files = new ArrayList<>();
        listClasses(root, files);
        ClassLoader loader = AppTest.class.getClassLoader();
        String base = new File("target/classes").getAbsolutePath() + File.separator;
        for (File file : files) {
            String name = file.getAbsolutePath().substring(base.length()).replace(File.separatorChar, '.');
            name = name.substring(0, name.length() - ".class".length());
            Class<?> type;
            try {
                type = Class.forName(name, false, loader);
            } catch (Throwable e) {
                continue;
            }
            if (type == Base.class) {
                continue;
            }
            Field[] fields;
            try {
                fields = type.getDeclaredFields();
            } catch (Throwable e) {
                continue;
            }
            for (Field field : fields) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == type) {
                    field.setAccessible(true);
                    cancelRequests(field.get(null));
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * A reply still on its way would otherwise reach the next test's app (the main looper is shared).
     * The client's connections close too, as at a process's end: the server keeps only so many idle
     * ones open, and past that a new test's request could go out on one it has closed.
     */
    private static void cancelRequests(Object client) throws Exception {
        if (client instanceof ApiClient) {
            for (String name : new String[]{"asyncClient", "syncClient"}) {
                Field field = ApiClient.class.getDeclaredField(name);
                field.setAccessible(true);
                AsyncHttpClient http = (AsyncHttpClient) field.get(client);
                http.cancelAllRequests(true);
                http.getHttpClient().getConnectionManager().shutdown();
            }
        }
    }

    private static void listClasses(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                listClasses(file, out);
            } else if (file.getName().endsWith(".class")) {
                out.add(file);
            }
        }
    }
}
