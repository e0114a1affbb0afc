/*
 * Shows the match screen from intent extras: a localized headline with the other user's name, both
 * users' avatars under the same round overlay, and two buttons. One button opens LikeMeActivity in
 * the like_me module, the other opens a chat with that user. Setup stops early, leaving the layout
 * unfilled, when the intent is missing or its user_id is 0.
 */
package couk.basedating.datingpro.modules.like_me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Settings;

/**
 * Activity shown when two users like each other
 */
public class MatchActivity extends BaseActivity {

    @Override
    public int getActivityLayout() {
        return R.layout.content_match;
    }

    @Override
    public boolean isBackNavigation() { return true; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned ahead of super.onCreate, so the base class already has the value when its
        // onCreate runs.
        noHistory = true;
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        final String name = intent.getStringExtra("name");
        // A missing user_id falls back to 0, which ends setup before any view is filled.
        final int userId = intent.getIntExtra("user_id", 0);
        if (userId == 0) {
            return;
        }

        ImageView userLogo1 = (ImageView) findViewById(R.id.user_logo_1);
        ImageView userLogo2 = (ImageView) findViewById(R.id.user_logo_2);

        ImageView roundLogo1 = (ImageView) findViewById(R.id.round_1);
        ImageView roundLogo2 = (ImageView) findViewById(R.id.round_2);

        TextView tvMatchText = (TextView) findViewById(R.id.matchText);
        TextView tvStartConv = (TextView) findViewById(R.id.tvStartConv);
        TextView tvKeepSurf = (TextView) findViewById(R.id.tvKeepSurf);
        TextView tvOr = (TextView) findViewById(R.id.tvOr);



        LanguagePages langs = LanguagePages.getInstance();
        // Each text is looked up in LanguagePages by key, with the packaged string resource passed
        // as the second argument.
        getSupportActionBar().setTitle(langs.get("title_match", getString(R.string.title_activity_match)));

        String matchText = langs.get("text_match", getString(R.string.text_match)).replace("[name]", name);
        String startConvText = langs.get("text_start_conv", getString(R.string.start_conv));
        String keepSurfText = langs.get("text_keep_surf", getString(R.string.keep_surf));
        String orText = langs.get("text_or", getString(R.string.or));

        tvMatchText.setText(matchText);
        tvStartConv.setText(startConvText);
        tvKeepSurf.setText(keepSurfText);
        tvOr.setText(orText);

        // The size is in raw pixels, so both avatars and overlays are scaled to 100 by 100 pixels
        // whatever the screen density.
        int imgSizePx = 100;
        // Decoded and scaled once, then reused as the overlay for both avatars.
        Bitmap whiteRound = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ava_round), imgSizePx, imgSizePx, true);

        // The own avatar comes from the static Settings.mUserLogoBitmap; when it is null, the
        // first slot gets neither an avatar nor the round overlay.
        if (Settings.mUserLogoBitmap != null) {
            userLogo1.setImageBitmap(Bitmap.createScaledBitmap(Settings.mUserLogoBitmap, imgSizePx, imgSizePx, true));
            roundLogo1.setImageBitmap(whiteRound);
        }

        // user_icon holds the image URL of the other user's big thumb.
        Picasso.with(this).load(intent.getStringExtra("user_icon")).resize(imgSizePx, imgSizePx).into(userLogo2);
        // Unlike the first slot, the second overlay is set even if the image load fails.
        roundLogo2.setImageBitmap(whiteRound);

        LinearLayout btnConversation = (LinearLayout) findViewById(R.id.btnConversation);
        LinearLayout btnSurf = (LinearLayout) findViewById(R.id.btnSurf);

        btnSurf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("like_me", "LikeMeActivity");
            }
        });

        btnConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                // userId and name are the finals captured from the intent, passed on as contact_id
                // and contact_name to ChatActivity in the im module.
                params.putInt("contact_id", userId);
                params.putString("contact_name", name);
                Base.getInstance().startModuleActivity("im", "ChatActivity", params);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the activity from showing an options menu.
        return false;
    }

}
