package couk.basedating.contact;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.users.UploadsActivity;

import static org.junit.Assert.assertEquals;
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

    static UploadsActivity files(String receivedName) {
        UploadsActivity files = (UploadsActivity) fromDrawer(launch(MainActivity.class), R.id.nav_uploads);
        waitForText(tab(files, false), receivedName);
        return files;
    }

    @Test
    public void receivedAndSentFilesAnImageOpensAndDownloads() {
        signInAs("alex");
        UploadsActivity files = files("beach.png");
        View received = row(tab(files, false), 0);
        assertTrue(visibleTexts(received).contains("bella"));
        waitForText(tab(files, true), "song.mp3");
        View sent = row(tab(files, true), 0);
        assertTrue(visibleTexts(sent).contains("carla"));
        assertEquals(View.VISIBLE, sent.findViewById(R.id.playBtn).getVisibility());

        received.findViewById(R.id.imagePreview).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        preview.dismiss();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        received.findViewById(R.id.downloadBtn).performClick();
        final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "beach.png");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("File saved to");
            }
        });
        assertTrue(saved.length() > 0);
    }
}
