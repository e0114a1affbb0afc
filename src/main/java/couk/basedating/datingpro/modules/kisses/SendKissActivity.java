/*
 * Lets the user pick one kiss picture and send it, with an optional comment, to the user whose id
 * arrives in the "user_id" intent extra. onCreate asks the server for the available kisses. An
 * empty result queues a message and leaves. Otherwise populateKisses lays the kisses out in
 * wrapping rows of image views, each loaded through Kiss.setImage. Tapping an image stores its id
 * in kissId and moves the highlight to it. The send button refuses while kissId or userId is 0.
 * Otherwise it posts the escaped comment and goes back on success.
 */
package couk.basedating.datingpro.modules.kisses;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import couk.basedating.datingpro.R;
import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Messages;
import couk.basedating.application.models.Notifications;
import couk.basedating.datingpro.modules.kisses.api.KissesApiClient;
import couk.basedating.datingpro.modules.kisses.handlers.KissesResponseHandler;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class SendKissActivity extends BaseActivity {
    private ImageView lastChoosenKiss = null;
    private LinearLayout kissesContainer;
    private EditText comment;
    private Integer userId;
    /**
     * A value of 0 means no kiss has been chosen yet.
     */
    private int kissId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.kissesContainer = (LinearLayout) findViewById(R.id.kisses_container);
        this.comment = (EditText) findViewById(R.id.comment_kiss);

        Intent i = getIntent();

        // A missing extra gives 0, which blocks sending later.
        this.userId = i.getIntExtra("user_id", 0);

        KissesApiClient.getInstance().getKisses(this.userId, new KissesResponseHandler() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> response) {
                if (response.size() > 0) {
                    populateKisses(response);
                } else {
                    // The message is queued in Messages and the screen is left, since there is
                    // nothing to choose.
                    Messages.getInstance().add("There is no kisses yet!");
                    onBackPressed();
                }
            }

            @Override
            public void onFailure(String[] errorsMsg) {
                showMessages(errorsMsg);
            }
        });

        ((Button) this.findViewById(R.id.btn_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both ids must be set: a picture tapped and a recipient supplied.
                if (kissId == 0 || userId == 0) {
                    Notifications.getInstance().toast(getResources().getString(R.string.error_kiss_send));
                    return;
                }
                // escapeJava turns, for example, a line break into backslash-n. KissesAdapter
                // reverses this with unescapeJava when showing comments.
                KissesApiClient.getInstance().setKisses(userId, kissId,
                        StringEscapeUtils.escapeJava(comment.getText().toString()), new KissesResponseHandler() {
                    @Override
                    public void onSuccess() {
                        onBackPressed();
                    }

                    // Two success overloads exist. This one also queues the server's message
                    // before leaving.
                    @Override
                    public void onSuccess(String message) {
                        Messages.getInstance().add(message);
                        onBackPressed();
                    }

                    @Override
                    public void onFailure(String[] errorsMsg) {
                        showMessages(errorsMsg);
                    }
                });
            }
        });
    }

    private void populateKisses(ArrayList<Map<String, Object>> response) {
        // Widths are in pixels. 40 pixels of the container width are held back from the row limit.
        int containerMaxWidth = this.kissesContainer.getWidth() - 40;
        int kissImageWidth = Base.dipToPixels(this, 32);
        // Each image takes its width plus the 10-pixel left and right margins.
        int lineWidth = kissImageWidth + 20;

        LinearLayout.LayoutParams linksParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(kissImageWidth, kissImageWidth);
        imageParams.setMargins(10, 10, 10, 10);

        LinearLayout kissesLine = new LinearLayout(this);
        kissesLine.setLayoutParams(linksParams);
        kissesLine.setOrientation(LinearLayout.HORIZONTAL);
        this.kissesContainer.addView(kissesLine);

        int currentLineWidth = 0;

        for (Map<String, Object> kissMap : response) {
            if (kissMap.containsKey("id") && kissMap.containsKey("image")) {
                int id = Integer.parseInt(String.valueOf(kissMap.get("id")));
                String file_name = (String) kissMap.get("image");

                if (id != 0 && file_name.length() != 0) {

                    final Kiss kiss = new Kiss(id, file_name, SendKissActivity.this);

                    ImageView imageView = new ImageView(this);
                    imageView.setLayoutParams(imageParams);

                    currentLineWidth += lineWidth;

                    // For example, a 340-pixel container gives a limit of 300, and a density of 2
                    // gives 84 per image. Three images reach 252, and a fourth would reach 336, so
                    // it starts a new row.
                    if (currentLineWidth >= containerMaxWidth) { // add new line
                        kissesLine = new LinearLayout(this);
                        kissesLine.setLayoutParams(linksParams);
                        kissesLine.setOrientation(LinearLayout.HORIZONTAL);
                        this.kissesContainer.addView(kissesLine);

                        // The counter restarts at the image being placed first on the new row.
                        currentLineWidth = lineWidth;
                    }

                    kissesLine.addView(imageView);

                    // The picture downloads in the background, so the view stays empty until it
                    // arrives.
                    kiss.setImage(imageView);

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            v.setBackgroundColor(SendKissActivity.this.getResources().getColor(R.color.colorAccent));
                            SendKissActivity.this.kissId = kiss.id;

                            // The previous highlight is reset unless the same image was tapped
                            // again.
                            if (SendKissActivity.this.lastChoosenKiss != null && SendKissActivity.this.lastChoosenKiss != v) {
                                SendKissActivity.this.lastChoosenKiss.setBackgroundColor(SendKissActivity.this.getResources().getColor(R.color.colorBackground));
                            }
                            SendKissActivity.this.lastChoosenKiss = (ImageView) v;
                        }
                    });
                }
            }
        }

    }

    public int getActivityLayout() {
        return R.layout.content_send_kiss;
    }

    protected LanguagePages setLangs() {
        LanguagePages p = super.setLangs();

        this.getSupportActionBar().setTitle(p.get("title_send_kiss", getString(R.string.send_kiss_activity)));

        this.comment.setHint(p.get("text_comment", getString(R.string.enter_comment)));

        ((Button) this.findViewById(R.id.btn_send)).setText(p.get("btn_send", getString(R.string.btn_send)));

        return p;
    }

    public boolean isBackNavigation() {
        // Returning true marks this screen for back navigation.
        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the activity from showing an options menu.
        return false;
    }
}
