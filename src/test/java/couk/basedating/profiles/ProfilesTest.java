package couk.basedating.profiles;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import couk.basedating.AppTest;
import couk.basedating.application.Base;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.users.MyProfileActivity;
import couk.basedating.datingpro.modules.users.api.UsersApiClient;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the profile tests: signing in as the login screen does, opening My profile from the
 * home screen, tapping texts and dialog items, picking an image, and the server's photos.
 */
@Config(qualifiers = "w400dp-h3000dp")
public abstract class ProfilesTest extends AppTest {

    static Store store() {
        return StubServer.get().store();
    }

    static Store.User member(int id) {
        return store().user(id);
    }

    /** Signs in through the users client's login and the mobile init, as LoginActivity does. */
    static void logIn(String email) {
        final boolean[] done = {false};
        UsersApiClient.getInstance().login(email, "pass1234", new UsersResponseHandler() {
            @Override
            public void onSuccess() {
                Base.getInstance().init(new MobileResponseHandler() {
                    @Override
                    public void onSuccess() {
                        done[0] = true;
                    }
                });
            }
        });
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0] && Settings.isUserLogin();
            }
        });
    }

    /** Signs in and opens My profile from the home screen's tile; waits for the sections. */
    static MyProfileActivity openMyProfile(String email) {
        logIn(email);
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.profile).performClick();
        MyProfileActivity my = (MyProfileActivity) follow(main);
        waitForText(my, "Interests");
        return my;
    }

    static RecyclerView profileList(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.profile_list);
    }

    static void waitForText(final Activity activity, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visibleTexts(activity.getWindow().getDecorView()).contains(text);
            }
        });
    }

    static boolean shows(Activity activity, String text) {
        return visibleTexts(activity.getWindow().getDecorView()).contains(text);
    }

    /** Taps the n-th (from 0) visible view showing the text. */
    static void tapText(Activity activity, String text, int n) {
        View view = findText(activity.getWindow().getDecorView(), text, new int[]{n});
        assertTrue("no " + text, view != null);
        view.performClick();
        settleLooper();
    }

    private static View findText(View view, String text, int[] n) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && n[0]-- == 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text, n);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void settleLooper() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the item of the list dialog shown last. */
    static void tapDialogItem(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) dialog).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settleLooper();
    }

    /** Answers the image picker the activity started with a PNG file of that size. */
    static void pickImage(Activity activity, int width, int height) throws IOException {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File file = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settleLooper();
    }

    /** The photo the server serves at that URL. */
    static BufferedImage served(String url) throws IOException {
        return ImageIO.read(new URL(url));
    }
}
