/*
 * Shows a list of file uploads as cards followed by one footer row, and lets the user act on each
 * file according to its extension. Audio (mp3, wav) plays through a MediaPlayer lent by the
 * fragment, video opens in another app, images get a preview, the logo opens the sender's profile,
 * and any file can be downloaded into the public Downloads folder. The fragment fills the list
 * through updateData, which appends items and stores the total that decides whether the footer's
 * more button shows; that button calls back into UploadsFragment.nextPage. Only one audio row
 * plays at a time: the last-played buttons and item are remembered so that starting another row
 * resets the previous one. Downloads run on an AsyncTask that shows and hides a shared progress
 * dialog and toasts the outcome.
 */
package couk.basedating.datingpro.modules.users;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Notifications;
import couk.basedating.datingpro.R;

import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class UploadsAdapter extends RecyclerView.Adapter<UploadsAdapter.ViewHolder> implements Observer{
    private Fragment mFragment;
    private ArrayList<FileUpload> mFileUploads = new ArrayList<>();
    /**
     * View types returned by getItemViewType: every position below the list size is a card, and
     * the position equal to the size is the footer.
     */
    private final int TYPE_CARD = 0, TYPE_FOOTER = 1;
    /**
     * This field, lastStopButton and lastPlaying hold the row that last started audio, so the next
     * play can flip that row back to its play button; they are null until the first play.
     */
    private ImageView lastPlayButton;
    private MediaPlayer mediaPlayer;
    private FileUpload lastPlaying;
    private ImageView lastStopButton;
    private ProgressDialog progressDialog;
    /**
     * Total from the last updateData call. The footer's more button shows only while it exceeds
     * the number of items held: count 25 with 10 items shows it, and count 10 with 10 items hides
     * it.
     */
    private int count = 0;
    /**
     * Lower-case extensions that get the play-video button; they are matched against
     * getFileExtension output, which is already lower-cased.
     */
    private String[] _videoExtensions = {"mpeg", "mpg", "mov", "avi", "wmv", "flv", "mkv"};
    private List<String> videoExtensions = Arrays.asList(_videoExtensions);
    private LanguagePages languagePages = LanguagePages.getInstance();

    public UploadsAdapter(Fragment fragment, MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        mFragment = fragment;
        // The dialog is built from the fragment's context here, so the fragment must already be
        // attached when the adapter is created.
        progressDialog = new ProgressDialog(mFragment.getContext());
        // Starts with no items and a count of zero, so the footer is the only row and its button
        // stays hidden.
        updateData(new FileUpload[0], 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return new MoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.uploads_more, parent, false));
        }
        // Devices on API 21 or later get uploads_card and older ones get uploads_card_kitkat; both
        // layouts must contain every id that CardViewHolder looks up.
        return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(Build.VERSION.SDK_INT >= 21 ? R.layout.uploads_card : R.layout.uploads_card_kitkat, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isFooter(position)) {
            MoreViewHolder mHolder = (MoreViewHolder) holder;
            if (count > mFileUploads.size()) {
                mHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                mHolder.mButton.setVisibility(View.GONE);
            }
            // Each bind sets the footer to full width and content height.
            mHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            final CardViewHolder mHolder = (CardViewHolder) holder;
            final FileUpload fileUpload = mFileUploads.get(position);
            mHolder.mUserName.setText(fileUpload.userName);
            mHolder.mFileName.setText(fileUpload.fileName);
            String date = BaseActivity.formatDateAndTime(fileUpload.dateCreated);
            mHolder.mDateCreated.setText(date);
            Picasso.with(mFragment.getContext())
                    .load(fileUpload.userLogoUrl)
                    .placeholder(R.drawable.user_logo_dummy)
                    .error(R.drawable.user_logo_dummy)
                    .resize(70, 70)
                    .into(mHolder.mUserLogo);
            mHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // The id is parsed with Integer.parseInt, so it must hold a decimal number;
                    // the profile screen receives it under the key id.
                    bundle.putInt("id", Integer.parseInt(fileUpload.id));
                    Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
                }
            });
            // The extension decides which controls appear. mp3/wav show play or stop according to
            // the item's isPlaying flag, jpg/jpeg/png/bmp show a 70x70 preview, and
            // videoExtensions show the video button; for example, clip.MOV yields mov and gets
            // only the video button.
            String fileExtension = getFileExtension(fileUpload.fileName).toLowerCase();
            if (fileExtension.equals("mp3") || fileExtension.equals("wav")) {
                if (fileUpload.isPlaying) {
                    mHolder.mStopBtn.setVisibility(View.VISIBLE);
                    mHolder.mPlayBtn.setVisibility(View.GONE);
                } else {
                    mHolder.mPlayBtn.setVisibility(View.VISIBLE);
                    mHolder.mStopBtn.setVisibility(View.GONE);
                }
            } else {
                mHolder.mPlayBtn.setVisibility(View.GONE);
                mHolder.mStopBtn.setVisibility(View.GONE);
            }

            if (fileExtension.equals("jpg") || fileExtension.equals("jpeg") || fileExtension.equals("png") || fileExtension.equals("bmp")) {
                mHolder.mImagePreview.setVisibility(View.VISIBLE);
                Picasso.with(mFragment.getContext())
                        .load(fileUpload.uploadUrl)
                        .placeholder(R.drawable.user_logo_dummy_old)
                        .error(R.drawable.user_logo_dummy_old)
                        .resize(70, 70)
                        .into(mHolder.mImagePreview);
            } else {
                mHolder.mImagePreview.setVisibility(View.GONE);
            }

            if (videoExtensions.contains(fileExtension)) {
                mHolder.mPlayVideoBtn.setVisibility(View.VISIBLE);
            } else {
                mHolder.mPlayVideoBtn.setVisibility(View.GONE);
            }
            // Listeners are set on every bind, even for hidden buttons, and each one captures this
            // bind's fileUpload and holder.
            mHolder.mPlayVideoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse(fileUpload.uploadUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri,"video/*");
                    mFragment.startActivity(intent);
                }
            });
            mHolder.mImagePreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PreviewDialog(mFragment.getContext(), fileUpload.uploadUrl).show();
                }
            });
            mHolder.mPlayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returns the previous audio row to its idle state. Any exception here, such
                    // as when no row has played yet and these fields are still null, is passed to
                    // Base.reportCrash and playback continues.
                    try {
                        lastPlayButton.setVisibility(View.VISIBLE);
                        lastStopButton.setVisibility(View.GONE);
                        lastPlaying.isPlaying = false;
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }

                    // The shared player is stopped if it is playing and then reset to idle, which
                    // setDataSource needs before it takes a new source.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    try {
                        mediaPlayer.setDataSource(fileUpload.uploadUrl);
                    } catch (IOException e) {
                        Base.reportCrash(e);
                    }
                    // Playback starts only when asynchronous preparation finishes, so the click
                    // does not wait while the stream loads.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                        }
                    });
                    mediaPlayer.prepareAsync();
                    // The row is marked as playing and remembered at once, before preparation
                    // ends, so the next play on any row can reset it.
                    fileUpload.isPlaying = true;
                    mHolder.mPlayBtn.setVisibility(View.GONE);
                    mHolder.mStopBtn.setVisibility(View.VISIBLE);
                    lastPlayButton = mHolder.mPlayBtn;
                    lastStopButton = mHolder.mStopBtn;
                    lastPlaying = fileUpload;
                }
            });
            mHolder.mStopBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stop resets the shared player and this row only; the remembered last-played
                    // fields keep pointing at this row.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    fileUpload.isPlaying = false;
                    mHolder.mPlayBtn.setVisibility(View.VISIBLE);
                    mHolder.mStopBtn.setVisibility(View.GONE);
                }
            });
            mHolder.mDownloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // From Android M on, storage access is a runtime grant. If it is missing, a
                    // Runnable that starts the same download is handed to the host's
                    // getPermissions and the click returns; the cast requires the fragment's
                    // context to be a BaseActivity.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(mFragment.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ArrayList<String> permissions = new ArrayList<>();
                            if (ContextCompat.checkSelfPermission(mFragment.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                            }
                            ((BaseActivity) mFragment.getContext()).getPermissions(permissions, new Runnable() {
                                @Override
                                public void run() {
                                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                    new DownloadFile(fileUpload.uploadUrl, fileUpload.fileName, path).execute("");
                                }
                            });
                            return;
                        }
                    }

                    // With the permission held, or below M, the file is written to the public
                    // Downloads folder under its own name.
                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    new DownloadFile(fileUpload.uploadUrl, fileUpload.fileName, path).execute("");
                }
            });
            // Only the last card has no separator; with 3 items, position 2 has none.
            if (position == mFileUploads.size() - 1) {
                mHolder.mSeparator.setVisibility(View.GONE);
            } else {
                mHolder.mSeparator.setVisibility(View.VISIBLE);
            }
            mHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public int getItemCount() {
        // One extra position is reserved for the footer, so an empty list still reports 1 item.
        return mFileUploads.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == mFileUploads.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_CARD;
    }

    /**
     * Appends rather than replaces, so successive pages accumulate and clearData is the only way
     * to drop items; count overwrites the previous total on each call.
     */
    public void updateData(FileUpload[] fileUploads, int count) {
        this.count = count;
        for (FileUpload fileUpload : fileUploads) {
            mFileUploads.add(fileUpload);
        }
        notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object o) {
        notifyDataSetChanged();
    }

    /**
     * The fragment's span lookup uses this to give the footer the full row width.
     */
    public boolean isFooter(int position) {
        return position == mFileUploads.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Non-static so the more button can reach mFragment; the click casts it to UploadsFragment, so
     * any other fragment type throws ClassCastException there.
     */
    public class MoreViewHolder extends ViewHolder {
        private Button mButton;
        private LinearLayout mLayout;

        MoreViewHolder(View v) {
            super(v);
            mButton = (Button) v.findViewById(R.id.btMore);
            // Hidden until onBindViewHolder sets its visibility from count.
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((UploadsFragment)mFragment).nextPage();
                }
            });
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    public static class CardViewHolder extends ViewHolder {
        private ImageView mUserLogo;
        private TextView mFileName;
        private TextView mDateCreated;
        private TextView mUserName;
        private TextView mSeparator;
        private LinearLayout mCard;
        private ImageView mDownloadBtn;
        private ImageView mPlayBtn;
        private ImageView mStopBtn;
        private ImageView mPlayVideoBtn;
        private ImageView mImagePreview;
        private LinearLayout mLayout;

        CardViewHolder(View v) {
            super(v);
            mCard = (LinearLayout) v.findViewById(R.id.card);
            mUserLogo = (ImageView) v.findViewById(R.id.userlogo);
            mDateCreated = (TextView) v.findViewById(R.id.tvDate);
            mFileName = (TextView) v.findViewById(R.id.tvFileName);
            mSeparator = (TextView) v.findViewById(R.id.separator);
            mUserName = (TextView) v.findViewById(R.id.tvUserName);
            mDownloadBtn = (ImageView) v.findViewById(R.id.downloadBtn);
            mPlayBtn = (ImageView) v.findViewById(R.id.playBtn);
            mPlayVideoBtn = (ImageView) v.findViewById(R.id.playVideoBtn);
            mStopBtn = (ImageView) v.findViewById(R.id.stopBtn);
            mImagePreview = (ImageView) v.findViewById(R.id.imagePreview);
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }

        @Override
        protected void finalize() throws Throwable {
            mUserLogo.setImageDrawable(null);
            super.finalize();
        }
    }

    public void clearData() {
        // Empties the list without calling notifyDataSetChanged.
        mFileUploads.clear();
    }

    /**
     * Runs one download. onPreExecute shows the dialog on the UI thread, doInBackground fetches
     * and writes the file off that thread, and onPostExecute hides the dialog and toasts the
     * returned message.
     */
    private class DownloadFile extends AsyncTask<String, Void, String> {
        String fileUrl;
        File path;
        String fileName;
        public DownloadFile(String fileUrl, String fileName, File path) {
            this.fileName = fileName;
            this.fileUrl = fileUrl;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // create folder
                if (!path.exists()) {
                    path.mkdirs();
                }
                //create url and connect
                URL url = new URL(fileUrl);
                File file = new File(path, fileName);
                // Rejects a name whose canonical path falls outside the target folder, such as
                // ../x.txt; the IOException is caught below, so the user sees Unknown error.
                if (!file.getCanonicalPath().startsWith(path.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                URLConnection ucon = url.openConnection();
                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                // The whole body is read byte by byte into a growable buffer that starts at 20000
                // bytes, so the entire file is held in memory before anything is written.
                ByteArrayBuffer baf = new ByteArrayBuffer(20000);
                try {
                    int current = 0;
                    while ((current = bis.read()) != -1) {
                        baf.append((byte) current);
                    }
                } finally {
                    bis.close();
                }

                // Output the file
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(baf.toByteArray());
                    fos.flush();
                } finally {
                    fos.close();
                }
                // The success message is the localized text_file_sent string, falling back to the
                // app resource, followed by the folder path.
                return languagePages.get("text_file_sent", mFragment.getString(R.string.text_file_sent)) + " " + path;
            } catch (IOException e) {
                Base.reportCrash(e);
                return "Unknown error";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            Log.d("postexecute", "message = " + s);
            showProgress(false);
            Notifications.getInstance().toast(s);
        }
    }

    /**
     * Takes the text after the last dot and lower-cases it. No dot, or a dot only at index 0,
     * gives an empty string: song.MP3 gives mp3, a.tar.gz gives gz, and .hidden gives empty.
     */
    public static String getFileExtension(String fileName) {
        String extension;
        int i = fileName.lastIndexOf(".");
        if ((i == -1) || (i == 0)) {
            extension = "";
        } else {
            extension = fileName.substring(i + 1);
        }
        return extension.toLowerCase();
    }

    /**
     * Asks Android's MimeTypeMap for the type of the URL's extension and logs the result; it
     * returns null when no extension is found or the extension is unknown.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        Log.d("Uploads", "Mime Type = " + type);
        return type;
    }

    /**
     * Shows the shared dialog with the localized text_downloading message, or dismisses it.
     * Overlapping downloads share this one dialog, so the first download to finish dismisses it.
     */
    public void showProgress(Boolean active) {
        if (active) {
            String message = languagePages.get("text_downloading", mFragment.getString(R.string.text_downloading));
            progressDialog.setMessage(message);
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }
}
