/*
 * Holds one user-chosen bitmap plus remote images keyed by size name, fetching each remote image
 * lazily and telling observers when one arrives. set records a URL per size and prefetches "big".
 * get returns a cached bitmap, or starts a DownloadImageTask and returns null. The task's result
 * comes back through setUpload(type, bitmap), which caches it and notifies observers so they can
 * call get again.
 */
package couk.basedating.application.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import couk.basedating.application.Base;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Observable;

public class Upload extends Observable {
    private Bitmap image;
    /**
     * URL for each size; reset and clearCache keep it, so cleared images can be fetched again.
     */
    private HashMap<String, String> urls = new HashMap<>();
    private HashMap<String, Bitmap> images = new HashMap<>();

    public Bitmap get(String size) {
        if (this.images.containsKey(size)) {
            return this.images.get(size);
        } else if (this.urls.containsKey(size)) {
            DownloadImageTask downloadImageTask = new DownloadImageTask(this, size);
            downloadImageTask.execute(this.urls.get(size));
            // Null here means the image is pending; the bitmap arrives later through an observer
            // notification.
            return null;
        }

        return null;
    }

    public Upload reset() {
        // Unlike clearCache, swaps in a new map and notifies observers.
        this.images = new HashMap<>();
        setChanged();
        notifyObservers();
        return this;
    }

    public String getImagePath(String size) {
        if (urls.containsKey(size)) {
            return urls.get(size);
        }
        return null;
    }

    public Bitmap getImage() {
        return this.image;
    }

    /**
     * Clears the URLs too and sends no notification.
     */
    public void clearImages() {
        this.image = null;
        this.urls.clear();
        this.images.clear();
    }

    public Upload set(String size, String url) {
        this.urls.put(size, url);
        if (size.equals("big")) {
            this.get(size);
        }
        return this;
    }

    public Upload setUpload(Bitmap image) {
        this.image = image;
        setChanged();
        notifyObservers();
        return this;
    }

    public Upload setUpload(String type, Bitmap image) {
        // A failed download stores null here, after which get returns null for this size from the
        // map without fetching again.
        this.images.put(type, image);

        setChanged();
        notifyObservers();
        return this;
    }

    public Upload clearCache() {
        this.images.clear();
        return this;
    }

    @Override
    protected void finalize() throws Throwable {
        this.image = null;
        this.urls.clear();
        this.images.clear();
        super.finalize();

    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private Upload upload;
        private String thumb;

        public DownloadImageTask(Upload upload, String thumb) {
            this.thumb = thumb;
            this.upload = upload;
        }

        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap bm = null;
            URLConnection connection = null;
            InputStream in = null;
            try {
                URL url = new URL(urlDisplay);
                connection = url.openConnection();
                in = connection.getInputStream();
                bm = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Base.reportCrash(e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
            return bm;
        }

        /**
         * Runs on the main thread once the fetch ends, so observer callbacks triggered by
         * setUpload happen there.
         */
        protected void onPostExecute(Bitmap result) {
            this.upload.setUpload(this.thumb, result);
        }
    }

}
