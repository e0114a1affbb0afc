/*
 * Lets the user pick a folder and downloads a file from a URL into it. A dialog lists the entries
 * of currentPath, directories first; tapping a directory or the back label changes currentPath and
 * refills the files list behind the adapter. Pressing OK runs DownloadFileTask, which reads
 * currentPath at that moment, buffers the whole response and writes it under the given file name
 * in that folder, showing a progress dialog meanwhile and a toast afterwards. When currentPath is
 * null the app's private "media" directory is used and the download starts at once with no folder
 * list.
 */
package couk.basedating.datingpro.modules.users;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.AsyncTask;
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

import couk.basedating.application.Base;
import couk.basedating.application.models.Notifications;

import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectFolderDialog extends AlertDialog.Builder {
    private Context mContext;

    /**
     * Starts at the external storage root; the tap handlers and the download task all read and
     * change this one field.
     */
    private String currentPath = Environment.getExternalStorageDirectory().getPath();

    /**
     * The list given to the adapter; RebuildFiles clears and refills it in place.
     */
    private List<File> files = new ArrayList<File>();

    /**
     * Set only when the folder list is shown, so it stays null on the direct-download path and
     * onPostExecute checks it.
     */
    private AlertDialog dialog;
    private ProgressDialog progressDialog;

    public SelectFolderDialog(final Context context, final String url, final String upload_filename) {
        super(context);
        mContext = context;
        progressDialog = new ProgressDialog(mContext);

        // The field initializer has already run here, so this tests the external storage path.
        if (currentPath == null) {
            currentPath = new ContextWrapper(context).getDir("media", Context.MODE_PRIVATE).getPath();
            DownloadFileTask downloadFileTask = new DownloadFileTask(url, upload_filename);
            downloadFileTask.execute("");
            return;
        }
        setTitle("Select folder");

        files.addAll(getFiles(currentPath));
        final ListView listView = createListView(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tvBack = new TextView(context);
        tvBack.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        int padding = 30;
        tvBack.setPadding(padding, padding, padding, 20);
        tvBack.setText("...back");

        layout.addView(tvBack);
        layout.addView(listView);

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At the filesystem root getParentFile returns null, so the label then does
                // nothing.
                File f = new File(currentPath);
                File parentFile = f.getParentFile();
                if (parentFile != null) {
                    currentPath = parentFile.getPath();

                    RebuildFiles((FileAdapter) listView.getAdapter());
                }

            }
        });

        listView.setAdapter(new FileAdapter(context, files));

        setView(layout)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    DownloadFileTask downloadFileTask = new DownloadFileTask(url, upload_filename);
                    downloadFileTask.execute("");
                }
            });
        dialog = show();

    }

    /**
     * Reloads the listing of currentPath into the files list and tells the adapter to redraw;
     * callers set currentPath first.
     */
    private void RebuildFiles(ArrayAdapter<File> adapter) {
        files.clear();

        files.addAll(getFiles(currentPath));

        adapter.notifyDataSetChanged();
    }

    private ListView createListView(final Context context) {
        ListView listView = new ListView(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                FileAdapter adapter = (FileAdapter) adapterView.getAdapter();
                File file = adapter.getItem(position);
                // Only directories are entered; tapping a plain file changes nothing.
                if (file.isDirectory()) {
                    currentPath = file.getPath();
                    RebuildFiles(adapter);
                } else if (file.isFile()) {
                }
            }
        });

        return listView;
    }

    /**
     * Lists a directory with directories before files and each group ordered by path string. For
     * example "c" (directory), "a.txt" (file) and "b" (directory) come out as b, c, a.txt; entries
     * that are neither file nor directory fall through to the path comparison.
     */
    private List<File> getFiles(String directoryName) {
        File directory = new File(directoryName);

        // get all the files from a directory; unreadable directories yield no entries
        File[] fileArray = directory.listFiles();
        if (fileArray == null) {
            return new ArrayList<File>();
        }

        // Arrays.asList gives a fixed-size view that sorts in place; callers copy it with addAll
        // rather than adding to it.
        List<File> fList = Arrays.asList(fileArray);

        Collections.sort(fList, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                if (file1.isDirectory() && file2.isFile())
                    return -1;
                else if (file1.isFile() && file2.isDirectory())
                    return 1;
                else
                    return file1.getPath().compareTo(file2.getPath());

            }
        });

        return fList;
    }


    public void showProgress(Boolean show) {
        if (show) {
            progressDialog.setMessage("Downloading");
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    private class DownloadFileTask extends AsyncTask<String, Void, String> {
        String upload_filename;
        String fileUrl;

        public DownloadFileTask(String url, String filename) {
            upload_filename = filename;
            fileUrl = url;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        protected String doInBackground(String... strings) {
            String message;
            try {
                // The folder is read when the task runs, so it is the one shown when OK was
                // pressed, and it is created if absent.
                File path = new File(SelectFolderDialog.this.currentPath);

                if (!path.exists()) {
                    path.mkdirs();
                }

                URL u = new URL(fileUrl);
                // The target name is checked before any network traffic, so a rejected name fails
                // without downloading.
                File file = resolveInFolder(path, upload_filename);
                URLConnection uc = u.openConnection();
                // The whole response is buffered in memory, starting at 20000 bytes and growing,
                // before the output file is opened, so a failed read never creates or overwrites
                // the target.
                ByteArrayBuffer baf = new ByteArrayBuffer(20000);
                try {
                    InputStream raw = uc.getInputStream();

                    BufferedInputStream in = new BufferedInputStream(raw);
                    try {
                        int current;

                        while ((current = in.read()) != -1) {
                            baf.append((byte) current);
                        }
                    } finally {
                        in.close();
                    }
                } finally {
                    if (uc instanceof HttpURLConnection) {
                        ((HttpURLConnection) uc).disconnect();
                    }
                }

                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(baf.toByteArray());
                    fos.flush();
                } finally {
                    fos.close();
                }

                message = "File has been successfully saved to " + SelectFolderDialog.this.currentPath;
            } catch (IOException e) {
                // Any I/O failure, including a rejected file name, ends with this generic message,
                // and the exception goes to Base.reportCrash.
                message = "Unknown error";
                Base.reportCrash(e);
            }

            return message;
        }

        /**
         * Resolves name inside folder and throws if its canonical path leaves the folder. The
         * appended separator keeps siblings out: with folder /sdcard/Download, "../Download2/x"
         * resolves to /sdcard/Download2/x, which starts with "/sdcard/Download" but not
         * "/sdcard/Download/", so it is rejected, as is "../x".
         */
        private File resolveInFolder(File folder, String name) throws IOException {
            File file = new File(folder, name);
            String folderPath = folder.getCanonicalPath();
            if (!folderPath.endsWith(File.separator)) {
                folderPath = folderPath + File.separator;
            }
            if (!file.getCanonicalPath().startsWith(folderPath)) {
                throw new IOException("Invalid file name: " + name);
            }
            return file;
        }

        /**
         * Runs on the main thread after the download; closes the folder dialog if one was shown,
         * hides the progress dialog and toasts the message.
         */
        protected void onPostExecute(String message) {
            Log.d("postexecute", "message = " + message);
            if (dialog != null) {
                dialog.dismiss();
            }
            SelectFolderDialog.this.showProgress(false);
            Notifications.getInstance().toast(message);
        }

    }
}
