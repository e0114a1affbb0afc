/*
 * Holds one gallery media item and its like state, filled from a server map by load, and offers
 * static helpers that turn an intent result or a content URI into a bitmap and upload a bitmap.
 * The class is an Observable that also observes its own photo Upload. setPhoto registers it, and
 * update forwards any notification from the photo to this item's observers. like and unlike call
 * the likes API and, on success, change likesAdded and likesCount locally and notify observers.
 * Observers therefore hear of both photo changes and like changes. Gallery uploads go through
 * MediaApiClient, and its result is passed on to a GeneralResponseHandler.
 */
package couk.basedating.datingpro.modules.media.models;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import couk.basedating.application.Base;
import couk.basedating.application.handlers.GeneralResponseHandler;
import couk.basedating.application.models.Upload;
import couk.basedating.datingpro.modules.media.api.LikesApiClient;
import couk.basedating.datingpro.modules.media.api.MediaApiClient;
import couk.basedating.datingpro.modules.media.handlers.LikesResponseHandler;
import couk.basedating.datingpro.modules.media.handlers.MediaResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class Media extends Observable implements Observer {
    private Date created;
    /**
     * Only load uses this, to parse date_add as year-month-day then 24-hour time. A date_add that
     * does not match is reported and leaves created unchanged.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Levels meant for the permissions field. setPermissions and load store any int without
     * checking it against these.
     */
    public final static int PERM_OMIT       = 0;
    public final static int PERM_NONE       = 1;
    public final static int PERM_FRIENDS    = 2;
    public final static int PERM_REGISTERED = 3;
    public final static int PERM_ALL        = 4;

    private String description;
    /**
     * Key sent to the likes API by like and unlike. load sets it from likes.id.
     */
    private String likesId;
    private String embed;
    private String name;
    private String type;
    private String fileUrl;
    private int    id;
    private int    permissions;
    private int    likesCount;
    private boolean likesAdded;
    private boolean adult;
    private boolean spamMarked;
    /**
     * Never null. It holds thumbnail URLs by size name, which setPhoto adds.
     */
    private Upload photo = new Upload();
    /**
     * Reached only through getData and setData. load reads its argument without storing it here.
     */
    private Map<String, Object> data = null;

    public int getId() {
        return this.id;
    }

    public Media setId(int id) {
        this.id = id;
        return this;
    }

    public String getType() {
        return this.type;
    }

    public Media setType(String type) {
        this.type = type;
        return this;
    }

    public String getEmbed() {
        return this.embed;
    }

    public Media setEmbed(String embed) {
        this.embed = embed;
        return this;
    }

    public String getName() {
        return this.name;
    }

    public Media setName(String name) {
        this.name = name;
        return this;
    }

    public String getFileUrl() {
        return this.fileUrl;
    }

    public Media setFileUrl(String url) {
        this.fileUrl = url;
        return this;
    }

    public String getDescription() {
        return this.description;
    }

    public Media setDescription(String description) {
        this.description = description;
        return this;
    }

    public int getPermissions() {
        return this.permissions;
    }

    public Media setPermissions(int permissions) {
        this.permissions = permissions;
        return this;
    }

    public boolean isAdult() {
        return this.adult;
    }

    public Media setAdult(boolean adult) {
        this.adult = adult;
        return this;
    }

    public Date getDateCreated() {
        return this.created;
    }

    public Media setDateCreated(Date created) {
        this.created = created;
        return this;
    }

    public String getLikesId() {
        return this.likesId;
    }

    public Media setLikesId(String id) {
        this.likesId = id;
        return this;
    }

    public int getLikesCount() {
        return this.likesCount;
    }

    public Media setLikesCount(int count) {
        this.likesCount = count;
        return this;
    }

    public boolean isLikesAdded() {
        return this.likesAdded;
    }

    public Media setLikesAdded(boolean added) {
        this.likesAdded = added;
        return this;
    }

    public boolean isSpamMarked() {
        return this.spamMarked;
    }

    public Media setSpamMarked(boolean marked) {
        this.spamMarked = marked;
        return this;
    }

    public Map<String, Object> getData() {
        return this.data;
    }

    public Media setData(Map<String, Object> data) {
        this.data = data;

        return this;
    }

    /**
     * Создание массива из bimap
     *
     * @param Bitmap bitmap
     * @param Bitmap.CompressFormat format
     * @return ByteArrayInputStream
     */
    public static ByteArrayInputStream asByteArray(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        // Compresses the whole bitmap into memory at quality 100 and wraps the bytes for reading.
        // The returned stream holds only an array, so closing it has no effect.
        bitmap.compress(format, 100, bas);
        return new ByteArrayInputStream(bas.toByteArray());
    }

    /**
     * Получение bit-map изображения из результата интента
     *
     * @param Intent data
     * @param String name
     * @param Bitmap.CompressFormat format
     * @return Bitmap
     */
    public static Bitmap getBitmap(Intent data, String name, Bitmap.CompressFormat format) {
        if (data != null) {
            // Reads the bitmap carried in the extras under the key name. An intent with no extras,
            // or with no value under that key, throws here or at compress.
            Bitmap postData = (Bitmap) data.getExtras().get(name);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            postData.compress(format, 100, bytes);

            // Writes a copy to the external storage root, named by the current time in
            // milliseconds.
            File destination = new File(Environment.getExternalStorageDirectory(),
                    System.currentTimeMillis() + ".png");
            try {
                // createNewFile returns false when that file already exists, and the method then
                // returns null even though a bitmap was read.
                if (destination.createNewFile()) {
                    FileOutputStream fo = new FileOutputStream(destination);
                    fo.write(bytes.toByteArray());
                    fo.close();
                } else {
                   return null;
                }
            } catch (IOException e) {
                // A write failure is only reported; the bitmap is still returned.
                Base.reportCrash(e);
            }

            return postData;
        }

        return null;
    }

    /**
     * Получение bit-map изображения по ссылке на ресурс
     *
     * @param Context cxt
     * @param Uri uri
     * @return Bitmap
     */
    public static Bitmap getBitmap(Context cxt, Uri uri) {
        // Resolves the URI to a file path through the MediaStore DATA column, then decodes that
        // file downsampled.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = cxt.getContentResolver().
                query(uri, filePathColumn, null, null, null);

        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

        // The result of moveToFirst is not checked, so with an empty cursor getString throws.
        cursor.moveToFirst();
        String imgDecodableString = cursor.getString(columnIndex);
        cursor.close();

        final int REQUIRED_SIZE = 200;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgDecodableString, options);
        int scale = 1;
        // Doubles scale while both sides would still be at least 200 after another halving. For
        // 1600x1200: scale 1 gives 800 and 600, so scale becomes 2. That gives 400 and 300, so
        // scale becomes 4. That gives 200 and 150, and 150 < 200 stops the loop. The image then
        // decodes at 400x300.
        while (options.outWidth / scale / 2 >= REQUIRED_SIZE
                && options.outHeight / scale / 2 >= REQUIRED_SIZE) {
            scale *= 2;
        }
        options.inSampleSize = scale;
        // The second decode reads pixels at 1/scale of each side.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imgDecodableString, options);
    }

    /**
     * Сохранение файла в галерею пользователя
     *
     * @param GalleryImage image
     */
    public void saveImage(GalleryImage image) {
        // The handler overrides nothing, so the caller gets no result of its own.
        saveImage(image, new GeneralResponseHandler() {});
    }

    /**
     * Сохранение файла в галерею пользователя
     *
     * @param GalleryImage image
     * @param GeneralResponseHandler handler
     */
    public void saveImage(GalleryImage image, final GeneralResponseHandler handler) {
        // Relays the API client's success or failure messages unchanged to the caller's handler.
        MediaApiClient.getInstance().saveImage(image, new MediaResponseHandler() {
            @Override
            public void onSuccess(String[] msg) {
                handler.onSuccess(msg);
            }

            @Override
            public void onFailure(String[] msg) {
                handler.onFailure(msg);
            }
        });
    }

    /**
     * Загрузка файла в галерею пользователя
     *
     * @param Bitmap bitmap
     * @param GeneralResponseHandler handler
     */
    public static void uploadImage(Bitmap bitmap, final GeneralResponseHandler handler) {
        // A throwaway Media is made only to reach the instance saveImage, with the bitmap wrapped
        // in a new GalleryImage.
        new Media().saveImage(new GalleryImage().setBitmap(bitmap), handler);
    }

    public Upload getPhoto() {
        return this.photo;
    }

    public Media setPhoto(String size, String url) {
        this.photo.set(size, url);
        // Whenever photo notifies its observers, update re-notifies this media's own observers.
        this.photo.addObserver(this);
        return this;
    }

    /**
     * Поставить лайк
     *
     * @return Media
     */
    public Media like() {
        // Local state changes only in onSuccess. likesAdded and likesCount stay as they were until
        // the API answers.
        LikesApiClient.getInstance().like(getLikesId(), new LikesResponseHandler() {
            @Override
            public void onSuccess() {
                likesAdded  = true;
                likesCount += 1;

                // setChanged is required, because notifyObservers does nothing unless the changed
                // flag is set; it clears the flag afterward.
                setChanged();
                notifyObservers();
            }

            // On failure nothing changes and no observer is told.
            @Override
            public void onFailure(String[] msg) {

            }
        });

        return this;
    }

    /**
     * Убрать лайк
     *
     * @return Media
     */
    public Media unlike() {
        LikesApiClient.getInstance().unlike(getLikesId(), new LikesResponseHandler() {
            @Override
            public void onSuccess() {
                likesAdded  = false;
                // The count drops by one per successful unlike, with no lower bound.
                likesCount -= 1;

                setChanged();
                notifyObservers();
            }
        });

        return this;
    }

    /**
     * Загрузка из массива данных
     *
     * @param Map<String, Object> data
     * @return Media
     */
    public Media load(Map<String, Object> data) throws Exception
    {
        // Each field is set only when its key is present, so fields missing from data keep earlier
        // values. Integer fields go through String.valueOf then parseInt, so a value whose text is
        // 12.0 throws NumberFormatException out of load.
        if (data.containsKey("id")) {
            setId(Integer.parseInt(String.valueOf(data.get("id"))));
        }
        if (data.containsKey("upload_gid")) {
            setType(String.valueOf(data.get("upload_gid")));
        }
        // Runs after the upload_gid step. A map with media_video and an upload_gid of embed
        // therefore ends with type gallery_embed, not embed.
        if (data.containsKey("media_video") && "embed".equals(String.valueOf(data.get("upload_gid")))) {
            setType("gallery_embed");
        }
        if (data.containsKey("video_content")) {
            // Cast to Map; a value of another type throws ClassCastException.
            Map<?, ?> video = (Map<?, ?>) data.get("video_content");

            if (video.containsKey("embed")) {
                setEmbed(String.valueOf(video.get("embed")));
            }
        }
        if (data.containsKey("fname")) {
            setName(String.valueOf(data.get("fname")));
        }
        if (data.containsKey("description")) {
            setDescription(String.valueOf(data.get("description")));
        }
        if (data.containsKey("permissions")) {
            setPermissions(Integer.parseInt(String.valueOf(data.get("permissions"))));
        }
        if (data.containsKey("date_add")) {
            try {
                setDateCreated(dateFormat.parse(String.valueOf(data.get("date_add"))));
            } catch (Exception e) {
                Base.reportCrash(e);
            }
        }
        if (data.containsKey("is_adult")) {
            // True only when the value parses to 1; 0 or any other integer gives false.
            setAdult(Integer.parseInt(String.valueOf(data.get("is_adult"))) == 1);
        }
        if (data.containsKey("is_spam_marked")) {
            // True only when the value's text is exactly 1.0, as a Double 1.0 prints. An Integer 1
            // or the string 1 gives false.
            setSpamMarked (
                String.valueOf(data.get("is_spam_marked")).equals("1.0")
            );
        }

        if (data.containsKey("likes")) {
            Map<?, ?> likesData = (Map<?, ?>) data.get("likes");

            if(likesData.containsKey("id")) {
                setLikesId(String.valueOf(likesData.get("id")));
            }
            if(likesData.containsKey("count")) {
                // Parsed as a double and then truncated, so 5.0 gives 5 and 5.9 gives 5.
                setLikesCount(
                    Double.valueOf(
                        Double.parseDouble(String.valueOf(likesData.get("count")))
                    ).intValue()
                );
            }
            if(likesData.containsKey("has_mine")) {
                // parseBoolean gives true only for the text true, ignoring case. Anything else,
                // null included, gives false.
                setLikesAdded(Boolean.parseBoolean(String.valueOf(likesData.get("has_mine"))));
            }
        }

        if (data.containsKey("media")) {
            // Expects media.mediafile.thumbs to exist, and a missing level throws
            // NullPointerException. A missing size key is stored as the text null, because
            // String.valueOf turns null into that text.
            Map<?, ?> mediaFile = (Map<?, ?>) ((Map<?, ?>) data.get("media")).get("mediafile");
            Map<?, ?> thumbs    = (Map<?, ?>) mediaFile.get("thumbs");

            setPhoto("small", String.valueOf(thumbs.get("small")));
            setPhoto("middle", String.valueOf(thumbs.get("middle")));
            setPhoto("big", String.valueOf(thumbs.get("big")));
            setPhoto("great", String.valueOf(thumbs.get("great")));
            setPhoto("hgreat", String.valueOf(thumbs.get("hgreat")));
            setPhoto("vgreat", String.valueOf(thumbs.get("vgreat")));
            setPhoto("grand", String.valueOf(thumbs.get("grand")));
        }

        if (data.containsKey("media")) {
            // Stores null when file_url is absent. A non-String value throws ClassCastException.
            setFileUrl(
                (String) ((Map<?, ?>) ((Map<?, ?>) data.get("media")).get("mediafile")).get("file_url")
            );
        }

        return this;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Re-announces a change from the observed photo as a change of this media.
        setChanged();
        notifyObservers();
    }
}
