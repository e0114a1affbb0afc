/*
 * Holds the display fields of one upload record and loads its images from URLs in the background.
 * Each public method starts a DownloadImageTask with a type tag. That tag decides how the
 * downloaded bitmap is scaled: the logo and the preview become 70x70 and are also kept in fields,
 * while the image-view case is scaled to a given width with its aspect ratio kept.
 */
package couk.basedating.datingpro.modules.users;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import couk.basedating.application.Base;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileUpload {
    public String id = null;
    public String userName = "";
    public String fileName = null;
    public String userLogoUrl = null;
    public String uploadUrl = null;
    public String dateCreated = "";
    public Bitmap userLogoBitmap = null;
    public Bitmap imagePreviewBitmap = null;
    public Boolean isPlaying = false;
    public int width = 0;

    public void setUserLogo(ImageView imageView){
        new DownloadImageTask(imageView, "user_logo")
                .execute(userLogoUrl);
    }
    public void setImagePreview(ImageView imageView){
        new DownloadImageTask(imageView, "image_preview")
                .execute(uploadUrl);
    }
    /**
     * The width is stored before the task starts, because onPostExecute reads it later to scale
     * the image.
     */
    public void setImageView(ImageView imageView, String uploadUrl, int maxWidth){
        this.uploadUrl = uploadUrl;
        this.width = maxWidth;
        new DownloadImageTask(imageView, "image_view")
                .execute(uploadUrl);
    }
    /**
     * The tag passed in selects the scaling branch in onPostExecute, where any tag other than
     * user_logo and image_view is handled as a preview.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String imageType = "";
        public DownloadImageTask(ImageView bmImage, String imageType) {
            this.bmImage = bmImage;
            this.imageType = imageType;
        }
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            InputStream in = null;
            try {
                in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // Exceptions are reported rather than rethrown, so the task returns null.
                Base.reportCrash(e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return mIcon11;
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            // A failed download leaves the ImageView and the bitmap fields unchanged.
            if (result == null) {
                return;
            }
            if (imageType.equals("user_logo")) {
                Bitmap resized = Bitmap.createScaledBitmap(result, 70, 70, true);
                userLogoBitmap = resized;
                bmImage.setImageBitmap(userLogoBitmap);
            }else if (imageType.equals("image_view")) {
                // Example: with width 300 and a 600x400 download, scale is 0.5 and newHeight is
                // 200, so the view gets a 300x200 bitmap.
                float scale = ((float)width)/result.getWidth();
                int newHeight = Math.round(scale * result.getHeight());
                bmImage.setImageBitmap(Bitmap.createScaledBitmap(result, width, newHeight, true));
            }
            else{
                Bitmap resized = Bitmap.createScaledBitmap(result, 70, 70, true);
                imagePreviewBitmap = resized;
                bmImage.setImageBitmap(imagePreviewBitmap);
            }
        }
    }
}
