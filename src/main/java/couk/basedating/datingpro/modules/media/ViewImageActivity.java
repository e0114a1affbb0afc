/*
 * Shows one media item full screen, using the media_type and image_url extras to choose the
 * display. Embedded markup is loaded into a WebView, images are downloaded on a background task
 * into a zoomable view, and videos play in a VideoView with a controller. Audio plays through a
 * MediaPlayer with play and pause buttons and a buffering bar. When opened from a gallery, back
 * navigation returns through History with the ids the gallery screen needs to rebuild itself.
 */
package couk.basedating.datingpro.modules.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.History;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.widgets.TouchImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ViewImageActivity extends BaseActivity {

    /**
     * Created only for audio, and set back to null on destroy so the play and pause handlers do
     * nothing afterwards.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Milliseconds at which playback resumes; set on pause and reset to 0 on completion.
     */
    private int playbackPosition = 0;

    private String mediaType;
    private String imageUrl;
    private String mediaName;
    private int userId;
    private int mediaId;
    private String userName;
    private Boolean isGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaType = getIntent().getStringExtra("media_type");
        imageUrl = getIntent().getStringExtra("image_url");
        mediaName = getIntent().getStringExtra("media_name");
        isGallery = getIntent().getBooleanExtra("is_gallery", false);
        if(isGallery) {
            userName = getIntent().getStringExtra("user_name");
            userId = getIntent().getIntExtra("user_id", 0);
            mediaId = getIntent().getIntExtra("media_id", 0);
            // A gallery launch missing any of these returns before any view is configured, so
            // nothing is shown.
            if(mediaId == 0 || userId == 0 || userName == null) return;
        }
        final LinearLayout lvImage = (LinearLayout) findViewById(R.id.lvImage);
        final LinearLayout lvVideo = (LinearLayout) findViewById(R.id.lvVideo);
        final RelativeLayout lvAudio = (RelativeLayout) findViewById(R.id.lvAudio);
        final LinearLayout lvEmbed = (LinearLayout) findViewById(R.id.lvEmbed);

        // All four containers start hidden, and the switch below reveals only the one for the
        // media type.
        lvImage.setVisibility(View.GONE);
        lvVideo.setVisibility(View.GONE);
        lvEmbed.setVisibility(View.GONE);
        lvAudio.setVisibility(View.GONE);

        final TouchImageView imageView = (TouchImageView) findViewById(R.id.touchImageView);
        final VideoView videoView = (VideoView) findViewById(R.id.videoView);
        final WebView wvEmbed = (WebView) findViewById(R.id.wvEmbed);
        final ProgressBar pbAudio = (ProgressBar) findViewById(R.id.pbAudio);
        final Button btPlay = (Button) findViewById(R.id.btPlay);
        final Button btPause = (Button) findViewById(R.id.btPause);

        btPlay.setVisibility(View.GONE);
        btPause.setVisibility(View.GONE);
        btPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Resumes from the position saved on pause, then swaps the visible button.
                if(mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(playbackPosition);
                    mediaPlayer.start();
                    btPlay.setVisibility(View.GONE);
                    btPause.setVisibility(View.VISIBLE);
                }
            }
        });

        btPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mediaPlayer != null && (mediaPlayer.isPlaying())) {
                    playbackPosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.pause();
                    btPlay.setVisibility(View.VISIBLE);
                    btPause.setVisibility(View.GONE);
                }
            }
        });

        // Without a type or URL the buttons stay wired but no media is loaded and no progress
        // indicator is shown.
        if (mediaType == null || imageUrl == null) return;

        // Each branch hides the indicator again when it is done; the image branch does this only
        // after the download finishes.
        showProgress(true);

        switch (mediaType) {
            case "gallery_embed":
                lvEmbed.setVisibility(View.VISIBLE);
                WebSettings webSettings = wvEmbed.getSettings();
                webSettings.setJavaScriptEnabled(true);
                // Navigation inside the embed is loaded in the same WebView, and returning true
                // stops it from being handed elsewhere.
                wvEmbed.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        wvEmbed.setWebChromeClient(new WebChromeClient());
                        wvEmbed.loadUrl(url);
                        return true;
                    }
                });
                wvEmbed.getSettings().setAppCacheEnabled(true);
                String data = "<style>div{width:100%;height:100%;}iframe{width:100%;height:100%;border:none;}</style>"+imageUrl.replace("src=\"//", "src=\"http://");
                wvEmbed.loadData(data, "text/html", "UTF-8");
                showProgress(false);
                break;
            case "gallery_image":
                lvImage.setVisibility(View.VISIBLE);
                new DownloadImageTaskForView(imageView).execute(imageUrl);
                break;
            case "gallery_video":
                lvVideo.setVisibility(View.VISIBLE);
                MediaController mediaController = new MediaController(this);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);
                // The VideoView streams from the URL itself, so the progress indicator is hidden
                // right after playback starts.
                Uri video = Uri.parse(imageUrl);
                videoView.setVideoURI(video);
                videoView.requestFocus();
                videoView.start();
                showProgress(false);
                break;
            case "gallery_audio":
                lvAudio.setVisibility(View.VISIBLE);
                mediaPlayer = new MediaPlayer();
                // Buffering percentage from 0 to 100 drives the audio progress bar.
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        pbAudio.setProgress(percent);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Rewinds the saved position so the next play starts from the beginning.
                        playbackPosition = 0;
                        btPlay.setVisibility(View.VISIBLE);
                        btPause.setVisibility(View.GONE);
                    }
                });
                final LanguagePages l = LanguagePages.getInstance();
                btPlay.setText(l.get("btn_media_play", getString(R.string.btn_play)));
                btPause.setText(l.get("btn_media_pause", getString(R.string.btn_pause)));
                if(mediaName != null && mediaName.length() > 0) {
                    TextView twName = (TextView) findViewById(R.id.txName);
                    twName.setText(mediaName);
                }
                // Playback begins and the pause button appears only once asynchronous preparation
                // completes.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        btPause.setVisibility(View.VISIBLE);
                    }
                });
                try {
                    mediaPlayer.setDataSource(imageUrl);
                    mediaPlayer.prepareAsync(); // might take long! (for buffering, etc)
                    pbAudio.setProgress(0);
                } catch (IOException e) {
                    // On a data source failure the bar is filled and the error logged; the buttons
                    // stay hidden.
                    pbAudio.setProgress(100);
                    Log.e("DATINGAPP", "prepare() failed");
                }
                showProgress(false);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A gallery launch goes back through History with the same ids the gallery reads in its
        // onCreate, rather than the default back handling.
        if(isGallery) {
            Bundle bundle = new Bundle();
            bundle.putInt("user_id", userId);
            bundle.putInt("media_id", mediaId);
            bundle.putString("user_name", userName);
            History.getInstance().back(bundle);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_view_photo;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown.
        return false;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    private class DownloadImageTaskForView extends AsyncTask<String, Bitmap, Bitmap> {
        TouchImageView bmImage;

        public DownloadImageTaskForView(TouchImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Opens the URL, decodes the stream into a bitmap and closes the stream in every case; any
         * exception is reported through Base.reportCrash and yields null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Base.reportCrash(e);
            }
            return bitmap;
        }

        /**
         * Runs on the UI thread, showing the bitmap only when decoding succeeded but always hiding
         * the progress indicator.
         */
        protected void onPostExecute(Bitmap result) {
            if(result != null && bmImage != null) {
                bmImage.setImageBitmap(result);
            }

            showProgress(false);
        }
    }
}
