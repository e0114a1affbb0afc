/*
 * Screen for editing one gallery photo, chosen by the intent's id: it can rotate the photo, crop
 * it to a square, and delete it. onCreate asks the API for the photo's record, loads it into a
 * Media, then downloads the file in a background task into the crop view. That task records the
 * image size and reveals the action buttons. The rotate buttons ask the server first and turn the
 * local view only on success. Save maps the crop box back to unrotated image coordinates, posts a
 * recrop, and returns through History with user, media and name.
 */
package couk.basedating.datingpro.modules.media;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.theartofdev.edmodo.cropper.CropImageView;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.History;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Messages;
import couk.basedating.datingpro.modules.media.api.MediaApiClient;
import couk.basedating.datingpro.modules.media.handlers.MediaResponseHandler;
import couk.basedating.datingpro.modules.media.models.GalleryImage;
import couk.basedating.datingpro.modules.media.models.Media;
import couk.basedating.datingpro.modules.users.models.AuthUser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class EditImageGalleryActivity extends BaseActivity {
    int PIC_CROP = 10;
    /**
     * Endpoint paths for the API client; rotateMethod ends with a slash because the id and angle
     * are appended, e.g. id 42 gives "media/rotate/42/90".
     */
    private String getPhotoImageMethod="media/getPhoto";
    private String rotateMethod="media/rotate/";
    private String recropMethod="media/recrop";
    private CropImageView photoImageView;

    private Media media;

    /**
     * imageWidth and imageHeight stay 0 until the download finishes, and the 90, 180 and 270 cases
     * in the save handler subtract from them.
     */
    private int photoId,imageWidth=0,imageHeight=0;

    private LinearLayout fabContainer;

    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 0 when the intent carries no id.
        this.photoId = getIntent().getIntExtra("id",0);

        this.userName = getIntent().getStringExtra("user_name");
        // A missing name becomes an empty string, so the back arguments always carry a string.
        if (this.userName==null) this.userName="";

        photoImageView = (CropImageView) findViewById(R.id.photoImageView);
        // A fixed 1:1 ratio keeps every crop square, which is why the save handler sends the crop
        // width as both width and height.
        photoImageView.setAspectRatio(1, 1);
        photoImageView.setFixedAspectRatio(true);

        RequestParams rp = new RequestParams();

        rp.put("id",this.photoId);

        ApiClient.getInstance().post(getPhotoImageMethod,rp,new ApiResponseHandler(){
            @Override
            public void onSuccess(Map<String, Object> response) {

                // The instanceof check guards the cast. An errors value of another type falls
                // through to the data branch.
                if (response.containsKey("errors")&&(response.get("errors") instanceof ArrayList)) {
                    ArrayList<String> errors = (ArrayList<String>) response.get("errors");
                    for (String error : errors) {
                        showMessage(error);
                    }
                } else if (response.containsKey("data")) {
                    Map<String, Object> data = (Map<String, Object>) response.get("data");
                    media = new Media();
                    // A load failure is only printed, and processing goes on with whatever fields
                    // were set. If no file URL results, no download starts and the buttons stay
                    // hidden, because only the download task shows them.
                    try {
                        media.load(data);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    String imageUrl = media.getFileUrl();

                    if (imageUrl != null) {
                        showProgress(true);
                        new DownloadImageTaskForCrop(photoImageView).execute(imageUrl);
                    }

                }

            }

                @Override
                public void onFailure(Map<String, Object> errorResponse) {
                    // Failure is left entirely to the base handler, so progress is never shown
                    // here and there is nothing to hide.
                    super.onFailure(errorResponse);

                }
        });

        fabContainer = (LinearLayout) findViewById(R.id.fabContainer);

        ImageView rotateLeft = (ImageView) findViewById(R.id.fabRotateLeft);
        ImageView rotateRight = (ImageView) findViewById(R.id.fabRotateRight);
        ImageView saveImage = (ImageView) findViewById(R.id.fabSaveImage);

        rotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is hidden in both callbacks, so a failed request does not leave the
                // spinner on.
                showProgress(true);

                RequestParams rp = new RequestParams();

                // The server angle and the view angle have opposite signs: this button posts 90
                // and turns the view by -90, and the right button does the reverse.
                ApiClient.getInstance().post(rotateMethod+photoId+"/90", rp, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        // The view turns only after the server agrees, so the local rotation
                        // follows the server's. On failure the view is left as it was.
                        photoImageView.rotateImage(-90);
                        showProgress(false);
                    }

                    @Override
                    public void onFailure(Map<String, Object> errorResponse) {
                        showProgress(false);
                    }
                });

            }
        });

        rotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);

                RequestParams rp = new RequestParams();

                ApiClient.getInstance().post(rotateMethod+photoId+"/-90", rp, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        photoImageView.rotateImage(90);
                        showProgress(false);
                    }

                    @Override
                    public void onFailure(Map<String, Object> errorResponse) {
                        showProgress(false);
                    }
                });

            }
        });

        saveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);

                Log.d("orientation","degrees = "+photoImageView.getRotatedDegrees());

                int width, x1, y1;

                // The crop is square, so this one width also stands for the height.
                width = photoImageView.getCropRect().width();

                // Map the crop rectangle back to the coordinates of the unrotated image
                switch (photoImageView.getRotatedDegrees()) {
                    case 0:
                        x1 = photoImageView.getCropRect().left;
                        y1 = photoImageView.getCropRect().top;
                        break;
                    // Example: for a 400x300 image (imageWidth 400, imageHeight 300) with crop
                    // left 50 and bottom 220, x1 = 400 - 220 = 180 and y1 = 50.
                    case 90:
                        x1 = imageWidth - photoImageView.getCropRect().bottom;
                        y1 = photoImageView.getCropRect().left;
                        break;
                    // Example: for the 400x300 image with crop right 250 and bottom 220, x1 = 400
                    // - 250 = 150 and y1 = 300 - 220 = 80.
                    case 180:
                        x1 = imageWidth - photoImageView.getCropRect().right;
                        y1 = imageHeight - photoImageView.getCropRect().bottom;
                        break;
                    // Example: for the same 400x300 image with crop top 20 and right 250, x1 = 20
                    // and y1 = 300 - 250 = 50.
                    case 270:
                        x1 = photoImageView.getCropRect().top;
                        y1 = imageHeight - photoImageView.getCropRect().right;
                        break;
                    // Any other angle is treated like 0, with the crop box used as it is.
                    default:
                        x1 = photoImageView.getCropRect().left;
                        y1 = photoImageView.getCropRect().top;
                }

                RequestParams rp = new RequestParams();

                // Parameters use the data[...] form. Height repeats width because the crop is
                // square, and upload_id names the photo.
                rp.put("data[x1]", x1);
                rp.put("data[y1]", y1);
                rp.put("data[width]", width);
                rp.put("data[height]", width);
                rp.put("upload_id",photoId);

                Log.d("coordinates","x1 = "+x1);
                Log.d("coordinates","y1 = "+y1);
                Log.d("coordinates","width = "+width);
                Log.d("coordinates","height = "+width);
                Log.d("coordinates","image width = "+imageWidth);
                Log.d("coordinates","image height = "+imageHeight);

                ApiClient.getInstance().post(recropMethod,rp,new ApiResponseHandler(){
                    @Override
                    public void onSuccess(Map<String, Object> response) {

                        // When no cropped bitmap is available, the handler stops quietly after
                        // hiding progress: no message is shown and the screen stays open.
                        Bitmap bitmap = photoImageView.getCroppedImage();

                        showProgress(false);

                        if (bitmap==null)return;


                        // The fallback text comes from the users module's resources; the server's
                        // language pages take priority.
                        Messages.getInstance().add( LanguagePages.getInstance().get("image_saved", getString(couk.basedating.datingpro.modules.users.R.string.image_saved)));

                        int userId = AuthUser.getInstance().getId();

                        Bundle args = new Bundle();
                        args.putInt("user_id",userId);
                        args.putInt("media_id",photoId);
                        args.putString("user_name",userName);

                        // Navigates back with the user, media and name, so the previous screen can
                        // show the same photo.
                        History.getInstance().back(args);

                    }

                    @Override
                    public void onFailure(Map<String, Object> errorResponse) {

                        showProgress(false);

                    }
                });

            }
        });
    }

    /**
     * Uploads the cropped bitmap as a GalleryImage that carries the media's description,
     * permissions and id. It needs media to be set, which happens only after the getPhoto response
     * has data.
     */
    private void saveImage(){

        Bitmap bitmap = photoImageView.getCroppedImage();
        if (bitmap==null)return;

        showProgress(true);
        GalleryImage galleryImage = new GalleryImage();
        galleryImage.setBitmap(bitmap);
        galleryImage.setDescription(this.media.getDescription());
        galleryImage.setPermissions(this.media.getPermissions());
        galleryImage.setId(this.media.getId());
        MediaApiClient.getInstance().saveImage(galleryImage, new MediaResponseHandler() {
            @Override
            public void onSuccess(String[] respMessages) {
                showProgress(false);

                // Unlike the recrop path, the fallback here is this module's image_saved string.
                Messages.getInstance().add( LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));

                int userId = AuthUser.getInstance().getId();
                int mediaId = media.getId();
                Bundle args = new Bundle();
                args.putInt("user_id",userId);
                args.putInt("media_id",mediaId);
                args.putString("user_name",userName);

                History.getInstance().back(args);

            }

            @Override
            public void onFailure(String[] respMessages) {

                showProgress(false);
                showMessages(respMessages);

            }
        });
    }

    @Override
    public int getActivityLayout() {
        // Devices from Lollipop on get one layout and older ones another; both must provide the
        // same view ids that onCreate looks up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.layout.edit_gallery_photo;
        } else {
            return R.layout.edit_gallery_photo_kitkat;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.getMenuInflater().inflate(R.menu.edit_photo_menu,menu);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Delete first asks for confirmation, and only the positive button calls deletePhoto.
        if (id == R.id.action_photo_delete) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(LanguagePages.getInstance().get("text_confirm_delete", getString(R.string.text_confirm_delete)));

            String actionOk = LanguagePages.getInstance().get("btn_ok", getString(R.string.ok)),
                   actionCancel = LanguagePages.getInstance().get("action_cancel",getString(R.string.action_cancel));

            builder.setPositiveButton(actionOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int id) {
                    arg0.dismiss();
                    deletePhoto();
                }
            });

            builder.setNegativeButton(actionCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int id) {
                    arg0.dismiss();
                }
            });

            // Cancelling or tapping outside just closes the dialog and deletes nothing.
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                }
            });

            builder.show();

            // Returns false once the dialog is shown, so the item is not passed to the base class.
            return  false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void deletePhoto(){

        // Before the photo has loaded, the id from the intent names it.
        Media target = media != null ? media : new Media().setId(photoId);

        // Both outcomes hide progress. Failure shows the server messages and keeps the screen
        // open.
        showProgress(true);
        MediaApiClient.getInstance().deleteImage(target, new MediaResponseHandler() {
            @Override
            public void onSuccess(String[] respMessages) {
                showProgress(false);
                // Stores the server's messages for the next screen before leaving with
                // onBackPressed, rather than through History as the save path does.
                Messages.getInstance().set(respMessages);
                onBackPressed();
            }

            @Override
            public void onFailure(String[] respMessages) {

                showProgress(false);
                showMessages(respMessages);

            }
        });
    }

    @Override
    protected LanguagePages setLangs(boolean fromFile){

        // The base class builds the pages first, and the action bar title is then taken from them,
        // with a string resource as fallback.
        LanguagePages pages = super.setLangs(fromFile);

        getSupportActionBar().setTitle(pages.get("text_edit_photo", getString(R.string.text_edit_photo)));

        return  pages;
    }

    /**
     * Downloads the photo off the UI thread and places it in the crop view.
     */
    private class DownloadImageTaskForCrop extends AsyncTask<String,Bitmap,Bitmap> {

        CropImageView bmImage;

        public DownloadImageTaskForCrop(CropImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Reads only the first URL. Any failure is reported and returns null, and the stream is
         * closed in finally even when decoding throws.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                try {
                    mIcon11 = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }

            } catch (Exception e) {
                Base.reportCrash(e);
            }
            return mIcon11;
        }

        /**
         * Runs on the UI thread and records the real image size for the save handler's rotation
         * cases. Progress is hidden and the buttons shown even when the download failed and
         * nothing was placed in the view.
         */
        protected void onPostExecute(Bitmap result) {
            if(result!=null&&bmImage!=null){
                bmImage.setImageBitmap(result);
                imageWidth = result.getWidth();
                imageHeight = result.getHeight();
            }
            showProgress(false);
            fabContainer.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean isBackNavigation() {
        // Marks this screen as navigating back rather than forming a new root.
        return true;
    }
}
