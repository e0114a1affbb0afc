package couk.basedating.datingpro.modules.like_me;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Messages;
import couk.basedating.datingpro.modules.like_me.api.LikeMeApiClient;
import couk.basedating.datingpro.modules.like_me.handlers.LikeMeResponseHandler;
import couk.basedating.datingpro.modules.like_me.models.LikeMeUser;
import couk.basedating.datingpro.modules.users.models.AuthUser;
import couk.basedating.datingpro.modules.users.models.User;

import java.util.ArrayList;

/**
 * Activity for liking or skipping suggested users
 */
public class LikeMeActivity extends BaseActivity {

    /**
     * Holds one child view per suggested user. Child 0 is the card in front.
     */
    private ViewFlipper mCardView;

    private LinearLayout mLikeMeLayout;
    private LinearLayout mNoUsersLayout;
    private Button mReloadBtn;
    private TextView mNoUsers;
    private Button mSearch;
    private Button mLikeView;
    private Button mSkipView;
    private Button mBtnInfo;

    /**
     * Number of cards still shown. Like, skip and swipe do nothing while it is 0. It must stay in
     * step with users and the flipper children, whose index 0 is the front card.
     */
    private int count = 0;
    private ArrayList<LikeMeUser> users = new ArrayList<>();
    private int position = 0;

    private GestureDetector detector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not logged in: stop before any view is looked up.
        if ( ! checkUserLogin(true)) { return; }

        // Inactive accounts get a queued message and are sent to their profile. Returning here
        // leaves every view field null.
        if ( ! AuthUser.getInstance().getActivity()) {
            Messages.getInstance().add(LanguagePages.getInstance().get("text_activate", getString(R.string.text_activate)));
            Base.getInstance().startModuleActivity("users", "MyProfileActivity");
            return;
        }

        detector = new GestureDetector(this, new SwipeGestureDetector());

        mLikeMeLayout = (LinearLayout) findViewById(R.id.like_me_layout);
        mLikeMeLayout.setVisibility(View.GONE);
        mNoUsersLayout = (LinearLayout) findViewById(R.id.no_users_layout);
        mNoUsersLayout.setVisibility(View.GONE);
        mCardView = (ViewFlipper) findViewById(R.id.card);
        if (mCardView != null) {
            mCardView.setInAnimation(this, android.R.anim.fade_in);
            mCardView.setOutAnimation(this, android.R.anim.fade_out);
            mCardView.getInAnimation().setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

            });
        }

        mReloadBtn = (Button) findViewById(R.id.reloadBtn);
        mReloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNoUsersLayout.setVisibility(View.GONE);
                // Reload empties the list and resets count before asking the server for a fresh
                // set.
                users.clear();
                count = 0;
                showProgress(true);
                populateData(true);
            }
        });

        mNoUsers = (TextView) findViewById(R.id.no_users);
        mSearch = (Button) findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        mLikeView = (Button) findViewById(R.id.like);
        mLikeView.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guard so a tap with no cards left never reaches users.get(0).
                if(count > 0) {
                    actionLike();
                }
            }
        });

        mSkipView = (Button) findViewById(R.id.skip);
        mSkipView.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(count > 0) {
                    removeUser();
                }
            }
        });

        mBtnInfo = (Button) findViewById(R.id.btnInfo);
        mBtnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                // The front card is users index 0.
                params.putInt("id", users.get(0).getUser().getId());
                Base.getInstance().startModuleActivity("users", "ProfileActivity", params);
            }
        });

        showProgress(true);
        populateData(false);
    }


    private void actionLike() {
        // Captured before the request so the match screen still shows the liked user after
        // removeUser drops the front card.
        final User user = users.get(0).getUser();
        final LikeMeUser likeMeUser = users.get(0);
        LikeMeApiClient.getInstance().likeUser(user, new LikeMeResponseHandler() {

            @Override
            public void onSuccess(boolean isMatchUp) {
                removeUser();
                // Only a mutual like opens the match screen. An ordinary like just advances to the
                // next card.
                if (isMatchUp) {
                    Bundle params = new Bundle();
                    params.putString("user_icon", likeMeUser.getUser().getIcon().getImagePath("big"));
                    params.putString("name", likeMeUser.getUser().getName());
                    params.putInt("user_id", likeMeUser.getUser().getId());
                    Base.getInstance().startModuleActivity("like_me", "MatchActivity", params);
                }
            }


            @Override
            public void onFailure(String[] errors) {
                showMessages(errors);
            }
        });
    }

    @Override
    public int getActivityLayout() {
        // Landscape picks the horizontal layout; any other orientation picks the vertical one.
        int cfgOrientation =  getResources().getConfiguration().orientation;
        Configuration cfg = getResources().getConfiguration();
        if (cfgOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            return R.layout.content_like_me_horizontal;
        } else {
            return R.layout.content_like_me_vertical;
        }
    }


    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * MotionEvent coordinates are in pixels, so the thresholds are 100 px of travel and 100 px
         * per second of horizontal speed.
         */
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            Log.d("Distance", "DistanceX = " + distanceX);
            Boolean result = true;
            Boolean isLeftSwipe = false;

            if(distanceX < 0){
                isLeftSwipe = true;
            }

            // A left swipe likes the user, a right swipe skips them
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD && Math.abs(distanceX) > 0){
                // No cards left: ignore the fling.
                if(count <= 0) {
                    return false;
                }
                if(isLeftSwipe){
                    actionLike();
                }else{
                    removeUser();
                }
            }

            return false;
        }
    }


    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        getSupportActionBar().setTitle(langs.get("page_like_me", getTitle().toString()));
        mNoUsers.setText(langs.get("no_like_me_users", getString(R.string.no_like_me_users)));
        mSearch.setText(langs.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        mReloadBtn.setText(langs.get("action_reload", getString(R.string.action_reload)));
        return langs;
    }

    private void populateData(Boolean _reload) {
        LikeMeApiClient.getInstance().getUsers(_reload, new LikeMeResponseHandler() {

            @Override
            public void onSuccess(User[] _users) {
                // count takes the size of the new batch. A batch of 0 shows the empty layout
                // instead of cards.
                count = _users.length;
                if ((count) == 0)
                {
                    Log.d("LikeMe", "LikeMeCount 0");
                    showProgress(false);
                    mLikeMeLayout.setVisibility(View.GONE);
                    mNoUsersLayout.setVisibility(View.VISIBLE);
                } else {
                    mNoUsersLayout.setVisibility(View.GONE);
                    mLikeMeLayout.setVisibility(View.VISIBLE);

                    mCardView.invalidate();
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    for(User user : _users) {
                        // Each card is created with an image size of 200.
                        addUser(user, 200);
                    }
                    showProgress(false);

                    // Shows the first card. A marquee-ellipsized TextView scrolls only while
                    // selected, so the name is marked selected.
                    mCardView.setDisplayedChild(0);
                    mCardView.findViewById(R.id.name).setSelected(true);
                }
            }

            @Override
            public void onFailure(String[] messages) {
                showProgress(false);
                showMessages(messages);
                // On failure the empty layout is shown, which holds the reload button.
                mNoUsersLayout.setVisibility(View.VISIBLE);
            }

        });
    }




    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_like_me;
    }


    private void addUser(User user, int imageSize){
        users.add(new LikeMeUser(mCardView, user, imageSize));
    }

    /**
     * Drops the front card from the list and the flipper and decrements count. At 0 it switches to
     * the empty layout; otherwise it selects the next card's name for marquee scrolling.
     */
    private void removeUser(){
        if(users.size() > 0) {
            users.get(0).getView().setVisibility(View.GONE);
            users.remove(0);
        }
        mCardView.removeViewAt(0);
        count--;
        if(count == 0){
            mLikeMeLayout.setVisibility(View.GONE);
            mNoUsersLayout.setVisibility(View.VISIBLE);
        }else {
            mCardView.findViewById(R.id.name).setSelected(true);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.like_me_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int size = menu.size();
        // Hides every item the base menu added, so only the matches entry below stays visible.
        for (int i=0; i<size; i++) {
            menu.getItem(i).setVisible(false);
        }

        LanguagePages langs = LanguagePages.getInstance();

        menu.findItem(R.id.action_like_me_my_matches)
                .setVisible(true)
                .setTitle(langs.get("page_matches", getString(R.string.title_activity_matches)));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_like_me_my_matches) {
            Base.getInstance().startModuleActivity("like_me", "MatchesActivity");
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onDestroy() {
        // Drops the card list before the base class tears the activity down.
        users.clear();
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
