/*
 * Holds one gift's data, filled field by field by its callers, and offers three methods that
 * download an image from one of its URL fields into an ImageView off the main thread. Each
 * download also keeps the decoded bitmap on the Gift, in userLogoBitmap or giftBitmap depending on
 * the label passed to the task. The image is then shown scaled to a square: 70 pixels for a user
 * logo and 100dp for a gift.
 */
package couk.basedating.datingpro.modules.virtual_gifts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import couk.basedating.application.Base;

import java.io.InputStream;
import java.net.URL;

public class Gift{

    public String           id          = null;
    public String           userName    = "";
    public String           status      = null;
    public String           userId      = null;
    public String           imageUrl    = null;
    public String           price       = null;
    public String           currency    = null;

    public Bitmap           image       = null;
    public String           userLogoUrl = null;
    public String           userGiftUrl = null;
    public Bitmap           userLogoBitmap = null;
    public Bitmap           giftBitmap = null;
    public String           comment = "";
    public String           dateCreated = "";
    public String           message = null;

    public void setImage (ImageView imageView) {

        new DownloadImageTask(imageView, "gift")
                .execute(imageUrl);
    }

    public void setUserLogo (ImageView imageView) {
        new DownloadImageTask(imageView, "user_logo")
                .execute(userLogoUrl);
    }

    public void setUserGift (ImageView imageView) {
        new DownloadImageTask(imageView, "gift")
                .execute(userGiftUrl);
    }

    /**
     * Downloads and decodes on a background thread in doInBackground, then stores and displays the
     * result in onPostExecute on the main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        ImageView bmImage;
        String imageVar;

        public DownloadImageTask(ImageView bmImage, String imageVar) {
            this.bmImage = bmImage;
            this.imageVar = imageVar;
        }

        @Override
        protected Bitmap doInBackground (String... urls) {

            // Only the first URL is used. A null or malformed URL makes the URL constructor throw,
            // and the exception is caught below, so the task returns null.
            String urldisplay = urls[0];

            Log.d("Virtual gifts", "url = " + urldisplay);

            Bitmap imageBitmap = null;

            // The stream is closed automatically. Any failure is reported and leaves the result
            // null, and decodeStream itself returns null for data it cannot decode.
            try (InputStream inputStream = new URL(urldisplay).openStream()) {
                imageBitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                Base.reportCrash(e);
            }

            return imageBitmap;
        }

        @Override
        protected void onPostExecute (Bitmap imageBitmap) {

            // Plain pixels for user logos; only the gift branch converts dp to pixels.
            int buttonSize = 70;

            // Any label other than "user_logo" is treated as a gift.
            if(imageVar.equals("user_logo")) {
                userLogoBitmap = imageBitmap;
            } else {
                giftBitmap = imageBitmap;
                buttonSize = Base.dipToPixels(Base.getInstance().getBaseContext(), 100);
            }

            // download failed, nothing to show
            if (imageBitmap == null) {
                return;
            }

            // Scales to an exact square, so an image that is not square is stretched.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, buttonSize, buttonSize, true);

            bmImage.setImageBitmap(scaledBitmap);
        }
    }
}
