/*
 * Holds what an image upload needs: id, description, permissions and bitmap. Setters return this,
 * so the calls can be chained. MediaApiClient.saveImage reads all four fields.
 */
package couk.basedating.datingpro.modules.media.models;

import android.graphics.Bitmap;

public class GalleryImage {

    /**
     * An id of 0 makes saveImage post to the bare save method. A positive id is appended to the
     * path.
     */
    private int id = 0;
    private String description = "";
    /**
     * Sent as the "permissions" parameter unless a caller changes it.
     */
    private int permissions = 4;
    /**
     * Null until set, and saveImage encodes it without checking.
     */
    private Bitmap bitmap;

    public int getId() {
        return id;
    }

    public GalleryImage setId(int id) {
        this.id = id;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public GalleryImage setDescription(String description) {
        this.description = description;
        return this;
    }

    public int getPermissions() {
        return permissions;
    }

    public GalleryImage setPermissions(int permissions) {
        this.permissions = permissions;
        return this;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public GalleryImage setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }
}
