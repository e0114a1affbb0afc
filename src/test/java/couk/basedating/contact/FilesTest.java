/*
 * Robolectric UI tests for sending and receiving files. The static helpers open the uploads screen
 * or a profile's send-file dialog and find list entries by the text they show. Each test drives
 * the app with taps and then checks the result in three places: toasts, the emulated Downloads
 * folder, or the stub server's upload list queried as another member. A file written by downloaded
 * has to exist before fileDialog is opened and its Downloads folder is tapped.
 */
package couk.basedating.contact;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.users.ProfileActivity;
import couk.basedating.datingpro.modules.users.UploadsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilesTest extends ContactTest {

    /** The list of a tab: received (false) or sent (true). */
    static RecyclerView tab(UploadsActivity files, boolean sent) {
        for (Fragment f : files.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getBoolean("type") == sent) {
                return (RecyclerView) f.getView().findViewById(R.id.uploads_list);
            }
        }
        throw new AssertionError("no tab");
    }

    /**
     * Reaches the uploads screen through the drawer of a freshly launched MainActivity. It returns
     * only after the received tab shows receivedName, so that the row lookups which follow read
     * loaded data.
     */
    static UploadsActivity files(String receivedName) {
        UploadsActivity files = (UploadsActivity) fromDrawer(launch(MainActivity.class), R.id.nav_uploads);
        waitForText(tab(files, false), receivedName);
        return files;
    }

    @Test
    public void receivedAndSentFilesAnImageOpensAndDownloads() {
        signInAs("alex");
        UploadsActivity files = files("beach.png");
        // Row 0 of the received tab is the beach.png entry; it names its sender.
        View received = row(tab(files, false), 0);
        assertTrue(visibleTexts(received).contains("bella"));
        // The sent tab loads on its own, so it is waited on separately before its first row is
        // read.
        waitForText(tab(files, true), "song.mp3");
        View sent = row(tab(files, true), 0);
        assertTrue(visibleTexts(sent).contains("carla"));
        assertEquals(View.VISIBLE, sent.findViewById(R.id.playBtn).getVisibility());

        // ShadowDialog.getLatestDialog returns the dialog shown most recently, which here is the
        // image preview. It is dismissed before the download step.
        received.findViewById(R.id.imagePreview).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        preview.dismiss();

        // The storage permission is granted through the application's shadow before the download
        // button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        received.findViewById(R.id.downloadBtn).performClick();
        final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "beach.png");
        // Saving finishes asynchronously, so the test polls for the toast. String.valueOf turns a
        // missing toast into "null", which makes startsWith return false instead of throwing.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("File saved to");
            }
        });
        // A non-zero length shows that bytes were written, not just that an empty file was
        // created.
        assertTrue(saved.length() > 0);
    }

    /** The file dialog the profile's "send file" opens, with its list of folders and files. */
    static ListView fileDialog(ProfileActivity profile) {
        // Opens the dialog from the profile's menu and then searches its decor view for the first
        // ListView.
        tapMenu(profile, R.id.action_send_file);
        // As a member would, give the dialog a moment to load the allowed file types.
        settle();
        return findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first, pre-order search that returns the first ListView in child order. The loop
     * condition tests for ViewGroup, so a leaf view runs zero iterations and yields null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the entry of the dialog's list showing the name. */
    static void tap(ListView list, String name) {
        // Each entry view is built fresh with getView(i, null, list) instead of being read from
        // laid-out children. Only the first entry containing the name is clicked, and both the
        // position and id arguments are the index i.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (visibleTexts(item).contains(name)) {
                list.performItemClick(item, i, i);
                return;
            }
        }
        throw new AssertionError("no " + name + " in the dialog");
    }

    /**
     * Marks external storage as mounted, creates the Downloads folder if needed and writes text as
     * UTF-8, replacing any file of the same name. The stream is closed by try-with-resources even
     * if the write throws.
     */
    static File downloaded(String name, String text) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void aFileSentFromAProfileIsListedAsSent() throws Exception {
        downloaded("notes.txt", "See you on Friday");
        signInAs("alex");
        ProfileActivity bella = profileOf("bella", R.id.action_send_file);
        ListView list = fileDialog(bella);
        // The first tap enters the Downloads folder in the dialog; the second picks the file
        // inside it.
        tap(list, Environment.DIRECTORY_DOWNLOADS);
        tap(list, "notes.txt");
        waitForToast("The file has been sent to bella");
        // The upload is confirmed from the recipient's side by querying the server as bella.
        assertTrue(asMember("bella", "file_uploads/getUploads").contains("notes.txt"));

        // The Gallery row: the picker answers a content URI that ends in the item's id.
        tap(fileDialog(bella), "Gallery");
        // The picker's answer is simulated. The content resolver's shadow answers a DISPLAY_NAME
        // query on this URI with "harbour.jpg" and supplies three bytes as its content, so the
        // name the app sends comes from the cursor, not from the URI.
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        RoboCursor named = new RoboCursor();
        named.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
        named.setResults(new Object[][]{{"harbour.jpg"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(picked, named);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // The earlier send left an identical toast; resetting prevents it from satisfying the next
        // wait.
        ShadowToast.reset();
        // Delivers RESULT_OK with the picked URI to the activity started for a result by the
        // Gallery row, as a real picker would.
        shadowOf(bella).receiveResult(shadowOf(bella).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        waitForToast("The file has been sent to bella");
        assertTrue(asMember("bella", "file_uploads/getUploads").contains("harbour.jpg"));

        // files waits for the received entry; the sent tab is then expected to list notes.txt,
        // with bella on its first row.
        UploadsActivity files = files("beach.png");
        waitForText(tab(files, true), "notes.txt");
        assertTrue(visibleTexts(row(tab(files, true), 0)).contains("bella"));
    }

    @Test
    public void aFileOfAnotherTypeIsRefused() throws Exception {
        downloaded("setup.exe", "MZ");
        signInAs("alex");
        ListView list = fileDialog(profileOf("bella", R.id.action_send_file));
        // A second settle, after the one inside fileDialog, before the folder is tapped.
        settle();
        tap(list, Environment.DIRECTORY_DOWNLOADS);
        tap(list, "setup.exe");
        // The refusal is a toast read at once with no wait, and the server's list for bella shows
        // no such upload.
        assertEquals("Files of this type can't be sent", ShadowToast.getTextOfLatestToast());
        assertFalse(asMember("bella", "file_uploads/getUploads").contains("setup.exe"));
    }
}
