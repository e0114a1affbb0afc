/*
 * Home screen for a logged-in user. onCreate returns early when checkUserLogin(true) fails;
 * otherwise it starts the BackendManager loop, arranges the views for the current orientation,
 * links each navigation tile to an activity and requests the featured users. getActivityLayout
 * picks the layout resource with the same orientation check. Featured users arrive asynchronously
 * from UsersApiClient, and each becomes a small vertical block with a picture and a name, appended
 * to mFeatured; tapping the picture opens that user's profile. Activity results are passed on to a
 * CallbackManager when one is set.
 */
package couk.basedating.datingpro;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.squareup.picasso.Picasso;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.backend.models.BackendManager;
import couk.basedating.datingpro.modules.users.api.UsersApiClient;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;
import couk.basedating.datingpro.modules.users.models.User;

public class MainActivity extends BaseActivity {

    private static final int COLUMN_OF_LANDSCAPE = 3;
    private static final int COLUMN_OF_PORTRATE = 2;
    /**
     * The featured strip; onCreate assigns it before populateFeatured runs, and the request
     * callback then adds views to it.
     */
    LinearLayout mFeatured;
    CallbackManager callbackManager;

    private static final String SEARCH_FILTERS = "filters";

    @Override
    public int getActivityLayout(){
        // Picks the horizontal layout for landscape; any other orientation, undefined included,
        // gets the vertical one.
        int orientation = this.getResources().getConfiguration().orientation;
        Configuration cfg = this.getResources().getConfiguration();

        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return R.layout.content_main_horizontal;
        }
        else {
            return R.layout.content_main_vertical;
        }
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_home;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the login check fails nothing below runs, so the backend loop is not started and no
        // views are looked up.
        if (!checkUserLogin(true)) {
            return;
        }
        // start() marks the manager active and, when no call is in flight, moves the next tick to
        // timeout seconds from now; nothing is sent at once.
        BackendManager.getInstance().start();
        mFeatured = (LinearLayout) findViewById(R.id.featured);
        LinearLayout mainContainer = (LinearLayout) findViewById(R.id.main);
        LinearLayout col1 = (LinearLayout) findViewById(R.id.col1);
        LinearLayout col2 = (LinearLayout) findViewById(R.id.col2);
        int orientation = this.getResources().getConfiguration().orientation;
        Configuration cfg = this.getResources().getConfiguration();
        LinearLayout.LayoutParams layout;
        
        // Landscape: main is a horizontal row with weight sum 4, the featured users stack
        // vertically in a wrap-content scroll view, and the heading is centred.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mainContainer.setWeightSum(4);
            mainContainer.setOrientation(LinearLayout.HORIZONTAL);
            mFeatured.setOrientation(LinearLayout.VERTICAL);
            HorizontalScrollView hs = (HorizontalScrollView) findViewById(R.id.featured_scroll);
            layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            hs.setLayoutParams(layout);
            TextView staticText = (TextView) findViewById(R.id.featuredText);
            // setTextAlignment needs API 17 (JELLY_BEAN_MR1); on older devices the heading keeps
            // the alignment from its layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                staticText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
        }
        else {
            // Portrait: main is vertical with weight sum 3, both columns fill the width, and the
            // featured users scroll in one horizontal row with the heading at text start.
            mainContainer.setWeightSum(3);
            mainContainer.setOrientation(LinearLayout.VERTICAL);
            layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // col1 and col2 share one params object, and a new one is built for the scroll view.
            col1.setLayoutParams(layout);
            col2.setLayoutParams(layout);
            mFeatured.setOrientation(LinearLayout.HORIZONTAL);
            HorizontalScrollView hs = (HorizontalScrollView) findViewById(R.id.featured_scroll);
            layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            hs.setLayoutParams(layout);
            TextView staticText = (TextView) findViewById(R.id.featuredText);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                staticText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }
        }

        // Each tile opens an activity by module name and class name. The tile variable is reused for
        // every tile.
        LinearLayout tile = (LinearLayout) findViewById(R.id.search);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        tile = (LinearLayout) findViewById(R.id.messages);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("im", "ImActivity");
            }
        });

        tile = (LinearLayout) findViewById(R.id.likeme);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("like_me", "LikeMeActivity");
            }
        });

        tile = (LinearLayout) findViewById(R.id.viewedme);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("my_guests", "MyGuestsActivity");
            }
        });

        tile = (LinearLayout) findViewById(R.id.favourites);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("friendlist", "FriendsActivity");
            }
        });

        tile = (LinearLayout) findViewById(R.id.profile);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("users", "MyProfileActivity");
            }
        });

        tile = (LinearLayout) findViewById(R.id.contactus);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feedback screen is an application activity, so it is started by class name
                // alone, with no module.
                Base.getInstance().startApplicationActivity("FeedbackActivity");
            }
        });

        tile = (LinearLayout) findViewById(R.id.services);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("users_payments", "ServicesActivity");
            }
        });

        tile = (LinearLayout) findViewById(R.id.logout);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("users", "LogoutActivity");
            }
        });

        // Called after all tiles are wired; the featured strip fills in later, when the request
        // completes.
        populateFeatured();

        ImageView logo = (ImageView) findViewById(R.id.logo);
        TextView logoName = (TextView) findViewById(R.id.text);
        ImageView likeButton = (ImageView) findViewById(R.id.like);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands a fixed web address to whichever app can view it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/app-page/"));
                MainActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Each call appends new blocks to mFeatured and removes none, so a second call would show
     * every featured user twice.
     */
    private void populateFeatured(){
        UsersApiClient.getInstance().getFeatured(
            new UsersResponseHandler() {
                @Override
                public void onSuccess(final User[] data){
                    // The 70 is passed through Base.dipToPixels with the application context, and
                    // the result is the edge length of each square icon.
                    int size = Base.dipToPixels(Base.getInstance().getApplicationContext(), 70);
                    // user is final, so each icon's listener opens the profile of its own user.
                    for(final User user : data){
                        /**
                         * Container layout
                         */
                        LinearLayout container = new LinearLayout(mFeatured.getContext());
                        container.setOrientation(LinearLayout.VERTICAL);
                        /**
                         * User icon
                         */
                        ImageView icon = new ImageView(mFeatured.getContext());
                        icon.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                Bundle params = new Bundle();
                                // The profile activity receives the user's id under the key id.
                                params.putInt("id", user.getId());
                                Base.getInstance().startModuleActivity("users", "ProfileActivity", params);
                            }
                        });

                        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // A 16 px bottom margin keeps the picture apart from the name, and the
                        // gravity centres it in the vertical container.
                        layout.setMargins(0, 0, 0, 16);
                        layout.gravity = Gravity.CENTER;
                        icon.setLayoutParams(layout);
                                // Picasso loads the big image variant asynchronously, shows the
                                // dummy logo while loading and on error, and resizes the image to
                                // size by size before setting it on the icon.
                                Picasso
                                    .with(MainActivity.this)
                                    .load(user.getIcon().getImagePath("big"))
                                    .placeholder(R.drawable.user_logo_dummy)
                                    .error(R.drawable.user_logo_dummy)
                                    .resize(size, size)
                                    .into(icon);
                        container.addView(icon);
                        /**
                         * User name
                         */
                        TextView name = new TextView(mFeatured.getContext());
                        name.setText(user.getName());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        container.addView(name);

                        // Blocks appear in the same order as the users in data.
                        mFeatured.addView(container);
                    }
                }

                @Override
                public void onFailure(String[] errors) {
                    // A failure with an empty error array shows nothing.
                    if(errors.length > 0) {
                        showMessages(errors);
                    }
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed to the CallbackManager only when one has been assigned.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected LanguagePages setLangs(){
        LanguagePages pages = super.setLangs();
        // The title comes from the home key, with the text_home resource string passed as the
        // default.
        getSupportActionBar().setTitle(pages.get("home", getString(R.string.text_home)));
        return pages;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
