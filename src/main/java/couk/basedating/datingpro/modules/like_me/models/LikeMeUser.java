/*
 * Builds one card for a user inside a ViewFlipper and keeps the user and the card's views
 * together. The constructor adds a fresh container to the flipper, inflates the like_me_item
 * layout through a ViewStub, and fills in the name line and the photo. If the user's "big" icon is
 * already present it is scaled at once. Otherwise a UserLogo observer waits on the User and fills
 * the photo when the User notifies, so images that arrive later still reach the card.
 */
package couk.basedating.datingpro.modules.like_me.models;

import android.content.Context;
import android.graphics.Bitmap;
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

import couk.basedating.datingpro.modules.like_me.R;
import couk.basedating.datingpro.modules.users.models.User;

import java.util.Observable;
import java.util.Observer;

public class LikeMeUser {
    private User mUser;
    private TextView nameView;
    private ViewStub stub;

    /**
     * imgSize is both the width and height of the scaled photo, so the photo is always square.
     */
    public LikeMeUser(ViewFlipper flipper, User user, int imgSize) {
        Context context = flipper.getContext();
        this.mUser = user;
        LinearLayout listContainer = new LinearLayout(context);
        this.stub = new ViewStub(context);
        flipper.addView(listContainer);
        this.stub.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        this.stub.setLayoutResource(R.layout.like_me_item);
        listContainer.addView(this.stub);
        // The stub must already be in a parent before inflate() is called, which is why it is
        // added to listContainer first.
        View view = this.stub.inflate();
        ImageView photoImageView = (ImageView) view.findViewById(R.id.photo);
        String userName = user.getName();
        SpannableStringBuilder name = new SpannableStringBuilder(userName + context.getString(R.string.separator) + " " + user.getAge());
        // The colour span starts right after the name, so only the separator, space and age are
        // recoloured. For the name Ann, the span runs from index 3 to the end of the text.
        name.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_main_color)), userName.length(), name.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        this.nameView = (TextView) view.findViewById(R.id.name);
        this.nameView.setText(name);
        // "big" is the icon key read here and again in UserLogo.update, so both paths show the
        // same image size.
        Bitmap image = user.getIcon().get("big");
        if (image != null) {
            photoImageView.setImageBitmap(Bitmap.createScaledBitmap(image, imgSize, imgSize, true));
        } else {
            new UserLogo(user, photoImageView, imgSize);
        }
    }

    public View getView() {
        return this.stub;
    }

    public User getUser() {
        return this.mUser;
    }

    /**
     * Observer that fills the photo view once the User's big icon is available; until then the
     * view keeps whatever the layout gave it.
     */
    class UserLogo implements Observer {
        private ImageView mImageView;
        private int mSize;

        public UserLogo(User user, ImageView imageIcon, int size) {
            this.mImageView = imageIcon;
            this.mSize = size;
            // Registering with the User ties this observer's lifetime to the User, so the card
            // itself does not need to hold a reference to it.
            user.addObserver(this);
        }

        /**
         * The cast assumes the observer is only registered on a User. Notifications that come
         * before the icon exists are ignored and leave the view unchanged.
         */
        public void update(Observable observable, Object data) {
            User user = (User) observable;
            Bitmap image = user.getIcon().get("big");
            if (image != null) {
                this.mImageView.setImageBitmap(Bitmap.createScaledBitmap(image, this.mSize, this.mSize, true));
            }
        }

        /**
         * Clears the image from the view when this observer is finalized.
         */
        protected void finalize() throws Throwable {
            this.mImageView.setImageDrawable(null);
            super.finalize();
        }
    }
}
