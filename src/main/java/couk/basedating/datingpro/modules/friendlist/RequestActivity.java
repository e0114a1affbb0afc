/*
 * Sends a friend request, with an optional comment, to one user whose id and name arrive in the
 * intent extras. onCreate binds the views and navigates back through History when there are no
 * extras or the id is 0; otherwise it shows the name. Sending posts the id and comment. On success
 * it re-initialises Base, queues a localized success message and goes back, while a failure keeps
 * the screen open and shows the server messages. setLangs sets the title, comment hint and button
 * label from the language pages, with resource fallbacks.
 */
package couk.basedating.datingpro.modules.friendlist;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.History;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Messages;
import couk.basedating.datingpro.modules.friendlist.api.FriendlistApiClient;
import couk.basedating.datingpro.modules.friendlist.handlers.FriendlistResponseHandler;

public class RequestActivity extends BaseActivity
    implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Returned by isBackNavigation().
     */
    private static final boolean isBackNavigation = true;

    private TextView mUserView;
    private EditText mCommentView;
    private Button mSendButton;

    private int userId;
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserView = (TextView)findViewById(R.id.name);

        mCommentView = (EditText) findViewById(R.id.comment);

        mSendButton = (Button) findViewById(R.id.send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSend();
            }
        });

        Bundle bundle = getIntent().getExtras();

        // Bundle.getInt returns 0 for a missing key, so a missing user_id also takes the back path
        // at the check below.
        if (bundle == null) {
            History.getInstance().back();
        }
        else {
            userId = bundle.getInt("user_id");
            userName = bundle.getString("user_name");

            if (userId == 0) {
                History.getInstance().back();
            }
            else {
                mUserView.setText(userName);
            }
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_request;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();

        getSupportActionBar().setTitle(languagePages.get("action_friend_request", getTitle().toString()));

        // The hint is set on the TextInputLayout rather than on the EditText inside it.
        final TextInputLayout tiComment = (TextInputLayout) findViewById(R.id.tiComment);

        tiComment.setHint(languagePages.get("text_comment", getString(R.string.prompt_comment)));
        mSendButton.setText(languagePages.get("btn_send", getString(R.string.action_send)));

        return languagePages;
    }

    private void attemptSend() {
        // Reset errors.
        mCommentView.setError(null);

        // Store values at the time of the send attempt.
        String comment = mCommentView.getText().toString();
        // Calling super.setLangs directly fetches the language pages without reapplying this
        // class's title, hint and button text.
        final LanguagePages languagePages = super.setLangs();

        // The progress indicator stays up until one of the callbacks below clears it.
        showProgress(true);

        FriendlistApiClient.getInstance().requestFriend(userId, comment, new FriendlistResponseHandler() {
            public void onSuccess() {
                // Base is re-initialised after the request succeeds. The success message is queued
                // only if that init succeeds; if it fails, the screen still navigates back but its
                // messages are not shown.
                Base.getInstance().init(new MobileResponseHandler() {
                    public void onSuccess() {
                        showProgress(false);

                        Messages.getInstance().add(languagePages.get("request_successfull", getString(R.string.friend_request_sent)));

                        History.getInstance().back();
                    }

                    public void onFailure(String[] messages) {
                        showProgress(false);

                        History.getInstance().back();
                    }
                });
            }

            // The request failed, so the screen stays open with the typed comment kept for another
            // attempt.
            public void onFailure(String[] messages) {
                showProgress(false);

                showMessages(messages);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // After the superclass teardown, the AppCompat delegate's onDestroy is also called
        // directly.
        getDelegate().onDestroy();
    }

    @Override
    public boolean isBackNavigation() {
        return this.isBackNavigation;
    }
}
