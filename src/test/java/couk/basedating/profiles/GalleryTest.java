/*
 * Exercises the photo gallery flows against the stub server: uploading a picked image to My
 * profile, liking and unliking another member's photo and opening it full size, rotating and then
 * deleting one's own photo, and deleting a photo whose details failed to load. Camera and storage
 * permissions are granted on the shadow application before each test. The static helpers wait for
 * a profile's photo strip, open the gallery from its first photo, send a synthetic tap, and read a
 * member's photos through the app's own media client, so assertions compare the screens with what
 * the server holds.
 */
package couk.basedating.profiles;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.media.EditImageGalleryActivity;
import couk.basedating.datingpro.modules.media.GalleryActivity;
import couk.basedating.datingpro.modules.media.ViewImageActivity;
import couk.basedating.datingpro.modules.media.api.MediaApiClient;
import couk.basedating.datingpro.modules.media.handlers.MediaResponseHandler;
import couk.basedating.datingpro.modules.media.models.Media;
import couk.basedating.datingpro.modules.users.MyProfileActivity;
import couk.basedating.datingpro.modules.users.ProfileActivity;

import java.util.ArrayList;
import java.util.List;

import stubserver.Reply;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends ProfilesTest {

    @Before
    public void grantCameraAndStorage() {
        // grantPermissions on the shadow application makes checks for these two permissions pass
        // in the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void uploadAPhotoToMyGallery() throws Exception {
        MyProfileActivity my = openMyProfile("alex@example.com");
        // The member starts with two photos, and the strip must show them before the upload so
        // that the later count of three shows the new one.
        waitForStrip(my, 2);
        tapText(my, "Upload photo", 0);
        // Taps the first item of the dialog that Upload photo opens; pickImage then answers the
        // activity that was started for a result.
        tapDialogItem(0);
        pickImage(my);
        waitForText(my, "Image saved");
        waitForStrip(my, 3);
        // The server's gallery for member 1 must hold three photos as well, not only the strip.
        assertEquals(3, gallery(1).length);
    }

    @Test
    public void likeUnlikeAndViewAMembersPhoto() {
        signIn("alex@example.com", "pass1234");
        GalleryActivity gallery = openGallery(launch(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("id", 2)));
        // The title counts from 1 over the server's gallery size; for example, it reads "Image 1 /
        // 2" when member 2 has two photos.
        assertEquals("Image 1 / " + gallery(2).length, gallery.getSupportActionBar().getTitle());
        View page = ((ViewFlipper) gallery.findViewById(R.id.photos)).getCurrentView();
        TextView count = (TextView) page.findViewById(R.id.likesCount);
        // The count is read before liking, so the waits compare against likes + 1 and then back to
        // likes; parseInt throws if the text is not a number.
        int likes = Integer.parseInt(count.getText().toString());

        page.findViewById(R.id.like).performClick();
        waitUntil(() -> count.getText().toString().equals(String.valueOf(likes + 1)));
        page.findViewById(R.id.like).performClick();
        waitUntil(() -> count.getText().toString().equals(String.valueOf(likes)));

        View photo = page.findViewById(R.id.photo);
        int[] at = new int[2];
        photo.getLocationOnScreen(at);
        // The tap is sent through dispatchTouchEvent at the photo's centre, so the photo's own
        // touch handling opens the viewer. For example, a view at (0, 100) sized 400 by 300 is
        // tapped at (200, 250).
        tap(gallery, at[0] + photo.getWidth() / 2f, at[1] + photo.getHeight() / 2f);
        ViewImageActivity view = (ViewImageActivity) follow(gallery);
        ImageView image = (ImageView) view.findViewById(R.id.touchImageView);
        // The full-size image loads asynchronously, so the test waits until the viewer holds a
        // drawable whose intrinsic width is 640.
        waitUntil(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 640);
    }

    @Test
    public void editAndDeleteMyPhoto() {
        MyProfileActivity my = openMyProfile("alex@example.com");
        GalleryActivity gallery = openGallery(my);
        // The menu item has to exist before clickMenuItem can find it, so the test waits for it.
        waitUntil(() -> gallery.toolbar.getMenu().findItem(R.id.action_photo_edit) != null);
        shadowOf(gallery).clickMenuItem(R.id.action_photo_edit);
        EditImageGalleryActivity edit = (EditImageGalleryActivity) follow(gallery);
        waitUntil(() -> edit.findViewById(R.id.fabContainer).getVisibility() == View.VISIBLE);
        // The URLs are taken before the edit; after saving, removeAll leaves only the URLs that
        // are new.
        List<String> before = urls(gallery(1));

        edit.findViewById(R.id.fabRotateLeft).performClick();
        settle();
        edit.findViewById(R.id.fabSaveImage).performClick();
        GalleryActivity back = (GalleryActivity) followLater(edit);
        List<String> changed = urls(gallery(1));
        changed.removeAll(before);
        // Exactly one URL absent from the earlier list means the rotated photo was stored under a
        // new file URL.
        assertEquals(1, changed.size());

        // Delete acts on the gallery's current page once both pages are built, so the server is
        // left with one of the two photos.
        waitUntil(() -> ((ViewFlipper) back.findViewById(R.id.photos)).getChildCount() == 2);
        shadowOf(back).clickMenuItem(R.id.action_photo_delete);
        waitUntil(() -> gallery(1).length == 1);
    }

    /** A photo whose details didn't load can still be deleted from its edit screen. */
    @Test
    public void aPhotoWhoseDetailsDidNotLoadIsStillDeleted() {
        MyProfileActivity my = openMyProfile("alex@example.com");
        GalleryActivity gallery = openGallery(my);
        waitUntil(() -> gallery.toolbar.getMenu().findItem(R.id.action_photo_edit) != null);
        // Routing media/getPhoto to an error reply before the edit screen opens makes its detail
        // request fail.
        StubServer.get().route("media/getPhoto", r -> Reply.errors("Please try again later"));
        shadowOf(gallery).clickMenuItem(R.id.action_photo_edit);
        EditImageGalleryActivity edit = (EditImageGalleryActivity) follow(gallery);
        waitForText(edit, "Please try again later");

        shadowOf(edit).clickMenuItem(R.id.action_photo_delete);
        // Delete on this screen asks for confirmation, so the dialog's positive button is tapped.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> gallery(1).length == 1);
    }

    /**
     * Waits until slider_content exists and has exactly that many children; the null check covers
     * a layout that is not inflated yet.
     */
    static void waitForStrip(Activity activity, int photos) {
        waitUntil(() -> {
            LinearLayout strip = (LinearLayout) activity.findViewById(R.id.slider_content);
            return strip != null && strip.getChildCount() == photos;
        });
    }

    /** Taps the first photo of the profile's strip and waits for the gallery's two pages. */
    static GalleryActivity openGallery(Activity profile) {
        // Expects the member's two photos, so the gallery's two pages are awaited below.
        waitForStrip(profile, 2);
        ((LinearLayout) profile.findViewById(R.id.slider_content)).getChildAt(0).performClick();
        GalleryActivity gallery = (GalleryActivity) follow(profile);
        waitUntil(() -> ((ViewFlipper) gallery.findViewById(R.id.photos)).getChildCount() == 2);
        return gallery;
    }

    static void tap(Activity activity, float x, float y) {
        // Both events share one down time, and the UP event comes 50 ms after it, which reads as a
        // short tap; idle then runs the main looper's queued tasks so that whatever the tap posted
        // has run.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The member's photos as the app's media client reads them. */
    static Media[] gallery(int userId) {
        // A one-element array lets the anonymous handler hand back the result while the local
        // stays final; null means no answer yet, and the wait ends once onSuccess has stored the
        // array.
        Media[][] out = {null};
        MediaApiClient.getInstance().getUserGallery(userId, new MediaResponseHandler() {
            @Override
            public void onSuccess(Media[] media, int count) {
                out[0] = media;
            }
        });
        waitUntil(() -> out[0] != null);
        return out[0];
    }

    /**
     * Keeps the order of the media array, including any duplicate URLs.
     */
    static List<String> urls(Media[] media) {
        List<String> urls = new ArrayList<>();
        for (Media m : media) {
            urls.add(m.getFileUrl());
        }
        return urls;
    }
}
