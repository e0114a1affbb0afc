/*
 * Changes, edits and deletes the member's avatar and checks the result in the stub server's image
 * store. Images are reached through the logo's dialog: its first item leads to picking an image
 * and its third to the photo editor. openPhotoEditor waits until the profile has loaded and the
 * editor's buttons are shown. One test checks that a form save the server refused does not block a
 * later avatar upload. Another rotates a 40 by 20 PNG, saves it with the editor's default crop and
 * deletes it, reading each result back from the served grand-size image.
 */
package couk.basedating.profiles;

import android.Manifest;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.users.EditActivity;
import couk.basedating.datingpro.modules.users.EditPhotoActivity;
import couk.basedating.datingpro.modules.users.MyProfileActivity;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class AvatarTest extends ProfilesTest {

    @Before
    public void grantCameraAndStorage() {
        // These permissions are granted before each test, so the camera and gallery paths are not
        // held up by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void changeAvatarFromAPickedImage() throws Exception {
        // The seeded logo is kept to prove that the upload replaced it.
        String seeded = member(1).logo;
        MyProfileActivity my = openMyProfile("alex@example.com");
        my.findViewById(R.id.user_logo).performClick();
        tapDialogItem(0);
        pickImage(my);
        waitForText(my, "Image saved");
        // The host's media store decodes every picked image as its own stub bitmap; that is what
        // the app uploads.
        assertNotEquals(seeded, member(1).logo);
        // The new logo must be served by the store in its grand size.
        assertNotNull(served(store().imageUrl(member(1).logo, "grand")));
    }

    /** A save of the general form that the server refused must not keep the next photo back. */
    @Test
    public void avatarIsUploadedAfterARefusedFormSave() throws Exception {
        String seeded = member(1).logo;
        MyProfileActivity my = openMyProfile("alex@example.com");
        tapText(my, "Edit", 0);
        EditActivity edit = (EditActivity) follow(my);
        ((EditText) edit.findViewById(R.id.username)).setText("bella");
        edit.findViewById(R.id.bt_save).performClick();
        // The chosen nickname belongs to another member, so the server refuses the save.
        waitForText(edit, "This nickname is already taken");
        edit.onBackPressed();
        my = (MyProfileActivity) follow(edit);
        // Waits for the profile's content before the logo is tapped.
        waitForText(my, "Interests");

        my.findViewById(R.id.user_logo).performClick();
        tapDialogItem(0);
        pickImage(my);
        waitForText(my, "Image saved");
        assertNotEquals(seeded, member(1).logo);
    }

    @Test
    public void rotateCropAndDeleteAvatar() throws Exception {
        member(1).logo = store().addImage(png(40, 20), "image/png");
        MyProfileActivity my = openMyProfile("alex@example.com");

        EditPhotoActivity edit = openPhotoEditor(my);
        edit.findViewById(R.id.fabRotateRight).performClick();
        my = (MyProfileActivity) followLater(edit);
        BufferedImage rotated = served(store().imageUrl(member(1).logo, "grand"));
        // Rotating the 40 by 20 image a quarter turn swaps its sides to 20 by 40.
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());

        edit = openPhotoEditor(my);
        edit.findViewById(R.id.fabSaveImage).performClick();
        my = (MyProfileActivity) followLater(edit);
        BufferedImage cropped = served(store().imageUrl(member(1).logo, "grand"));
        // Saving with the default crop turns the 20 by 40 image into a 20 by 20 square.
        assertEquals(20, cropped.getWidth());
        assertEquals(20, cropped.getHeight());

        edit = openPhotoEditor(my);
        shadowOf(edit).clickMenuItem(R.id.action_photo_delete);
        tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        followLater(edit);
        // Deleting empties the logo and also takes the profile out of search.
        assertEquals("", member(1).logo);
        assertFalse(member(1).activity);
    }

    /** Once the profile has loaded, the logo's dialog offers the editor as its third item. */
    private static EditPhotoActivity openPhotoEditor(MyProfileActivity my) {
        waitForText(my, "Interests");
        my.findViewById(R.id.user_logo).performClick();
        tapDialogItem(2);
        final EditPhotoActivity edit = (EditPhotoActivity) follow(my);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.findViewById(R.id.fabContainer).getVisibility() == View.VISIBLE;
            }
        });
        return edit;
    }
}
