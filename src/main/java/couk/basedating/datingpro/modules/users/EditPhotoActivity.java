/*
 * Lets the signed-in user adjust their avatar. On creation it asks the server for the avatar's
 * image address and downloads that picture in the background into a crop view locked to a square;
 * when the download ends it makes the button container visible. The rotate buttons and the save
 * button each post a request to the server. On success each one fetches the user again, updates
 * the shared logo fields in Settings, queues an "image saved" message and goes back. Save maps the
 * crop origin back into the unrotated image using the width and height recorded when the download
 * finished, so those fields must be set before save gives a sensible origin. A menu action deletes
 * the avatar after the user confirms.
 */
package couk.basedating.datingpro.modules.users;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.theartofdev.edmodo.cropper.CropImageView;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.fieldeditor.Section;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Messages;
import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.modules.users.api.UsersApiClient;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;
import couk.basedating.datingpro.modules.users.models.AuthUser;
import couk.basedating.datingpro.modules.users.models.User;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class EditPhotoActivity extends BaseActivity {
    private CropImageView avatarImageView;
    private User user;
    private LinearLayout fabContainer;
    /**
     * Server method that returns the avatar's image address under data.image_url.
     */
    private String getAvatarImageMethod = "users/load_avatar";
    /**
     * Path prefix for rotation: each rotate handler appends an angle, so the left button posts to
     * users/photoRotate/90 and the right button to users/photoRotate/-90.
     */
    private String rotateMethod = "users/photoRotate/";
    /**
     * Server method that recrops the stored avatar from the x1, y1, width and height parameters
     * built in the save handler.
     */
    private String recropMethod = "users/recropAvatar";
    /**
     * Pixel size of the downloaded bitmap, set in DownloadImageTaskForCrop.onPostExecute. Both
     * stay 0 until then, and the 90, 180 and 270 degree cases of the save mapping subtract crop
     * edges from them.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    int PIC_CROP = 10;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = AuthUser.getInstance().load();
        avatarImageView = (CropImageView)findViewById(R.id.avatarImageView);
        // Fixing the frame to 1:1 keeps the crop square, which is why the save handler sends the
        // crop width as both width and height.
        avatarImageView.setAspectRatio(1, 1);
        avatarImageView.setFixedAspectRatio(true);
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getAvatarImageMethod, params, new ApiResponseHandler(){
            @Override
            public void onSuccess(Map<String, Object> response) {
                // Server errors arrive as a list of strings. Each one is shown as a message and
                // the image is not loaded.
                if (response.containsKey("errors") && response.get("errors") instanceof ArrayList) {
                    for (String err : (ArrayList<String>)response.get("errors")){
                        showMessage(err);
                    }
                    return;
                }
                // Gson parses JSON objects into LinkedTreeMap, so this check makes sure data is an
                // object before reading image_url from it. A response without a data object does
                // nothing.
                if (response.containsKey("data") && response.get("data") instanceof LinkedTreeMap) {
                    Map<String, Object> data = (Map<String, Object>) response.get("data");
                    if (data.containsKey("image_url") && data.get("image_url") instanceof String) {
                        String imageUrl = String.valueOf(data.get("image_url"));
                        if (imageUrl == null) {
                            return;
                        }
                        // The progress indicator stays on until the download task's onPostExecute
                        // turns it off, and that happens whether or not a bitmap was decoded.
                        showProgress(true);
                        new DownloadImageTaskForCrop(avatarImageView).execute(imageUrl);
                    }
                    return;
                }
            }
            @Override
            public void onFailure(Map<String, Object> response) {
                super.onFailure(response);
            }
        });

        fabContainer = (LinearLayout)findViewById(R.id.fabContainer);
        ImageView rotateLeft = (ImageView)findViewById(R.id.fabRotateLeft);
        ImageView rotateRight = (ImageView)findViewById(R.id.fabRotateRight);
        ImageView saveImage = (ImageView)findViewById(R.id.fabSaveImage);

        rotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                RequestParams params = new RequestParams();
                // The server rotates first, and the local view is turned only once that succeeds.
                // A failed request leaves the view as it was and just hides the progress
                // indicator.
                ApiClient.getInstance().post(rotateMethod+"90", params, new ApiResponseHandler(){
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        // The local turn has the opposite sign to the angle in the request path.
                        // The right-rotate handler mirrors this, posting -90 and turning the view
                        // by 90.
                        avatarImageView.rotateImage(-90);
                        // A 100x100 centre thumbnail of the current crop goes into the shared logo
                        // bitmap at once. The refreshed user data below replaces it if the user
                        // fetch succeeds.
                        Bitmap croppedImage = avatarImageView.getCroppedImage();
                        if(croppedImage!=null) {
                            Settings.mUserLogoBitmap =  ThumbnailUtils.extractThumbnail(croppedImage, 100, 100);
                        }
                        // Fetches the user again so the stored user data, logo URL and logo bitmap
                        // come from the server's copy after rotation.
                        UsersApiClient.getInstance().getUser(user.getId(), new UsersResponseHandler(){
                            @Override
                            public void onSuccess(User u, Section[] sections) {
                                // Stores the fetched data first, then reloads the user from
                                // AuthUser, so the field and the logo values below read the new
                                // icon.
                                Settings.getInstance().saveUserData(u.getData());
                                user = AuthUser.getInstance().load();
                                Settings.mUserLogoUrl = user.getIcon().getImagePath("big");
                                Settings.mUserLogoBitmap = user.getIcon().get("big");
                                showProgress(false);
                                Messages.getInstance().add(LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));
                                // Leaves the screen after each successful rotation, so a second
                                // rotation means opening the screen again.
                                EditPhotoActivity.this.onBackPressed();
                            }

                            @Override
                            public void onFailure(String[] errors) {
                                showProgress(false);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Map<String, Object> response) {
                        showProgress(false);
                    }
                });

            }
        });
        rotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                RequestParams params = new RequestParams();
                // Same flow as rotate left with the signs swapped: the request carries -90 and the
                // view turns by 90.
                ApiClient.getInstance().post(rotateMethod+"-90", params, new ApiResponseHandler(){
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        avatarImageView.rotateImage(90);
                        Bitmap croppedImage = avatarImageView.getCroppedImage();
                        if (croppedImage != null) {
                            Settings.mUserLogoBitmap = ThumbnailUtils.extractThumbnail(croppedImage, 100, 100);
                        }
                        UsersApiClient.getInstance().getUser(user.getId(), new UsersResponseHandler(){
                            @Override
                            public void onSuccess(User u, Section[] sections) {
                                Settings.getInstance().saveUserData(u.getData());
                                user = AuthUser.getInstance().load();
                                Settings.mUserLogoUrl = user.getIcon().getImagePath("big");
                                Settings.mUserLogoBitmap = user.getIcon().get("big");
                                showProgress(false);
                                Messages.getInstance().add(LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));
                                EditPhotoActivity.this.onBackPressed();
                            }

                            @Override
                            public void onFailure(String[] errors) {
                                showProgress(false);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Map<String, Object> response) {
                        showProgress(false);
                    }
                });
            }
        });
        saveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    showProgress(true);
                    Log.d("orientation", "degrees = "+avatarImageView.getRotatedDegrees());
                    // The crop frame is square, so its width stands for both sides of the region
                    // sent to the server.
                    int imageSize = avatarImageView.getCropRect().width();
                    int imgX1;
                    int imgY1;
                    // map the crop origin back to the coordinates of the unrotated image
                    switch (avatarImageView.getRotatedDegrees()){
                        // With no rotation, the crop rect's left and top are sent unchanged.
                        case 0:
                            imgX1 = avatarImageView.getCropRect().left;
                            imgY1 = avatarImageView.getCropRect().top;
                            break;
                        // Example: with imageWidth 600 and a crop rect of left 100, top 50, right
                        // 400, bottom 350, this gives x1 = 600 - 350 = 250 and y1 = 100.
                        case 90:
                            imgX1 = imageWidth - avatarImageView.getCropRect().bottom;
                            imgY1 = avatarImageView.getCropRect().left;
                            break;
                        // Example: with imageWidth 600, imageHeight 400 and a crop rect of left
                        // 100, top 50, right 400, bottom 350, this gives x1 = 600 - 400 = 200 and
                        // y1 = 400 - 350 = 50.
                        case 180:
                            imgX1 = imageWidth - avatarImageView.getCropRect().right;
                            imgY1 = imageHeight - avatarImageView.getCropRect().bottom;
                            break;
                        // Example: with imageHeight 400 and a crop rect of left 100, top 50, right
                        // 400, this gives x1 = 50 and y1 = 400 - 400 = 0.
                        case 270:
                            imgX1 = avatarImageView.getCropRect().top;
                            imgY1 = imageHeight - avatarImageView.getCropRect().right;
                            break;
                        // Any angle not listed here uses the crop rect's left and top as they are,
                        // the same as 0.
                        default:
                            imgX1 = avatarImageView.getCropRect().left;
                            imgY1 = avatarImageView.getCropRect().top;
                            break;
                    }
                    // The server gets the mapped origin plus one size value for both width and
                    // height.
                    RequestParams params = new RequestParams();
                    params.put("x1", imgX1);
                    params.put("y1", imgY1);
                    params.put("width", imageSize);
                    params.put("height", imageSize);
                    ApiClient.getInstance().post(recropMethod, params, new ApiResponseHandler(){
                        @Override
                        public void onSuccess(Map<String, Object> response) {
                            // Updates the local preview and the userLogo view from the current
                            // crop before the user fetch. If that fetch fails, this preview
                            // remains in Settings.
                            Bitmap croppedImage = avatarImageView.getCroppedImage();
                            if(croppedImage!=null) {
                                Settings.mUserLogoBitmap = ThumbnailUtils.extractThumbnail(croppedImage, 100, 100);
                                userLogo.setImageBitmap(Settings.mUserLogoBitmap);
                            }
                            UsersApiClient.getInstance().getUser(user.getId(), new UsersResponseHandler(){
                                @Override
                                public void onSuccess(User u, Section[] sections) {
                                    // These two log lines bracket the reload, giving the big icon
                                    // path before and after the saved user data is applied.
                                    Log.d("DATINGAPP","2:"+user.getIcon().getImagePath("big"));
                                    Settings.getInstance().saveUserData(u.getData());
                                    user = AuthUser.getInstance().load();
                                    Settings.mUserLogoUrl = user.getIcon().getImagePath("big");
                                    Settings.mUserLogoBitmap = user.getIcon().get("big");
                                    Log.d("DATINGAPP","3:"+user.getIcon().getImagePath("big"));
                                    showProgress(false);
                                    Messages.getInstance().add(LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));
                                    EditPhotoActivity.this.onBackPressed();
                                }

                                @Override
                                public void onFailure(String[] errors) {
                                    showProgress(false);
                                }
                            });

                        }
                        @Override
                        public void onFailure(Map<String, Object> response) {
                            // A failed recrop only hides the progress indicator. The screen stays
                            // open so the user can try again.
                            showProgress(false);
                        }
                    });
            }
        });
    }

    /**
     * Saves by uploading the cropped bitmap through the user model, not by sending crop
     * coordinates. Nothing happens, and no progress is shown, if the crop view yields no bitmap.
     */
    private void saveImage(){
        final Bitmap bitmap = avatarImageView.getCroppedImage();
        if (bitmap == null){
            return;
        }
        showProgress(true);
        // Attaches the bitmap to the user's icon so the save call that follows uploads it.
        this.user.getIcon().setUpload(bitmap);
        this.user.save(new UsersResponseHandler(){
            @Override
            public void onSuccess() {
                // The thumbnail here is made from the bitmap captured before the request, because
                // this path does not fetch the user again.
                Settings.mUserLogoBitmap =  ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
                userLogo.setImageBitmap(Settings.mUserLogoBitmap);
                showProgress(false);
                Messages.getInstance().add(LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));
                EditPhotoActivity.this.onBackPressed();
            }
            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                // Errors are shown and the screen stays open for another attempt.
                showMessages(errors);
            }
        });

    }

    /**
     * Downloads the avatar off the main thread, hands it to the crop view and records its size for
     * the save mapping. If an exception occurs, the result is null, but progress is still hidden
     * and the buttons are still shown.
     */
    private class DownloadImageTaskForCrop extends AsyncTask<String, Bitmap, Bitmap> {
        CropImageView bmImage;

        public DownloadImageTaskForCrop(CropImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used.
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            InputStream in = null;
            try {
                in = new URL(urldisplay).openStream();
                // decodeStream returns null when the data is not a decodable image, and this
                // method then returns null as well.
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // Exceptions are reported rather than rethrown, so the task finishes normally with
                // a null bitmap.
                Base.reportCrash(e);
            } finally {
                // in is still null when opening the URL itself failed, so there is nothing to
                // close.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null && bmImage != null) {
                bmImage.setImageBitmap(result);
                // Stored only for a decoded bitmap. A failed download leaves the previous values,
                // 0 at first.
                imageWidth = result.getWidth();
                imageHeight = result.getHeight();
            }
            // Runs in every case, ending the progress that the load handler started.
            showProgress(false);
            fabContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getActivityLayout() {
        // Devices at API level 21 or above get the standard layout; older ones get the kitkat
        // variant.
        if(android.os.Build.VERSION.SDK_INT >= 21) {
            return R.layout.edit_photo;
        }else{
            return R.layout.edit_photo_kitkat;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_photo_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_photo_delete) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setMessage(LanguagePages.getInstance().get("text_confirm_delete", getString(R.string.text_confirm_delete)));
            String ok = LanguagePages.getInstance().get("btn_ok", getString(R.string.ok));
            String cancel = LanguagePages.getInstance().get("action_cancel", getString(R.string.action_cancel));
            // Only the positive button starts the delete. The negative button and cancelling only
            // close the dialog.
            alert.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int arg1) {
                    d.dismiss();
                    deleteAvatar();
                }
            });
            alert.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int arg1) {
                    d.dismiss();
                }
            });
            alert.setCancelable(true);
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    d.dismiss();
                }
            });

            alert.show();
            // After showing the dialog, the item is not passed on to the superclass.
            return false;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Marks the user's icon for deletion and saves. The flag is cleared again in both callbacks,
     * so it is set only while this save is in progress.
     */
    private void deleteAvatar(){
        showProgress(true);
        this.user.setIconDelete(true);
        this.user.save(new UsersResponseHandler(){
            @Override
            public void onSuccess() {
                user.setIconDelete(false);
                // Updates AuthUser's own logo flag, activity flag and icon as well, not just this
                // screen's copy of the user.
                AuthUser.getInstance().setIsLogo(false);
                // The shared logo falls back to a 100x100 thumbnail of the bundled placeholder
                // drawable.
                Settings.mUserLogoBitmap =  ThumbnailUtils.extractThumbnail(BitmapFactory.decodeResource(getResources(), R.drawable.user_logo_dummy), 100, 100);
                userLogo.setImageBitmap(Settings.mUserLogoBitmap);
                AuthUser.getInstance().setActivity(false);
                AuthUser.getInstance().getIcon().reset();
                showProgress(false);
                Messages.getInstance().add(LanguagePages.getInstance().get("text_saved", getString(R.string.message_profile_saved)));
                EditPhotoActivity.this.onBackPressed();
            }
            @Override
            public void onFailure(String[] errors) {
                user.setIconDelete(false);
                showProgress(false);
                // Errors are shown and the screen stays open, with the icon still in place.
                showMessages(errors);
            }
        });
    }
    @Override
    protected LanguagePages setLangs(boolean refresh) {
        LanguagePages lp = super.setLangs(refresh);
        // The title comes from the language pages, with the bundled string as the fallback, like
        // the other texts on this screen.
        getSupportActionBar().setTitle(lp.get("text_edit_photo", getString(R.string.text_edit_photo)));
        return lp;
    }

    @Override
    public boolean isBackNavigation(){
        return true;
    }

}
