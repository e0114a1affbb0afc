/*
 * Builds one page of a ViewFlipper for a Media item and keeps its like icon and count in step with
 * that Media. The constructor wraps a ViewStub in a new LinearLayout, inflates a layout chosen by
 * API level, fills the caption and like views, and registers as an Observer of the Media, so each
 * notification redraws the like state. Tapping the heart calls like or unlike on the Media. When
 * the "great" bitmap is not loaded yet, a GalleryPhotoImage observer sets it once a later
 * notification finds it.
 */
package couk.basedating.datingpro.modules.media.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import couk.basedating.application.Base;
import couk.basedating.datingpro.modules.media.R;

import java.text.SimpleDateFormat;
import java.util.Observable;
import java.util.Observer;

public class GalleryPhoto implements Observer {
    private Media mMedia;
    private ImageView mImageView;
    public LinearLayout likesBox;
    private ImageView likesView;
    private TextView likesCountView;
    private TextView nameView;
    private TextView ageView;
    private ViewStub stub;

    /**
     * size is used as both width and height, so the photo is always scaled to a square.
     */
    public GalleryPhoto(ViewFlipper v, String text, boolean hideLikes, final Media media, int size) {
        mMedia = media;
        LinearLayout container = new LinearLayout(v.getContext());
        stub = new ViewStub(v.getContext());
        // The container joins the flipper before the stub is placed in it. The stub needs a parent
        // ViewGroup by the time inflate() is called below.
        v.addView(container);
        stub.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // Pre-Lollipop devices get the KitKat layout
        if (Build.VERSION.SDK_INT >= 21) {
            stub.setLayoutResource(R.layout.gallery_item);
        } else {
            stub.setLayoutResource(R.layout.gallery_item_kitkat);
        }
        container.addView(stub);

        View inflated = stub.inflate();

        mImageView = (ImageView) inflated.findViewById(R.id.photo);
        likesBox = (LinearLayout) inflated.findViewById(R.id.likesBox);

        Context context = Base.getInstance().getApplicationContext();
        // The pattern gives a short month name, a two-digit day, then a comma and the year with no
        // space between them, in the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd,yyyy");
        String dateString = dateFormat.format(media.getDateCreated());

        SpannableStringBuilder str = new SpannableStringBuilder(text + context.getString(R.string.separator) + " " + dateString);
        // The span runs from text.length() to the end, so only the separator and date get
        // text_main_color. For text "abc" the span covers index 3 onward.
        str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_main_color)), text.length(), str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        nameView = (TextView) inflated.findViewById(R.id.name);
        nameView.setText(str);

        likesView = (ImageView) inflated.findViewById(R.id.like);
        likesCountView = (TextView) inflated.findViewById(R.id.likesCount);

        likesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only changes the Media. The icon and count are redrawn when the Media
                // notifies its observers and update() runs.
                if (media.isLikesAdded()) {
                    media.unlike();
                } else {
                    media.like();
                }
            }
        });

        if (hideLikes) {
            // This local lookup finds the same view as the likesBox field, so the field then
            // refers to a hidden box.
            LinearLayout likesBox = (LinearLayout) inflated.findViewById(R.id.likesBox);
            likesBox.setVisibility(View.GONE);
        }

        // Shows the current like state before registering. update() covers later changes.
        setLikes(media);
        media.addObserver(this);

        Bitmap bitmap = media.getPhoto().get("great");
        if (bitmap != null) {
            mImageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, size, size, true));
        } else {
            // The helper is not stored here. It stays reachable through the Media's observer list,
            // which is what lets it set the bitmap later.
            new GalleryPhotoImage(media, mImageView, size);
        }
    }

    public Media getMedia() {
        return mMedia;
    }

    /**
     * Before Lollipop the heart icon is left unchanged and only the count is refreshed.
     */
    @Override
    public void update(Observable obj, Object data) {
        Media media = (Media) obj;
        if (media.isLikesAdded()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                likesView.setImageResource(R.drawable.ic_heart_white);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                likesView.setImageResource(R.drawable.ic_heart_o_white);
            }
        }
        likesCountView.setText(String.valueOf(media.getLikesCount()));
    }

    /**
     * Same drawing as update(), used once in the constructor for the state at creation time.
     */
    private void setLikes(Media media) {
        if (media.isLikesAdded()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                likesView.setImageResource(R.drawable.ic_heart_white);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                likesView.setImageResource(R.drawable.ic_heart_o_white);
            }
        }
        likesCountView.setText(String.valueOf(media.getLikesCount()));
    }

    @Override
    protected void finalize() throws Throwable {
        // Drops the image drawable when this object is collected.
        mImageView.setImageDrawable(null);
        super.finalize();
    }

    /**
     * Inner (non-static) observer that retries setting the photo on every Media notification, like
     * changes included. It rescales the "great" bitmap each time that bitmap is present.
     */
    class GalleryPhotoImage implements Observer {
        private ImageView mImageView;
        private int mSize;

        public GalleryPhotoImage(Media media, ImageView mImageView, int size) {
            this.mImageView = mImageView;
            this.mSize = size;
            media.addObserver(this);
        }

        @Override
        public void update(Observable obj, Object data) {
            Media media = (Media) obj;
            Bitmap bitmap = media.getPhoto().get("great");
            // A notification that arrives before the bitmap exists changes nothing, and a later
            // one can still set it.
            if (bitmap != null) {
                mImageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, mSize, mSize, true));
            }
        }

        @Override
        protected void finalize() throws Throwable {
            mImageView.setImageDrawable(null);
            super.finalize();
        }
    }
}
