/*
 * Shows one user's gallery as a swipeable ViewFlipper, opened with user_id, media_id and user_name
 * extras. populateData loads the gallery asynchronously, builds one GalleryPhoto per item and
 * jumps to the requested media. The position and count fields are shared by the swipe handler, the
 * animation listener, the title counter and the options menu, so each change of photo goes through
 * showPhoto to refresh them. The owner of the gallery gets delete and edit actions, and other
 * viewers get a spam report action. A tap opens the current item full screen in ViewImageActivity.
 */
package couk.basedating.datingpro.modules.media;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.History;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.modules.media.api.MediaApiClient;
import couk.basedating.datingpro.modules.media.handlers.MediaResponseHandler;
import couk.basedating.datingpro.modules.media.models.GalleryPhoto;
import couk.basedating.datingpro.modules.media.models.Media;
import couk.basedating.datingpro.modules.users.models.AuthUser;

import java.util.ArrayList;

public class GalleryActivity extends BaseActivity {

    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

    private GestureDetector detector;
    private ViewFlipper mPhotos;

    private int count = 0;
    private boolean edit = false;

    /**
     * Index in this list is expected to match the child index in mPhotos, since deletion removes
     * both at the same position.
     */
    private ArrayList<GalleryPhoto> photos = new ArrayList<GalleryPhoto>();
    /**
     * Zero-based index of the photo shown; the title displays it as position + 1.
     */
    private int position = 0;
    private int userId;
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The detector must exist before the touch listener and dispatchTouchEvent below use it.
        this.detector = new GestureDetector(this, new SwipeGestureDetector());

        mPhotos = (ViewFlipper) findViewById(R.id.photos);

        mPhotos.setInAnimation(this, android.R.anim.fade_in);
        mPhotos.setOutAnimation(this, android.R.anim.fade_out);

        mPhotos.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With nothing loaded there is nothing to swipe or tap, so events are not fed to
                // the detector.
                if(photos.size() == 0) return false;

                detector.onTouchEvent(event);
                return  false;
            }
        });

        // Only the in-animation's end is observed, so position and title update once a swipe's
        // fade-in finishes, from whichever child the flipper now displays.
        mPhotos.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showPhoto(mPhotos.getDisplayedChild());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Bundle extras = this.getIntent().getExtras();

        // Without extras there is no gallery to show, so the user is sent to MainActivity instead.
        if(extras == null) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        this.userId = extras.getInt("user_id", 0);
        int photoId = extras.getInt("media_id", 0);
        userName = extras.getString("user_name");

        if(userName == null) userName = "";

        // A missing id reads as 0, which is treated as invalid.
        if(this.userId == 0 || photoId == 0) {
            Base.getInstance().startApplicationActivity("MainActivity");
        } else {
            // Edit mode is on only when the gallery belongs to the logged-in user, which picks
            // media_menu over spam_menu later.
            if(this.userId == AuthUser.getInstance().load().getId()) this.edit = true;
            this.populateData(this.userId, photoId);
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_gallery;
    }

    @Override
    protected LanguagePages setLangs() {
        // Sets the title counter when language strings are applied; before the gallery loads,
        // count is still 0.
        return setHeader(super.setLangs());
    }

    private void populateData(int id, final int photoId) {

        // The callback runs after the request, so count, photos and position stay empty or zero
        // until it arrives.
        MediaApiClient.getInstance().getUserGallery(id, new MediaResponseHandler() {
            @Override
            public void onSuccess(Media[] media, int total) {
                count = total;

                // An empty gallery leaves count at 0 and adds no photos, so touch handling stays
                // disabled.
                if(total == 0) return;

                int width;

                // Uses the flipper's width in landscape and its height otherwise, capped at 300,
                // as the size for each photo; for example a 720-pixel height gives 300.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                    width = mPhotos.getWidth();
                }
                else width = mPhotos.getHeight();

                if(width > 300) width = 300;

                for (Media m : media) {
                    addPhoto(m, width);

                    // Records the index of the requested media; if none matches, position keeps
                    // its earlier value, and if several match, the last one wins.
                    if(m.getId() == photoId) position = photos.size() - 1;
                }

                // The flipper and the title are set directly here because no swipe animation runs
                // for the initial jump.
                mPhotos.setDisplayedChild(position);
                showPhoto(position);
            }

            @Override
            public void onFailure(String[] messages) {
                showMessages(messages);
            }
        });
    }

    private void onPhotoClick() {
        GalleryPhoto p = photos.get(position);

        String url = p.getMedia().getFileUrl();
        String photoName = p.getMedia().getName();
        int photoId = p.getMedia().getId();
        String mediaType = p.getMedia().getType();

        Bundle bundle = new Bundle();
        bundle.putInt("user_id", userId);
        bundle.putInt("media_id", photoId);
        bundle.putString("media_type", mediaType);

        // Embedded media pass their embed markup in image_url instead of a file URL, which
        // ViewImageActivity loads as HTML.
        bundle.putString("image_url", (mediaType.equals("gallery_embed") ? p.getMedia().getEmbed() : url));
        bundle.putString("media_name", photoName);
        bundle.putString("user_name", userName);

        // Marks the viewer as opened from a gallery, so its back button returns here with user_id,
        // media_id and user_name.
        bundle.putBoolean("is_gallery", true);

        Base.getInstance().startModuleActivity("media", "ViewImageActivity", bundle);
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Normal dispatch runs first, then each event also goes to the swipe detector, whose
        // result becomes the return value.
        super.dispatchTouchEvent(ev);
        return detector.onTouchEvent(ev);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        if(edit)
            getMenuInflater().inflate(R.menu.media_menu, menu);
        else
            getMenuInflater().inflate(R.menu.spam_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Owners see delete and edit with localized titles that fall back to string resources;
        // delete is hidden when position is past the end of the list.
        if(edit) {
            if(photos.size()  > position) {
                menu.findItem(R.id.action_photo_delete).setVisible(true).setTitle(LanguagePages.getInstance().get("gallery_btn_delete", getString(R.string.action_photo_delete)));
                menu.findItem(R.id.action_photo_edit).setVisible(true).setTitle(LanguagePages.getInstance().get("text_edit_photo", getString(R.string.action_photo_edit)));
            }
            else {
                menu.findItem(R.id.action_photo_delete).setVisible(false);
            }
        }
        else {
            // Other viewers see the spam mark action only for an item not already marked; the
            // unmark action stays hidden in both cases.
            if(photos.size() > position && !photos.get(position).getMedia().isSpamMarked()) {
                menu.findItem(R.id.action_spam_mark).setVisible(true)
                    .setTitle(LanguagePages.getInstance().get("action_spam_mark", getString(R.string.action_spam_mark)));
                menu.findItem(R.id.action_spam_unmark).setVisible(false);
            }
            else {
                menu.findItem(R.id.action_spam_mark).setVisible(false);
                menu.findItem(R.id.action_spam_unmark).setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_photo_delete)
        {
            // The index check guards against a menu tap before the gallery has loaded.
            if(position < photos.size()) {
                MediaApiClient.getInstance().deleteImage(photos.get(position).getMedia(), new MediaResponseHandler() {
                    @Override
                    public void onSuccess(String messages[]) {
                        // Removes the same index from the list and the flipper so they stay
                        // aligned.
                        photos.remove(position);
                        mPhotos.removeViewAt(position);
                        count--;
                        // Deleting the last item leaves the screen through History; otherwise
                        // position is clamped, for example count 3 at position 2 becomes count 2
                        // at position 1.
                        if (count == 0) History.getInstance().back();
                        else {
                            if (position >= count) position = count - 1;
                            showMessages(messages);
                        }
                    }

                    @Override
                    public void onFailure(String[] messages) {
                        showMessages(messages);
                    }
                });
            }
        }

        if (id == R.id.action_photo_edit)
        {
            if(position < photos.size()) {
                Bundle bundle = new Bundle();
                bundle.putInt("id", photos.get(position).getMedia().getId());
                bundle.putString("user_name", userName);
                Base.getInstance().startModuleActivity("media", "EditImageGalleryActivity", bundle);
            }
        }

        if (id == R.id.action_spam_mark) {
            if(position < photos.size()) {
                Bundle bundle = new Bundle();
                bundle.putString("type_gid", "media_object");
                bundle.putInt("object_id", photos.get(position).getMedia().getId());
                bundle.putInt("user_id", this.userId);
                bundle.putString("user_name", userName);

                Base.getInstance().startModuleActivity("spam", "SpamActivity", bundle);
            }
            // Consumes the item and rebuilds the menu even when no photo is present.
            invalidateOptionsMenu();
            return true;
        }

        if(id == R.id.action_spam_unmark) {
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void addPhoto(Media m, int size) {
        // The GalleryPhoto is built with the flipper, the owner flag and the size computed in
        // populateData.
        GalleryPhoto p = new GalleryPhoto(mPhotos, userName, edit, m, size);
        photos.add(p);
    }

    private void showPhoto(int position) {
        // Shadows the field on purpose: the given index becomes the current one, then the title
        // counter and menu are recomputed for it.
        this.position = position;
        LanguagePages l = LanguagePages.getInstance();
        setHeader(l);
        invalidateOptionsMenu();
    }

    private LanguagePages setHeader(LanguagePages l) {
        String header = l.get("header_file");
        String counter = l.get("n_of_m");

        // Turns the localized [n] and [m] placeholders into format slots, so "[n] of [m]" with
        // position 1 and count 5 gives "2 of 5".
        counter = counter.replace("[n]", "%d").replace("[m]", "%d");

        // If either localized string is empty, the resource string photo_of is used as the format
        // instead, with the same two arguments.
        if(header.isEmpty() || counter.isEmpty())
            counter = getString(R.string.photo_of);
        else
            counter = header + " " + counter;

        getSupportActionBar().setTitle(String.format(counter, position + 1, count));

        return l;
    }

    @Override
    protected void onDestroy() {
        // The list is cleared before the activity's own teardown.
        this.photos.clear();
        super.onDestroy();
        // The delegate is torn down after the superclass.
        getDelegate().onDestroy();
    }

    private final class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps on the current photo's likes box or on the toolbar are left to those views; any
            // other tap opens the viewer.
            if(photos.size() == 0) return false;
            // Raw screen coordinates are used because isPointInsideView compares against on-screen
            // locations.
            if(isPointInsideView(e.getRawX(), e.getRawY(), photos.get(position).likesBox)) return false;
            if(isPointInsideView(e.getRawX(), e.getRawY(), toolbar)) return false;
            onPhotoClick();
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();

            // Counts as a swipe only when horizontal movement dominates and both distance and
            // speed exceed 100; for example dx -150, dy 40, vx -500 shows the next photo, while a
            // rightward swipe shows the previous one.
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (distanceX > 0)
                    mPhotos.showPrevious();
                else
                    mPhotos.showNext();
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Reports every press as handled so the detector goes on to detect taps and flings for
            // the rest of the gesture.
            return true;
        }
    }

    /**
     * The bounds check is strict, so edge pixels count as outside; a view at (10, 20) sized 100 by
     * 50 accepts x from 11 to 109 and y from 21 to 69.
     */
    public static boolean isPointInsideView(float x, float y, View view) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        // point is inside view bounds
        if((x > viewX && x < (viewX + view.getWidth())) &&
                (y > viewY && y < (viewY + view.getHeight()))) {
            return true;
        } else {
            return false;
        }
    }

}
