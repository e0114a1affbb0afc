/*
 * Builds and immediately shows a dialog for picking a file from device storage and uploading it
 * for a user. The constructor asks the server for the allowed file formats, builds a back label
 * above a list, fills the list with a root view and shows the dialog, keeping it in dialog. The
 * shared list files backs the FileAdapter, so RebuildFiles refills it in place and notifies the
 * adapter. level counts the directories entered below the root, and currentPath holds the
 * directory on screen. Picking a file checks its extension against the server's list and posts it
 * behind a progress dialog; picking Gallery hands over to the system image picker.
 */
package couk.basedating.datingpro.modules.users;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.Base;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Notifications;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class OpenFileDialog extends AlertDialog.Builder {
    private String currentPath = Environment.getExternalStorageDirectory().getPath();
    /**
     * The same list instance is given to the FileAdapter, so it is cleared and refilled rather
     * than replaced.
     */
    private List<File> files = new ArrayList<>();
    private TextView tvBack;
    private int userId;
    /**
     * Depth below the root list; 0 or less shows the root entries and hides the back label.
     */
    private int level = 0;
    private String getConfigMethod = "file_uploads/getConfig";
    private LanguagePages languagePages = LanguagePages.getInstance();
    private ProgressDialog progressDialog;
    private Activity mActivity;
    public AlertDialog dialog;
    /**
     * Null until the config request succeeds; while it is null, every file pick is refused with
     * the not-allowed-format message.
     */
    public ArrayList<String> allowedExtensions;

    public OpenFileDialog(Context context, Activity activity, int userid) {
        super(context);

        ApiClient.getInstance().post(getConfigMethod, new RequestParams(), new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response) {
                    // Expects data.file_formats to be a list of extension strings; sendFile
                    // compares against it with an exact, case-sensitive match.
                    allowedExtensions = (ArrayList<String>) ((Map) response.get("data")).get("file_formats");
                    Log.d("config response", "arraylist resp = " + allowedExtensions);
            }

            @Override
            public void onFailure(Map<String, Object> response) {
            }
        });

        mActivity = activity;
        progressDialog = new ProgressDialog(context);
        userId = userid;

        setTitle(languagePages.get("action_select_file", context.getString(R.string.action_select_file)));
        final ListView listView = createListView(context);
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);
        tvBack = new TextView(context);
        tvBack.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tvBack.setPadding(30, 30, 30, 20);
        tvBack.setText(languagePages.get("action_back", context.getString(R.string.action_back)));

        l.addView(tvBack);
        l.addView(listView);
        // getRoot hides tvBack, so it has to run after tvBack has been created above.
        files = getRoot();

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: from Download at level 1, a click drops level to 0 and RebuildFiles
                // shows the root list again, whatever currentPath now holds. If the path has no
                // parent, level is still lowered but the list is not rebuilt.
                level--;
                File file = new File(currentPath);
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    currentPath = parentFile.getPath();
                    RebuildFiles((FileAdapter) listView.getAdapter());
                }
            }
        });
        listView.setAdapter(new FileAdapter(context, files));
        setView(l).setNegativeButton(languagePages.get("action_cancel", context.getString(R.string.action_cancel)), null);
        // show() creates and displays the dialog from this builder; the result is kept so that the
        // upload callbacks can dismiss it.
        dialog = show();
    }

    /**
     * Fills the shared list with the root view. A Gallery entry always sits at index 0; it is not
     * a real path and is handled by its position. The public Music, Pictures, Download, Movies and
     * DCIM directories follow when storage is mounted, read-only or not.
     */
    private List<File> getRoot(){
        tvBack.setVisibility(View.GONE);
        files.clear();
        File f = new File("gallery", "Gallery");
        files.add(f);

        if (isExternalStorageReadable()) {
            File musicDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC);
            File picturesDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            File downloadDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            File moviesDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES);
            File dcimDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM);

            files.add(musicDir);
            files.add(picturesDir);
            files.add(downloadDir);
            files.add(moviesDir);
            files.add(dcimDir);
        }

        return files;
    }

    /**
     * Refills the shared list for the current level and path, then tells the adapter, which
     * displays that same list object.
     */
    private void RebuildFiles(ArrayAdapter<File> adapter) {
        files.clear();

        if (level <= 0) {
            getRoot();
        } else {
            tvBack.setVisibility(View.VISIBLE);
            files.addAll(getFiles(currentPath));
        }

        adapter.notifyDataSetChanged();
    }

    private ListView createListView(Context context) {
        ListView listView= new ListView(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which,long id) {
                // At the root, position 0 is the Gallery entry, which opens the picker instead of
                // being treated as a file.
                if (level <= 0 && which == 0) {
                    openGalery();
                    return;
                }

                FileAdapter adapter = (FileAdapter) parent.getAdapter();
                File f = adapter.getItem(which);
                // An entry that is neither a directory nor a file, such as a public directory that
                // does not exist, does nothing when tapped.
                if (f.isDirectory()) {
                    level++;
                    currentPath = f.getPath();
                    RebuildFiles(adapter);
                } else if(f.isFile()) {
                    sendFile(f);
                }
            }
        });

        return listView;
    }

    private void openGalery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,null);
        photoPickerIntent.setType("image/*");
        // The picked image is delivered to the given activity with request code 1, not to this
        // dialog.
        mActivity.startActivityForResult(photoPickerIntent, 1);
    }

    private List<File> getFiles(String directoryPath) {
        File f = new File(directoryPath);
        File[] listed = f.listFiles();
        // Unreadable directories yield no entries
        if (listed == null) {
            return new ArrayList<>();
        }
        // Arrays.asList wraps the array, so sorting reorders the array itself; RebuildFiles then
        // copies the result into files with addAll.
        List<File> files = Arrays.asList(listed);

        // Directories come before files, and within each group entries are ordered by their full
        // path string.
        Collections.sort(files, new Comparator<File>(){
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.isDirectory() && rhs.isFile()) {
                    return -1;
                } else if (lhs.isFile() && rhs.isDirectory()) {
                    return 1;
                } else {
                    return lhs.getPath().compareTo(rhs.getPath());
                }
            }
        });

        return files;
    }

    private void sendFile(File file) {
        final String extension = UploadsAdapter.getFileExtension(file.getName());

        if (allowedExtensions != null) {
            if (!allowedExtensions.contains(extension)) {
                final String mess = languagePages.get("error_not_allowed_format", getContext().getString(R.string.error_not_allowed_format));
                Notifications.getInstance().toast(mess);
            } else {
                RequestParams params = new RequestParams();
                // The upload carries the user id given to the constructor and the file, with a
                // MIME type derived from its name.
                params.put("user_id", userId);

                String mime = UploadsAdapter.getMimeType(file.getName());
                try {
                    params.put("file", file, mime);
                } catch (FileNotFoundException e) {
                    Base.reportCrash(e);
                }

                showProgress(true);
                ApiClient.getInstance().post("file_uploads/upload", params, new ApiResponseHandler() {

                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        // Both outcomes hide the progress, toast data.message from the answer
                        // (empty if it cannot be read) and close the file dialog.
                        showProgress(false);
                        String message = "";
                        try {
                            message = (String) ((Map) response.get("data")).get("message");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        Notifications.getInstance().toast(message);
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(Map<String, Object> response) {
                        String message = "";
                        showProgress(false);
                        try {
                            message = (String) ((Map) response.get("data")).get("message");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        Notifications.getInstance().toast(message);
                        dialog.dismiss();
                    }
                });
            }
        } else {
            final String mess = languagePages.get("error_not_allowed_format", getContext().getString(R.string.error_not_allowed_format));
            Notifications.getInstance().toast(mess);
        }
    }

    /**
     * Read-only media also counts, since the root list only needs directories to browse.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * Shows the progress dialog with the localized uploading text, or dismisses it when show is
     * false.
     */
    public void showProgress(Boolean show) {
        String text;
        if (show) {
            text = languagePages.get("text_uploading", getContext().getString(R.string.text_uploading));
            progressDialog.setMessage(text);
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

}
