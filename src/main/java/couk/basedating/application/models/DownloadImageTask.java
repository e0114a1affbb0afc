/*
 * Loads a bitmap from a URL off the main thread and shows it in the given ImageView.
 */
package couk.basedating.application.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import couk.basedating.application.Base;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Bitmap, Bitmap> {
    ImageView bmImage;

    public DownloadImageTask(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    /**
     * Only the first URL is used; any network or decode error is reported and yields null.
     */
    protected Bitmap doInBackground(String... urls) {
        String urlDisplay = urls[0];

        Bitmap image = null;
        
        try (InputStream in = new URL(urlDisplay).openStream()) {
            image = BitmapFactory.decodeStream(in);

        } catch (Exception error) {
            Base.reportCrash(error);
        }

        return image;
    }

    /**
     * Runs on the main thread; a null bitmap leaves the view's current image in place.
     */
    protected void onPostExecute(Bitmap result) {
        if (result == null || bmImage == null) return;

        bmImage.setImageBitmap(result);
    }
}
