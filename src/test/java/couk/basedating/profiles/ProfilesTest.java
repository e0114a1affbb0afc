package couk.basedating.profiles;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import couk.basedating.AppTest;
import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.users.MyProfileActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the profile tests: opening My profile from the home screen, tapping texts and dialog
 * items, picking an image and reading the server's members and photos. A tall screen shows every
 * row of a profile.
 */
@Config(qualifiers = "w400dp-h3000dp")
public abstract class ProfilesTest extends AppTest {

    static Store.User member(int id) {
        return store().user(id);
    }

    static Store store() {
        return StubServer.get().store();
    }

    /** A profile field value the server keeps for the member. */
    @SuppressWarnings("unchecked")
    static Object field(int id, String name) {
        Map<String, Object> values = (Map<String, Object>) member(id).extra.get("profile");
        return values == null ? null : values.get(name);
    }

    /** Signs in and opens My profile from the home screen's tile; waits for the sections. */
    static MyProfileActivity openMyProfile(String email) {
        signIn(email, "pass1234");
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.profile).performClick();
        MyProfileActivity my = (MyProfileActivity) follow(main);
        waitForText(my, "Interests");
        return my;
    }

    static RecyclerView profileList(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.profile_list);
    }

    /** The screen the activity starts once the server has answered. */
    static Activity followLater(final Activity from) {
        waitUntil(() -> startedFrom(from) != null);
        return follow(from);
    }

    static boolean shows(Activity activity, String text) {
        return texts(activity).contains(text);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the n-th (from 0) visible view showing the text. */
    static void tapText(Activity activity, String text, int n) {
        View view = findText(activity.getWindow().getDecorView(), text, new int[]{n});
        assertTrue("no " + text, view != null);
        view.performClick();
        idle();
    }

    private static View findText(View view, String text, int[] n) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && n[0]-- == 0) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text, n);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the item of the list dialog shown last. */
    static void tapDialogItem(int position) {
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Taps a button of the alert dialog shown last. */
    static void tapDialogButton(int which) {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Answers the image picker the activity started with a PNG of the media store. */
    static void pickImage(Activity activity) throws IOException {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        final byte[] bytes = png(60, 30);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** The photo the server serves at that URL. */
    static BufferedImage served(String url) throws IOException {
        return ImageIO.read(new URL(url));
    }
}
