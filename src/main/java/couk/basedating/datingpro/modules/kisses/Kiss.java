/*
 * Holds one kiss record as filled in from server data and loads its pictures on request. Each of
 * the three image setters starts a background task for one URL. The task decodes the bitmap off
 * the UI thread, then on the UI thread stores it in userLogoBitmap or kissBitmap and shows a
 * square scaled copy in the given view. The kiss file URL prefix is built once in the constructor
 * from the site_url string resource, so the Context passed there must be able to read resources.
 */
package couk.basedating.datingpro.modules.kisses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import couk.basedating.datingpro.R;
import couk.basedating.application.Base;

import java.io.InputStream;
import java.net.URL;

/**
 * Class that represent Kiss object. Create basic kiss (only name) and provides
 * additional information if kiss is from or to user
 */

public class Kiss {
    /**
     * Add all attributes we get from server including user logo and user kiss
     * image updates the image only if someone wants to display it
     */
    public int id = 0;
    public int userId = 0;
    public String nickName = "";
    public String fileName = null;
    public String userLogoUrl = null;
    public String userKissUrl = null;
    public String comment = "";
    public String dateCreated = "";
    public int viewed = 0;

    public Bitmap image = null;
    public Bitmap userLogoBitmap = null;
    public Bitmap kissBitmap = null;

    private Context context;

    private String kissesUrl = "";

    public Kiss(int id, String fileName, Context context) {
        this.id = id;
        this.fileName = fileName;

        this.context = context;
        // setImage appends fileName to this prefix, so a fileName of "a.png" is fetched from the
        // site URL followed by "/uploads/kisses-file/kisses-a.png".
        this.kissesUrl = context.getResources().getString(R.string.site_url) + "/uploads/kisses-file/kisses-";
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setImage(ImageView bmImage) {
        // The "kiss" tag sends the result to kissBitmap and scales it to 50dp.
        new DownloadImageTask(bmImage, "kiss").execute(kissesUrl + fileName);
    }

    public void setUserLogo(ImageView bmImage) {
        // Any exception while opening the URL is caught in doInBackground, so a missing logo URL
        // ends with a null bitmap and an unchanged view.
        new DownloadImageTask(bmImage, "user_logo").execute(this.userLogoUrl);
    }

    public void setUserKiss(ImageView bmImage) {
        new DownloadImageTask(bmImage, "kiss").execute(this.userKissUrl);
    }

    /**
     * imageVar chooses the field and size: "user_logo" selects the logo, and any other value is
     * treated as a kiss image.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String imageVar;

        public DownloadImageTask(ImageView bmImage, String imageVar) {
            this.bmImage = bmImage;
            this.imageVar = imageVar;
        }

        protected Bitmap doInBackground(String... urls) {

            String urldisplay = urls[0];
            Bitmap bitmapImage = null;
            // Try-with-resources closes the stream. A bad URL, a network error or a read failure
            // is reported through Base.reportCrash and leaves the result null.
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmapImage = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Base.reportCrash(e);
            }
            return bitmapImage;

        }

        @Override
        protected void onPostExecute(Bitmap b) {

            // The logo size is 70 raw pixels. The kiss size is 50dp converted to pixels, for
            // example 100 pixels at a density of 2.
            int newWidth = 70;
            // The field is assigned before the null check, so a failed download also clears any
            // bitmap stored earlier.
            if (imageVar.equals("user_logo")) {
                userLogoBitmap = b;
            } else {
                kissBitmap = b;
                newWidth = Base.dipToPixels(context, 50);
            }
            // download failed, nothing to show
            if (b == null) {
                return;
            }
            // Both sides get the same length, so images that are not square are stretched rather
            // than cropped.
            bmImage.setImageBitmap(Bitmap.createScaledBitmap(b, newWidth, newWidth, true));
        }

    }
}
