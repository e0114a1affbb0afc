/*
 * Lets the user report an item as spam. onCreate reads the item's type, id and owner from the
 * launching intent's extras, then asks SpamApiClient for the list of reasons and fills the spinner
 * through setReasons. reasonId follows the spinner as it changes, and the send button posts it
 * with the typed message. On success the server messages are stored in Messages and History goes
 * back, handing the media and user details along when the item is a media object. On failure the
 * progress is hidden and the messages are shown.
 */
package couk.basedating.datingpro.modules.spam;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.History;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Messages;
import couk.basedating.datingpro.modules.spam.api.SpamApiClient;
import couk.basedating.datingpro.modules.spam.handlers.SpamResponseHandler;
import couk.basedating.datingpro.modules.spam.models.Reason;

import java.util.ArrayList;

public class SpamActivity extends BaseActivity {
    private Spinner mReasonView;
    private EditText mMessageView;
    private boolean isBackNavigation = true;
    /**
     * Reason id sent with the report: 0 until the reasons arrive, then the first reason's id, then
     * the id of whatever the spinner selects.
     */
    private int reasonId = 0;
    private String typeGid = "";
    private int objectId = 0;
    private int userId = 0;
    private String userName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReasonView = (Spinner) findViewById(R.id.reason);

        mMessageView = (EditText) findViewById(R.id.message);

        Button mReportsButton = (Button) findViewById(R.id.send_report_button);
        mReportsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSend();
            }
        });

        // Without extras there is nothing to report, so the main screen is opened and onCreate
        // returns before any reasons are requested.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        typeGid = extras.getString("type_gid");
        // A missing id defaults to 0 and a missing user name to an empty string.
        objectId = extras.getInt("object_id", 0);
        userId = extras.getInt("user_id", 0);
        userName = extras.getString("user_name", "");

        populateReasons();
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_spam;
    }
    @Override
    public boolean isBackNavigation() {
        return isBackNavigation;
    }
    private void populateReasons() {
        SpamApiClient.getInstance().getReasons(new SpamResponseHandler() {
            @Override
            public void onSuccess(final Reason[] reasons) {
                setReasons(reasons);
            }
        });
    }
    /**
     * Names are added in the same order as reasons, so spinner position i stands for reasons[i];
     * the selection listener below relies on this.
     */
    public void setReasons(final Reason[] reasons) {

        ArrayList<String> reasonNames = new ArrayList<>();
        for(Reason reason : reasons) {
            reasonNames.add(reason.getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, reasonNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mReasonView.setAdapter(adapter);
        // The spinner shows the first item before the user touches it, so that item's id is the
        // default; an empty array leaves reasonId at 0.
        if(reasons.length > 0) {
            this.reasonId = reasons[0].getId();
        }
        mReasonView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {

                reasonId = reasons[position].getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }
    private void attemptSend() {
        String message = mMessageView.getText().toString();

        // Progress is hidden only on failure; on success the screen is left through History
        // instead.
        showProgress(true);

        SpamApiClient.getInstance().markAsSpam(typeGid, objectId, reasonId, message, new SpamResponseHandler() {
            @Override
            public void onSuccess(final String[] messages) {
                Messages.getInstance().set(messages);
                // For a media object the previous screen gets a bundle with the media id, user id
                // and user name, e.g. objectId 42 goes back as media_id 42.
                if (typeGid.equals("media_object")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("media_id", objectId);
                    bundle.putInt("user_id", userId);
                    bundle.putString("user_name", userName);
                    History.getInstance().back(bundle);
                } else {
                    History.getInstance().back();
                }
            }
            @Override
            public void onFailure(final String[] messages) {
                showProgress(false);
                showMessages(messages);
            }
        });
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages pages = super.setLangs();
        // Each label uses the translated page text when present and the activity title or string
        // resource otherwise.
        getSupportActionBar().setTitle(pages.get("action_spam_mark", getTitle().toString()));

        ((TextView) findViewById(R.id.lbReason)).setText(pages.get("field_spam_reason", getString(R.string.field_spam_reason)));
        ((TextView) findViewById(R.id.lbMessage)).setText(pages.get("message", getString(R.string.field_message)));
        ((Button) findViewById(R.id.send_report_button)).setText(pages.get("btn_send", getString(R.string.bt_send)));

        return pages;
    }
    /**
     * Disable showing of Options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Every item is hidden before the menu is handed to the superclass, so no option shows on
        // this screen.
        for(int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
