/*
 * Shows the signed-in user's received virtual gifts in a paged RecyclerView. onCreate checks the
 * login, binds the views, attaches the shared GiftsAdapter and a grid layout, then requests page
 * one; nextPage bumps the page field and requests again. Each successful response either shows the
 * server's error text, shows the empty layout when the count is zero, or turns the gift maps into
 * Gift objects handed to the adapter with the count. The page and count fields live across
 * requests, so each response works from the values earlier ones left behind. setLangs swaps the
 * title and button texts for localized strings.
 */
package couk.basedating.datingpro.modules.virtual_gifts;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.R;

import java.util.ArrayList;
import java.util.Map;

public class VirtualGiftsActivity extends BaseActivity
{
    //columns for orientation
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    /* gifts RecyclerView*/
    private RecyclerView mGiftslist;
    /* Adapter for RecyclerView */
    private GiftsAdapter adapter = new GiftsAdapter(this);
    /* gifts array */
    private Gift[] mGifts;
    /* text view for no gifts */
    private TextView mNoGifts;
    /* layout for no gifts */
    private LinearLayout mNoGiftsLayout;
    /* Search button */
    private Button mSearch;
    /* get gifts list method */
    private String getGiftsListMethod = "virtual_gifts/getUserGifts/";
    /**
     * 1-based page number appended to the request path; nextPage raises it and the response
     * handlers may move it back or forward.
     */
    private int page = 1;
    /**
     * Last count read from a response; if a later response lacks a readable count, this old value
     * is reused.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without a logged-in user the activity stops here, before any view is looked up or any
        // request is sent.
        if(!checkUserLogin(true)) {
            return;
        }

        mNoGiftsLayout = (LinearLayout)findViewById(R.id.no_gifts_layout);
        // Hidden until a response reports a count of zero.
        mNoGiftsLayout.setVisibility(View.GONE);

        mNoGifts = (TextView)findViewById(R.id.no_gifts);
        mSearch = (Button)findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        mGiftslist = (RecyclerView) findViewById(R.id.gifts_list);
        mGiftslist.setHasFixedSize(true);

        // The adapter must be attached before the layout is set, because the span lookup reads it
        // back through getAdapter and casts it to GiftsAdapter.
        mGiftslist.setAdapter(adapter);

        setRecyclerViewLayout();

        populateData();
    }

    /**
     * Send request to get the user's gifts
     */
    private void populateData() {
        RequestParams reqParams = new RequestParams();
        // The page number is appended to the method path, e.g. page 2 posts to
        // "virtual_gifts/getUserGifts/2".
        // A request retried after its failure was reported can still succeed, so the page follows each answer.
        final int requested = page;
        ApiClient.getInstance().post(getGiftsListMethod + page, reqParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                // For example, page 3 fails and onFailure drops page to 2; if that same request
                // later succeeds, page returns to 3.
                if (page < requested) page = requested;
                // When checkPermissions returns false, the handler does nothing more with this
                // response.
                if(!Base.getInstance().checkPermissions(response)) return;

                ArrayList<String> resError = null;
                try {
                    // If "info" is not a list, the cast throws, the crash is reported and resError
                    // stays null, so the response is handled as error-free.
                    resError = (ArrayList<String>) response.get("info");
                }
                catch (Exception ex) {
                    Base.reportCrash(ex);
                }

                if (resError != null && !resError.isEmpty()) {
                    // Messages are joined with a trailing space and then rendered as HTML, e.g.
                    // ["a","b"] becomes "a b ".
                    String resErrorStr = "";
                    for (String error : resError) {
                        resErrorStr += error + " ";
                    }

                    LinearLayout gifts_error_layout = (LinearLayout) findViewById(R.id.gifts_error_layout);
                    TextView text_error = (TextView) findViewById(R.id.gifts_error);
                    text_error.setText(Html.fromHtml(resErrorStr));
                    gifts_error_layout.setVisibility(View.VISIBLE);
                    return;
                }

                //Populate response data
                Map<String, Object> data = null;
                try {
                    data = (Map<String, Object>) response.get("data");
                } catch (Exception ex) {
                    Base.reportCrash(ex);
                }

                if(data == null) {
                    // A missing or non-map "data" becomes an empty map, so the lookups below
                    // return null instead of failing on a null map.
                    data = new LinkedTreeMap<>();
                }

                try {
                    // Gson delivers JSON numbers as Double, e.g. 12.0 becomes 12; a missing count
                    // throws here, is reported, and the earlier count stays.
                    count = ((Double) data.get("count")).intValue();
                } catch (Exception ex) {
                    Base.reportCrash(ex);
                }

                // With a zero count, the adapter is left untouched and only the empty layout is
                // shown.
                if(count == 0) {
                    mNoGiftsLayout.setVisibility(View.VISIBLE);
                    return;
                } else {
                    mNoGiftsLayout.setVisibility(View.GONE);
                }

                ArrayList<Map<String, Object>> gifts = null;
                try {
                    gifts = (ArrayList<Map<String, Object>>) data.get("gifts");
                } catch (Exception ex) {
                    Base.reportCrash(ex);
                }

                if(gifts == null) {
                    gifts = new ArrayList<>();
                }

                // A fresh array is sized to this response's gifts alone, so an empty or missing
                // list hands the adapter a zero-length array.
                mGifts = new Gift[gifts.size()];

                int idx = 0;
                for (Map<String, Object> gift : gifts) {

                    String giftThumbnailUrl = (String) gift.get("img_thumb");
                    Map<String, Object> sender = (Map<String, Object>) gift.get("sender");
                    String userLogoUrl = (String) sender.get("logo");
                    String userName = (String) sender.get("name");
                    String dateCreated = (String) gift.get("receipt_date");
                    String comment = (String) gift.get("comment");
                    String id = (String) gift.get("id");
                    String status = (String) gift.get("status");

                    // The sender id is read from the gift itself, while the sender's name and logo
                    // come from the nested "sender" map.
                    String senderId = (String) gift.get("fk_sender_id");

                    Gift tmpGift = new Gift();

                    tmpGift.id = id;
                    tmpGift.userName = userName;
                    tmpGift.status = status;
                    tmpGift.userId = senderId;
                    tmpGift.userLogoUrl = userLogoUrl;
                    tmpGift.userGiftUrl = giftThumbnailUrl;
                    tmpGift.comment = comment;
                    tmpGift.dateCreated = dateCreated;

                    mGifts[idx] = tmpGift;
                    idx++;
                }

                // The gifts from this page go to the adapter together with the count read from the
                // response.
                adapter.updateData(mGifts, count);
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                // Failures are logged and the page is asked for again next time; the list and the
                // empty layout keep their current state.
                Log.d("Gifts", "failure response = " + response);
                // The page is only stepped back when no later nextPage has moved it on, and it
                // never goes below 1.
                if (page == requested && page > 1) page--;
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_gifts;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_virtual_gifts;
    }

    /* Set up the grid layout of the gifts list */
    private void setRecyclerViewLayout() {
        int orientation = this.getResources().getConfiguration().orientation;
        this.getResources().getConfiguration();

        // The grid has one column and scrolls vertically.
        final GridLayoutManager manager = new GridLayoutManager(this, COLUMN_OF_LANDSCAPE, GridLayoutManager.VERTICAL, false);
        mGiftslist.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A footer row takes the whole row; every other item takes a single span.
                return ((GiftsAdapter)mGiftslist.getAdapter()).isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    /* Get next page */
    public void nextPage() {
        // The page is raised before the request so populateData posts the new number, e.g. page 1
        // leads to a post to "virtual_gifts/getUserGifts/2".
        page++;
        populateData();
    }

    @Override
    protected void onDestroy() {
        // The adapter's data is cleared before the base class tears the activity down.
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        // Each text falls back to the bundled string resource when the language pages have no
        // entry for its key.
        getSupportActionBar().setTitle(langs.get("virtual_gifts", getString(R.string.virtual_gifts_activity)));
        mNoGifts.setText(langs.get("no_gifts", getString(R.string.no_gifts)));
        mSearch.setText(langs.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        return langs;
    }
}
