/*
 * Screen that lists the gifts that can be sent to one user and sends the chosen gift with a
 * comment and a private flag. onCreate reads the recipient id from the intent and posts a request
 * for the gift list; on success, populateGifts lays the gifts out as tappable images in wrapping
 * rows. Tapping an image stores its id in the shared field mGiftId and shows its price. The send
 * button needs both a chosen gift and a non-zero user id before it posts, and a completed send
 * queues the server message and leaves the screen.
 */
package couk.basedating.datingpro.modules.virtual_gifts;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Messages;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class GetGiftsActivity extends BaseActivity {

    /**
     * The recipient's user id is appended directly to this path, for example
     * "virtual_gifts/getGifts/42".
     */
    private String getGiftsMethod = "virtual_gifts/getGifts/";
    /**
     * The full path is this prefix, then the user id, a slash and the gift id.
     */
    private String sendGiftMethod = "virtual_gifts/sendGiftPayment/";

    /**
     * Stays 0 when the intent carries no "user_id" extra, and the send button refuses to post
     * while it is 0.
     */
    private int mUserId;
    /**
     * Null until a gift image is tapped; each tap overwrites it with that gift's id.
     */
    private String mGiftId;
    private LinearLayout giftsContainer;
    private TextView tvPrice;

    /**
     * Remembers the highlighted image so its background can be reset when a different gift is
     * tapped.
     */
    private ImageView lastChoosenGift = null;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        giftsContainer = (LinearLayout) findViewById(R.id.gifts_container);
        tvPrice = (TextView) findViewById(R.id.tvPrice);

        final EditText comment = (EditText) findViewById(R.id.comment);
        Button btnSendGift = (Button) findViewById(R.id.btn_send_gift);
        final CheckBox chkPrivate = (CheckBox) findViewById(R.id.chkPrivate);

        Intent intent = getIntent();
        mUserId = intent.getIntExtra("user_id", 0);

        // get list of gifts
        RequestParams params = new RequestParams();

        // The request body is empty; the recipient is identified only by the path.
        ApiClient.getInstance().post(getGiftsMethod + mUserId, params,new ApiResponseHandler() {
                @Override
                public void onSuccess (Map<String, Object> response) {

                    Log.d("gifts","onSuccess response = " + response);

                    // When the permission check fails, the handler stops here: no gifts are shown
                    // and no message is queued.
                    if ( !Base.getInstance().checkPermissions(response)) {
                        return;
                    }

                    ArrayList gifts = null;

                    // A missing "data" map or a value of the wrong type throws inside this block.
                    // The exception is reported and gifts stays null, which leads to the no-gifts
                    // branch.
                    try {
                        Map<String, Object> data = (Map<String, Object>) response.get("data");
                        gifts = (ArrayList) data.get("gifts");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }


                    // An empty list is not null, so it still reaches populateGifts, which then
                    // adds only one empty row.
                    if (gifts != null) {

                        populateGifts(gifts);

                    } else {
                        Messages.getInstance().add("There is no gifts yet!");
                        // The message is queued before the screen closes so that it can be shown
                        // elsewhere.
                        onBackPressed();
                    }
                }

                @Override
                public void onFailure (Map<String, Object> response) {
                    // A failure is only logged, so the screen stays open with an empty gift
                    // container.
                    Log.d("gifts","onFailure response = " + response);

                }
        });

        // send gift to user
        btnSendGift.setOnClickListener (new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {

                        // The send is blocked until a gift has been tapped and a recipient id is
                        // known.
                        if(mGiftId == null || mUserId == 0){
                            showMessage(getResources().getString(R.string.gift_error));
                            return;
                        }

                        String giftComment = comment.getText().toString();

                        RequestParams params = new RequestParams();

                        // Java string escaping turns a typed newline into a backslash followed by
                        // n before the comment is sent; GiftsAdapter unescapes comments when it
                        // displays them.
                        params.put("comment", StringEscapeUtils.escapeJava(giftComment));
                        if(chkPrivate.isChecked())
                            params.put("is_private", "1");
                        else
                            params.put("is_private", "0");

                        // Posts to the send path with the comment and is_private ("1" or "0") as
                        // parameters.
                        ApiClient.getInstance().post(sendGiftMethod+ mUserId + "/" + mGiftId, params, new ApiResponseHandler() {
                                    @Override
                                    public void onSuccess (Map<String, Object> response) {

                                        Log.d("gifts","onSuccess response = " + response);

                                        String message = "error";
                                        // A missing "message" key leaves message as null; "error"
                                        // remains only when the value exists but is not a String.
                                        try {
                                            message = (String) response.get("message");
                                        } catch (Exception e){}

                                        Messages.getInstance().add(message);

                                        // Leaves the screen after any successful response,
                                        // whatever message it carried.
                                        onBackPressed();
                                    }

                                    @Override
                                    public void onFailure (Map<String, Object> response) {
                                        Log.d("gifts","onFailure response = " + response);
                                    }
                                });
                        }
        });
    }

    private void populateGifts(ArrayList<Map<String, Object>> gifts){

        // Reserves 20 pixels of margin. If the container has not been measured yet, its width is
        // 0, the limit becomes -20, and every gift starts a new row.
        int maxRowWidth = giftsContainer.getWidth() - 20;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The first row is added before the loop so the first gift always has a row to join.
        LinearLayout row = new LinearLayout(GetGiftsActivity.this);
        row.setLayoutParams(params);
        row.setOrientation(LinearLayout.HORIZONTAL);
        giftsContainer.addView(row);

        // Converts 100dp to pixels; this value is used only for the row-width arithmetic and
        // matches the size Gift scales downloaded gift images to.
        int gift_width =  Base.dipToPixels(GetGiftsActivity.this, 100);

        int rowWidth = 0;

        for(final Map<String, Object> giftData: gifts){

            // Each entry must have String values for id, price and fk_currency_gid and a map under
            // mediafile; otherwise a ClassCastException or NullPointerException is thrown while
            // building the rows.
            final String gid = (String) giftData.get("id");
            final String url = (String) ((Map<String, Object>) giftData.get("mediafile")).get("file_url");
            final String price = (String) giftData.get("price");
            final String currency = (String) giftData.get("fk_currency_gid");

            // A new Gift per entry gives each image's click listener its own id, price and
            // currency to read.
            final Gift gift = new Gift();

            gift.id = gid;
            gift.imageUrl = url;
            gift.price = price;
            gift.currency = currency;

            ImageView imageView = new ImageView(GetGiftsActivity.this);


            // Row wrapping with a 1080px container and 300px gifts: the limit is 1060, and rowWidth
            // goes 0, 300, 600, 900. The fourth gift gives 900+300 >= 1060, so it opens a new row
            // and rowWidth restarts at 300. That is three gifts per row.
            if(rowWidth + gift_width >= maxRowWidth){
                // The new row's width starts at this gift's width because the gift becomes its
                // first item.
                rowWidth = gift_width;

                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                row = new LinearLayout(GetGiftsActivity.this);
                row.setLayoutParams(params);
                row.setOrientation(LinearLayout.HORIZONTAL);
                giftsContainer.addView(row);

            } else {
                rowWidth += gift_width;
            }

            row.addView(imageView);

            // Starts an asynchronous download that fills this image view when it finishes.
            gift.setImage(imageView);

            // gift selection
            imageView.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    mGiftId = gift.id;
                    // Resets the previous highlight only when a different image is tapped; tapping
                    // the same image again keeps it highlighted.
                    if(lastChoosenGift != null && lastChoosenGift != view) {
                        lastChoosenGift.setBackgroundColor(getResources().getColor(R.color.colorBackgroundGifts));
                    }
                    lastChoosenGift = (ImageView) view;

                    // Drops the last two characters of the price text before appending the
                    // currency, so "1234" with currency X shows "12 X"; a price shorter than two
                    // characters throws.
                    String priceText = gift.price.substring(0, gift.price.length() - 2) + " " + gift.currency;
                    tvPrice.setText(priceText);
                }
            });
        }
    }

    @Override
    public int getActivityLayout () {
        return R.layout.content_get_gifts;
    }

    @Override
    protected LanguagePages setLangs () {

        // Each label is looked up by its key in the language pages, with the bundled string
        // resource passed as the second argument.
        LanguagePages pages = super.setLangs();

        getSupportActionBar().setTitle( pages.get("get_gifts_activity", getString(R.string.get_gifts_activity)) );

        TextView tvPriceText = (TextView) findViewById(R.id.price);
        TextView tvCheckPrivateText = (TextView) findViewById(R.id.tvCheckPrivateText);
        EditText etComment = (EditText) findViewById(R.id.comment);
        Button btSend = (Button) findViewById(R.id.btn_send_gift);

        tvPriceText.setText(pages.get("text_price", getString(R.string.text_price)));
        tvCheckPrivateText.setText(pages.get("text_check_private", getString(R.string.check_private_text)));
        etComment.setHint(pages.get("text_comment", getString(R.string.gift_comment)));
        btSend.setText(pages.get("btn_send", getString(R.string.btn_send_text)));

        return pages;
    }

    @Override
    public boolean isBackNavigation() {
        // Returning true marks this screen as one with back navigation.
        return true;
    }

}
