/*
 * Fills a slider layout with thumbnails of one user's gallery. The constructor asks MediaApiClient
 * for the gallery, registers itself as observer of each returned Media, and sets the slider count.
 * A thumbnail view is added only when a Media later notifies, and only if its big photo bitmap
 * exists. Tapping a thumbnail opens the media module's GalleryActivity at that item.
 */
package couk.basedating.datingpro.modules.media.models;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import couk.basedating.application.Base;
import couk.basedating.application.models.Slider;
import couk.basedating.datingpro.modules.media.R;
import couk.basedating.datingpro.modules.media.api.MediaApiClient;
import couk.basedating.datingpro.modules.media.handlers.MediaResponseHandler;

import java.util.Observable;
import java.util.Observer;

public class MediaSlider extends Slider implements Observer {
    private LinearLayout mLayout;
    private int mUserId;
    private String mUserName;

    public MediaSlider(int userId, String userName, View rootView) {
        super(rootView);

        // rootView must contain slider_content as a LinearLayout, or the cast throws.
        mLayout     = (LinearLayout)rootView.findViewById(R.id.slider_content);
        mUserId     = userId;
        mUserName   = userName;

        MediaApiClient.getInstance().getUserGallery(userId, new MediaResponseHandler() {
            @Override
            public void onSuccess(Media[] result, int totalCount) {
                for (Media media : result) {
                    media.addObserver(MediaSlider.this);
                }
                // Uses the server's totalCount rather than the length of result.
                setCount(totalCount);
            }

            @Override
            public void onFailure(String[] msg) {

            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        Log.d("Upload image1", "Upload image");
        // Every notification from a Media, like changes included, appends another view for it.
        addImage((Media) observable);
    }

    public void showGallery(Media media) {
        Bundle bundle = new Bundle();

        // GalleryActivity receives the owner's id and name plus the tapped media id.
        bundle.putInt("user_id", mUserId);
        bundle.putInt("media_id", media.getId());
        bundle.putString("user_name", mUserName);

        Base.getInstance().startModuleActivity("media", "GalleryActivity", bundle);
    }

    public void addImage(final Media media) {
        Bitmap bitmap = media.getPhoto().get("big");

        // A null big bitmap adds nothing.
        if (bitmap != null) {
            ImageView iv = new ImageView(mLayout.getContext());
            iv.setPadding(0, 0, 4, 0);
            // Scaled to 150x150 with filtering, ignoring aspect ratio, with 4 px of right padding.
            iv.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 150, 150, true));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGallery(media);
                }
            });

            mLayout.addView(iv);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Drops each child's drawable before the superclass finalizer runs.
        final int count = mLayout.getChildCount();

        for (int i = 0; i < count; i++) {
            ((ImageView)mLayout.getChildAt(i)).setImageDrawable(null);
        }

        super.finalize();
    }
}
