/*
 * Shows the signed-in member's own profile on the shared profile screen and hides the actions that
 * only apply to another member. It also lets the member replace their avatar or upload a gallery
 * photo. Both image flows open the same source dialog and launch either a gallery picker or the
 * camera, each under its own request code. onActivityResult maps that code back to onAvatarSelect
 * or onPhotoSelect. The camera path shares the pictureImagePath field between launching the
 * capture and handling its result, so the path is always set before the capture intent starts. The
 * avatar is saved through the cached User model, while a gallery photo goes to a media-module
 * method found by reflection.
 */
package couk.basedating.datingpro.modules.users;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Menu;

import couk.basedating.application.Base;
import couk.basedating.application.dialog.ImageFragment;
import couk.basedating.application.handlers.GeneralResponseHandler;
import couk.basedating.application.models.Language;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;
import couk.basedating.datingpro.modules.users.models.AuthUser;
import couk.basedating.datingpro.modules.users.models.User;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyProfileActivity extends ProfileActivity {

    /**
     * Constant returned by isBackNavigation, so this screen always reports false.
     */
    private final static boolean isBackNavigation = false;

    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a failed login check the method returns before user is loaded, leaving the field
        // null; changeAvatarDialog and onAvatarSelect dereference it, so they rely on this check
        // having passed.
        if(!checkUserLogin(true)) return;
        // Cached signed-in user; the avatar methods read and change this same instance, so a
        // successful save also updates its logo flag.
        user = AuthUser.getInstance().load();
    }

    /**
     * Marks the profile entry as active in the navigation menu.
     */
    protected int getActiveMenuItemId() {
        return R.id.nav_profile;
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu){

        // The parent prepares the menu first so the items below exist before they are hidden.
        super.onPrepareOptionsMenu(menu);

        // Hide the following actions
        menu.findItem(R.id.action_im_chat).setVisible(false);
        menu.findItem(R.id.action_friend_request).setVisible(false);
        menu.findItem(R.id.action_friend_accept).setVisible(false);
        menu.findItem(R.id.action_friend_decline).setVisible(false);
        menu.findItem(R.id.action_friend_delete).setVisible(false);
        menu.findItem(R.id.action_request_delete).setVisible(false);
        menu.findItem(R.id.action_spam_mark).setVisible(false);
        menu.findItem(R.id.action_video_chat).setVisible(false);
        menu.findItem(R.id.action_send_kiss).setVisible(false);
        menu.findItem(R.id.action_send_gift).setVisible(false);
        menu.findItem(R.id.action_send_file).setVisible(false);
        menu.findItem(R.id.action_add_to_blacklist).setVisible(false);
        menu.findItem(R.id.action_remove_from_blacklist).setVisible(false);

        // Returning true keeps the menu shown with the items above hidden.
        return true;
    }

    /**
     * Reloads the user from AuthUser on each call instead of using the user field, so the result
     * does not depend on onCreate having assigned that field.
     */
    public int getUserId(){
        return AuthUser.getInstance().load().getId();
    }

    /**** Change avatar ****/

    private static final int AVATAR_TAKE_PHOTO   = 1;
    /**
     * Request codes tell onActivityResult which flow (avatar or gallery photo) and which source
     * (camera or picker) produced a result; the four values must stay distinct.
     */
    private static final int AVATAR_CHOOSE_FILE  = 2;
    private static final int PHOTO_TAKE_PHOTO    = 3;
    private static final int PHOTO_CHOOSE_FILE   = 4;
    /**
     * Absolute path of the file the camera app is asked to write. It is assigned just before a
     * capture intent starts and read back in onActivityResult to decode the photo.
     */
    private String pictureImagePath;

    /**** Common ****/

    public void changeAvatarDialog(){

        // Passed to the dialog with the listener, so the dialog knows whether the user already has
        // a logo.
        Boolean isUserLogo = (user.getIsLogo() ? true: false);

        // Use single listener
        ImageFragment.OnSelectListener listener = new ImageFragment.OnSelectListener() {
            @Override
            public void onSelect(Integer type) {

                // The dialog reports its choice as an integer: 0 opens the gallery, 1 the camera,
                // 2 the photo editor.
                switch (type) {

                    case 0: {

                        // Choose existing image
                        Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pickImageIntent.setType("image/*");
                        // The chooser title comes from the language dictionary under "select_file"
                        // and is cast to CharSequence for createChooser.
                        Intent pickIntent = Intent.createChooser(pickImageIntent, (CharSequence) Language.getInstance().get().get("select_file"));
                        startActivityForResult(pickIntent, AVATAR_CHOOSE_FILE);
                        break;
                    }
                    case 1: {

                        // Take photo
                        Intent mediaCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The name carries a timestamp at one-second resolution, so two captures
                        // started in the same second would get the same path.
                        String fileName = "photo"+new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+".jpg";
                        final File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        pictureImagePath = mediaStorageDir.getAbsolutePath() + "/" + fileName;
                        Log.d("pictureImagePath", "pictureImagePath = " + pictureImagePath);
                        File file = new File(pictureImagePath);
                        // The authority is the package name plus ".provider";
                        // FileProvider.getUriForFile throws if no provider with that authority
                        // covers this directory.
                        Uri outputFile = FileProvider.getUriForFile(MyProfileActivity.this, getApplicationContext().getPackageName() + ".provider", file);
                        mediaCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFile);
                        // Lets the camera app that receives the intent use the content URI.
                        mediaCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(mediaCaptureIntent, AVATAR_TAKE_PHOTO);
                        break;
                    }
                    case 2: {

                        // Open photo editor
                        Base.getInstance().startModuleActivity("users", "EditPhotoActivity");
                        // Opens the separate editor screen; no result comes back through
                        // onActivityResult for this choice.
                        return;
                    }
                }
            }
        };

        // Image source dialog
        ImageFragment.newInstance(isUserLogo, listener).show(getFragmentManager(), "image");
    }

    /**
     * Does nothing for a null bitmap, so a failed decode shows no progress. Otherwise it stores
     * the bitmap as the icon upload and saves the user. On success it refreshes the profile,
     * replaces the shared logo thumbnail and marks the user as having a logo. On failure it shows
     * the returned errors.
     */
    private void onAvatarSelect(final Bitmap bitmap){

        if(bitmap == null) return;

        showProgress(true);

        // Set icon for user
        user.getIcon().setUpload(bitmap);

        // Save user's icon
        user.save(new UsersResponseHandler() {

            @Override
            public void onSuccess(){

                populateData(user.getId());

                // Update user logo
                Settings.mUserLogoBitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
                // extractThumbnail center-crops and scales to 100 by 100; the result is kept in
                // Settings.mUserLogoBitmap and shown in userLogo.
                userLogo.setImageBitmap(Settings.mUserLogoBitmap);
                // Sets the logo flag so the next changeAvatarDialog passes true to the dialog.
                user.setIsLogo(true);

                // Send 'Avatar uploaded' event
                Base.getInstance().trackEvent("Event", "Avatar uploaded");

                showProgress(false);
                showMessage(LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));
            }

            @Override
            public void onFailure(String[] errors){
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    /**
     * Same source dialog as the avatar flow but with the PHOTO_ request codes and no logo flag; no
     * branch handles the editor choice.
     */
    public void uploadPhoto(){

        // Use single listener
        ImageFragment.OnSelectListener listener = new ImageFragment.OnSelectListener() {
            @Override
            public void onSelect(Integer type) {

                switch (type) {

                    case 0: {
                        // Choose existing image
                        Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pickImageIntent.setType("image/*");
                        Intent pickIntent = Intent.createChooser(pickImageIntent, (CharSequence) Language.getInstance().get().get("select_file"));
                        startActivityForResult(pickIntent, PHOTO_CHOOSE_FILE);
                        break;
                    }
                    case 1: {

                        // Take photo
                        Intent mediaCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        String fileName = "photo"+new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+".jpg";
                        final File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        pictureImagePath = mediaStorageDir.getAbsolutePath() + "/" + fileName;
                        File file = new File(pictureImagePath);
                        Uri outputFile = FileProvider.getUriForFile(MyProfileActivity.this, getApplicationContext().getPackageName() + ".provider", file);
                        mediaCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFile);
                        mediaCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(mediaCaptureIntent, PHOTO_TAKE_PHOTO);
                        break;
                    }
                }
            }
        };

        // Image source dialog
        ImageFragment.newInstance(listener).show(getFragmentManager(), "image");
    }

    /**
     * Returns at once for a null bitmap. It then calls uploadImage on the media model by
     * reflection, so there is no compile-time reference to that class. Each reflection failure
     * hides the progress indicator and is reported.
     */
    private void onPhotoSelect(final Bitmap bitmap){

        if(bitmap == null) return;

        showProgress(true);

        // Using reflection to support classes from other modules

        try {

            // Get class Media
            Class<?> mediaClass = Class.forName("couk.basedating.datingpro.modules.media.models.Media");

            // Call static method uploadImage of class Media
            mediaClass.getDeclaredMethod("uploadImage", Bitmap.class, GeneralResponseHandler.class).invoke(null, bitmap, new GeneralResponseHandler(){

                // A successful upload hides progress, refreshes only the adapter item at position
                // 2 and shows the saved message.
                @Override
                public void onSuccess(String[] codes){
                    showProgress(false);
                    adapter.notifyItemChanged(2);
                    showMessage(LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));
                }

                @Override
                public void onFailure(String[] errors){
                    showProgress(false);
                    showMessages(errors);
                }
            });

        } catch (ClassNotFoundException e) {
            // Each catch only hides progress and reports the exception; the user sees no message.
            showProgress(false);
            Base.reportCrash(e);
        } catch (NoSuchMethodException e) {
            showProgress(false);
            Base.reportCrash(e);
        } catch (IllegalAccessException e) {
            showProgress(false);
            Base.reportCrash(e);
        } catch (InvocationTargetException e) {
            showProgress(false);
            Base.reportCrash(e);
        }
    }

    /**
     * Routes each result by request code: camera results decode the file at pictureImagePath,
     * while picker results decode the returned URI. The bitmap then goes to onAvatarSelect or
     * onPhotoSelect.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Choose user's logo
        // Choose photo

        Bitmap bitmap = null;
        Uri selectedImageUri;

        switch (requestCode){

            case AVATAR_TAKE_PHOTO: {

                // The camera branches read the stored path and do not look at resultCode or data.
                if(pictureImagePath != null){
                    bitmap = Base.getBitmapFromFile(pictureImagePath);
                    onAvatarSelect(bitmap);
                }
                break;
            }
            case AVATAR_CHOOSE_FILE: {

                // Picker branches need both RESULT_OK and a non-null intent before they read the
                // URI.
                if(resultCode == RESULT_OK) {
                    if(data != null){

                        selectedImageUri = data.getData();
                        try {
                            // The bitmap is loaded from the content resolver and passed with its
                            // URI to Base.getOrientedBitmap. Any exception is reported, and
                            // onAvatarSelect is not called.
                            bitmap = Base.getOrientedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri), selectedImageUri);
                            onAvatarSelect(bitmap);
                        } catch (Exception e){
                            Base.reportCrash(e);

                        }
                    }
                }
                break;
            }
            case PHOTO_TAKE_PHOTO: {

                if(pictureImagePath != null){
                    bitmap = Base.getBitmapFromFile(pictureImagePath);
                    onPhotoSelect(bitmap);
                }
                break;
            }
            case PHOTO_CHOOSE_FILE: {

                if(resultCode == RESULT_OK) {
                    if(data != null){
                        selectedImageUri = data.getData();
                        try {
                            // Same decoding as the avatar picker branch, handing the result to
                            // onPhotoSelect instead.
                            bitmap = Base.getOrientedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri), selectedImageUri);
                            onPhotoSelect(bitmap);
                        } catch (Exception e){
                            Base.reportCrash(e);
                        }
                    }
                }
                break;
            }
        }
    }

    protected LanguagePages setLangs(boolean hasCheckProfile){

        LanguagePages lang = super.setLangs(hasCheckProfile);

        // The title is taken from the "page_my_profile" translation, or the string resource when
        // that key is missing.
        getSupportActionBar().setTitle(lang.get("page_my_profile", getString(R.string.title_activity_my_profile)));

        return lang;
    }

    protected void onDestroy(){
        super.onDestroy();
        getDelegate().onDestroy();
    }

    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Empty body, so calls to setProfileTitle here never change the action bar title set in
     * setLangs.
     */
    public void setProfileTitle(String title){
    }
}
