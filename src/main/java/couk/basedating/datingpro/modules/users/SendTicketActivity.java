/*
 * Sends one support message: the text in the message field is posted to "tickets/send_messages"
 * and the screen closes after a success. An empty field only shows a prompt, a non-empty "errors"
 * string in the reply is shown while the screen stays open, and a failed request shows "Error".
 * Title and labels come from LanguagePages with string resources as fallbacks.
 */
package couk.basedating.datingpro.modules.users;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Messages;

import java.util.Map;

public class SendTicketActivity extends BaseActivity {

    private EditText mMessage;
    private Button mSendBtn;
    private final String setTicketMethod  = "tickets/send_messages";

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.send_ticket_content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSendBtn = (Button) findViewById(R.id.send_ticket_button);
        mMessage = (EditText) findViewById(R.id.message);

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = mMessage.getText().toString();
                // Only the exact empty string is refused; whitespace-only text is sent.
                if (message.equals("")) {
                    showMessage(LanguagePages.getInstance().get("text_enter_message", getString(R.string.text_enter_message)));
                    return;
                }
                RequestParams params = new RequestParams();
                params.put("message", message);
                ApiClient.getInstance().post(setTicketMethod, params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> data) {
                        // A missing or empty "errors" value counts as success; a value that is not
                        // a String would fail this cast.
                        String errors = (String)data.get("errors");
                        if (errors != null && !errors.equals("")) {
                            showMessage(errors);
                            return;
                        }
                        // The success text is queued on Messages rather than shown here, because
                        // this activity closes right after.
                        Messages.getInstance().add(LanguagePages.getInstance().get("success_message_sent", getString(R.string.success_message_sent)));
                        SendTicketActivity.this.onBackPressed();
                    }

                    @Override
                    public void onFailure(Map<String, Object> data) {
                        showMessage("Error");
                    }
                });
            }
        });
    }
    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        getSupportActionBar().setTitle(langs.get("action_send_email",  getTitle().toString()));
        ((TextView)findViewById(R.id.tvMessage)).setText(langs.get("message", getString(R.string.field_message)));
        ((Button)findViewById(R.id.send_ticket_button)).setText(langs.get("btn_send", getString(R.string.bt_send)));
        return langs;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }
}
