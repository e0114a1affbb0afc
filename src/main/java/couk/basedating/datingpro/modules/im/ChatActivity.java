/*
 * Shows one conversation with a single contact: it loads the history through ImApiClient, keeps
 * only the newest 500 messages, and then registers a ChatRequest with BackendManager that polls
 * for newer ones. The request's handler turns each raw message map into a ChatMessage and posts
 * the batch to the main looper. There addMessages appends the batch and moves the request's
 * starting id forward. attempSend posts escaped text and clears the field on success. Static
 * fields expose the open contact, the resumed state and the pending notification ids, and two
 * static helpers turn server date strings into display text.
 */
package couk.basedating.datingpro.modules.im;

import android.app.NotificationManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.History;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.backend.models.ARequest;
import couk.basedating.backend.models.BackendManager;
import couk.basedating.datingpro.modules.im.adapters.ChatAdapter;
import couk.basedating.datingpro.modules.im.api.ImApiClient;
import couk.basedating.datingpro.modules.im.handlers.ImResponseHandler;
import couk.basedating.datingpro.modules.im.models.ChatMessage;
import couk.basedating.datingpro.modules.im.models.ImStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A chat activity screen.
 */
public class ChatActivity extends BaseActivity {

    /**
     * True only between onResume and onPause, so other code can check whether a chat screen is in
     * the foreground.
     */
    public static boolean active = false;
    /**
     * Upper bound on messages kept from the initial load; populateData drops the older ones.
     */
    private static int SHOWED_LIMIT = 500;
    /**
     * Static, so the most recently created chat screen overwrites the value for all instances and
     * for the nested request's outer reference.
     */
    public static int contactId;
    /**
     * Offset added to a contact id to form that contact's notification id; contact 42 gives
     * 10000042, which onCreate looks up and cancels.
     */
    private static final int notifyStartIdsForMessages = 10000000;
    /**
     * Ids of message notifications still showing; may be null, so it is checked before use.
     */
    public static ArrayList<Integer> dialogUserIdsForNotify = null;
    private final int COLUMN_OF_LANDSCAPE = 1; // no of columns in landscape
    private final int COLUMN_OF_PORTRATE = 1; // no of columns in portrait
    /**
     * Passed to BackendManager.setTimeout while this screen is open; onDestroy restores the
     * manager's own value with resetTimeout.
     */
    private final int BACKEND_TIMEOUT = 1;
    // UI references.
    private RecyclerView mChat;
    private EditText mMessage;
    private Button mSend;
    /**
     * Id taken from the latest polled batch and sent along with each posted message.
     */
    private int lastId = 0;
    /**
     * Created only after the history loads successfully, so it is null before that and stays null
     * if the load fails.
     */
    private ChatRequest mRequest;
    private ChatAdapter adapter = new ChatAdapter();
    private boolean fromNotification = false;
    /**
     * Set in onDestroy so a history response that arrives late is ignored instead of updating
     * released views.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When checkUserLogin(true) returns false, the rest of setup is skipped and no views are
        // bound.
        if(!checkUserLogin(true)) return;

        BackendManager.getInstance().start();

        // Set up the chat form.
        mChat = (RecyclerView) findViewById(R.id.chat);
        mChat.setHasFixedSize(true);
        mChat.setAdapter(adapter);

        mMessage = (EditText) findViewById(R.id.message);

        mSend = (Button) findViewById(R.id.send);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attempSend();
            }
        });
        // The layout manager is attached before any data arrives.
        setRecyclerViewLayout();

        Bundle b = getIntent().getExtras();

        // Without extras or with a zero contact id there is no conversation to open, so the
        // contact list screen is started instead.
        if(b == null) {
            Base.getInstance().startModuleActivity("im", "ImActivity");
            return;
        }
        contactId = b.getInt("contact_id", 0);

        if(contactId == 0) {
            Base.getInstance().startModuleActivity("im", "ImActivity");
            return;
        }

        int dialogId = notifyStartIdsForMessages + contactId;
        //cancel notification after open this user dialog
        if(dialogUserIdsForNotify != null) {
            // Removing by position after indexOf avoids List.remove(int), which would treat the id
            // itself as an index and fail for a value like 10000042.
            if( dialogUserIdsForNotify.contains(dialogId)) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(dialogId);
                int i = dialogUserIdsForNotify.indexOf(dialogId);
                dialogUserIdsForNotify.remove(i);
            }
        }

        BackendManager.getInstance().setTimeout(BACKEND_TIMEOUT);

        // Wrapped in try so a missing action bar only logs the exception and setup goes on.
        try {
            getSupportActionBar().setTitle(b.getString("contact_name"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        fromNotification = b.getBoolean("from_notification", false);

        populateData();

    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_chat;
    }

    @Override
    public void onBackPressed() {
        // A chat opened from a notification has no useful back stack, so History is cleared and
        // the contact list opens instead.
        if(fromNotification) {
            History.getInstance().clear();
            Base.getInstance().startModuleActivity("im", "ImActivity");
        }else{
            super.onBackPressed();
        }
    }

    public void populateData() {

        // Show a progress spinner while the messages are loaded.
        showProgress(true);

        ImApiClient.getInstance().getMessages(contactId, new ImResponseHandler() {
            @Override
            public void onSuccess(ChatMessage[] messages, ImStatus status) {

                if(destroyed) return;

                showProgress(false);

                // With 620 messages, subList(120, 620) keeps the last 500 in their original order.
                if(messages.length > SHOWED_LIMIT) {
                    messages = Arrays.asList(messages).subList(Math.max(messages.length -SHOWED_LIMIT,0), messages.length).toArray(new ChatMessage[0]);
                }

                adapter.updateData(messages);

                // With an empty adapter this asks for position -1.
                mChat.scrollToPosition(adapter.getItemCount() - 1);

                // Polling starts after the last loaded message, or from id 0 when the history is
                // empty.
                mRequest = new ChatRequest(ChatActivity.this, contactId, messages.length > 0 ? messages[messages.length - 1].getId() : 0);

                BackendManager.addRequest(mRequest);

            }

            @Override
            public void onFailure(String[] errors) {

                showProgress(false);

                showMessages(errors);

            }

        });

    }

    private void setRecyclerViewLayout(){
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, COLUMN_OF_LANDSCAPE, LinearLayoutManager.VERTICAL, false);
            mChat.setLayoutManager(gridLayoutManager);
        } else {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, COLUMN_OF_PORTRATE, LinearLayoutManager.VERTICAL, false);
            mChat.setLayoutManager(gridLayoutManager);
        }
    }

    private void attempSend() {

        // Java string escaping is applied before sending, so a typed newline goes out as a
        // backslash followed by n; whitespace-only text is not empty and is sent.
        String message = StringEscapeUtils.escapeJava(mMessage.getText().toString());
        View focusView = null;

        // Check that a message was entered.
        if (TextUtils.isEmpty(message)) {

            // The error text comes from LanguagePages, with the string resource as the fallback.
            mMessage.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));

            focusView = mMessage;


        }

        if (focusView != null) {

            // There was an error; don't attempt sending and focus the
            // form field with an error.
            focusView.requestFocus();

        } else {

            Log.d("Message", "Message = "+message);

            // The reply's messages are not added here; only the input is cleared, and new messages
            // reach the list through the polling request.
            ImApiClient.getInstance().postMessage(contactId, message, lastId, new ImResponseHandler() {
                @Override
                public void onSuccess(ChatMessage[] messages, ImStatus status) {
                    mMessage.setText("");
                }

                @Override
                public void onFailure(String[] errors) {

                    showMessages(errors);

                }

            });
        }
    }

    /**
     * Called from the runnable that ChatRequest posts, which exists only after populateData has
     * set mRequest.
     */
    public void addMessages(ChatMessage[] messages) {
        adapter.addMessages(messages);
        mChat.scrollToPosition(adapter.getItemCount() - 1);
        // lastId becomes the id of the batch's first element, or 0 for an empty array, and the
        // polling request continues from that id.
        lastId = messages.length > 0 ? messages[0].getId() : 0;
        mRequest.setFromId(lastId);
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();

        return langs;
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every menu item is hidden before the base class prepares the menu.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

    }

    @Override
    protected void onDestroy() {

        // The timeout is restored and destroyed is set before the request is removed, so further
        // polling stops and late callbacks return early before the adapter is cleared.
        BackendManager.getInstance().resetTimeout();

        destroyed = true;
        BackendManager.removeRequest(mRequest);

        adapter.clearData();

        super.onDestroy();
        getDelegate().onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;

    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }


    /**
     * Parses "dd MMM yyyy, HH:mm" in the US locale, then falls back to "HH:mm:ss"; both paths
     * print hours and minutes, so "05 Mar 2021, 14:05" gives "14:05" and "09:30:00" gives "9:30",
     * and if both parses fail, formatting a null date fails and the result is an empty string.
     */
    public static String formatDateAndTime(String date) {
        Log.d("Format date","formatDateAndTime = "+date);
        String outputDateStr = "";
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US);
        Date parsedDate = null;
        try {
            parsedDate = sdf.parse(date);
        } catch (ParseException e) {
            Base.reportCrash(e);
        }
        Boolean isTime = false;
        // Fall back to a time-only value
        if(parsedDate == null){
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
            try {
                parsedDate = sdf2.parse(date);
                isTime = true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        try {
            String dateFormat = "";
            if(isTime)
                dateFormat = "H:mm";
            else
                dateFormat = "H:mm";
            outputDateStr = new SimpleDateFormat(dateFormat).format(parsedDate);


        } catch (Exception e) {
            Base.reportCrash(e);
        }
        return outputDateStr;
    }

    /**
     * A full date prints as "d MMM, yy", so "05 Mar 2021, 14:05" gives "5 Mar, 21"; a time-only
     * value is treated as today and returns the localized "Today" text, and unparsable input
     * returns an empty string.
     */
    public static String formatDay(String date) {
        Log.d("Format date","formatDay = "+date);
        String outputDateStr = "";
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US);
        Date parsedDate = null;

        try {
            parsedDate = sdf.parse(date);
        } catch (ParseException e) {
            Base.reportCrash(e);
        }
        Boolean isTime = false;
        if(parsedDate == null){
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
            try {
                parsedDate = sdf2.parse(date);
                isTime = true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        try {
            SimpleDateFormat f = new SimpleDateFormat("d MMM, yy");
            if(isTime)
                outputDateStr = LanguagePages.getInstance().get("text_today", "Today");
            else
                outputDateStr = f.format(parsedDate);

        } catch (Exception e) {
            Base.reportCrash(e);
        }
        return  outputDateStr;
    }

    /**
     * Polling request tied to one activity and contact; fromId is the message id the backend
     * should continue from.
     */
    public class ChatRequest extends ARequest {

        private ChatActivity activity;
        private int contactId;
        private int fromId;

        public ChatRequest(ChatActivity activity, int contactId, int fromId) {

            this.activity = activity;
            this.contactId = contactId;
            this.fromId = fromId;

        }

        public void setFromId(int fromId) {
            this.fromId = fromId;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handler(Map<String, Object> data) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Map<String, Object> im_status = (Map<String, Object>) data.get("im_status");

            ImStatus status = new ImStatus();
            // The im_status map must be present and im_on must be numeric, or parsing stops with
            // an exception before any message is read.
            status.setEnabled(Integer.parseInt(String.valueOf(im_status.get("im_on"))) == 1);

            ArrayList<Map<String, Object>> messages = (ArrayList<Map<String, Object>>) data.get("messages");

            // A missing messages list is treated as empty.
            if(messages == null)messages = new ArrayList<>();

            final ArrayList<ChatMessage> results = new ArrayList<>();

            for(Map<String, Object> item : messages) {

                ChatMessage message = new ChatMessage();
                try {
                    // An unparsable date_add is reported and the message keeps no creation date;
                    // the rest of the item is still read.
                    message.setDateCreated(sdf.parse(String.valueOf(item.get("date_add"))));
                } catch (Exception e) {
                    Base.reportCrash(e);
                }
                message.setFormatDateCreated(String.valueOf(item.get("date_add_format")));
                message.setId(Integer.parseInt(String.valueOf(item.get("id"))));
                if(String.valueOf(item.get("dir")).equals("o"))message.setType(ChatMessage.Type.OUTPUT);
                if(String.valueOf(item.get("dir")).equals("i"))message.setType(ChatMessage.Type.INPUT);
                // Items whose dir is neither "o" nor "i" are skipped, while a non-numeric id,
                // is_notified or is_read throws.
                if(message.getType() == null)continue;
                message.setText(String.valueOf(item.get("text")));
                message.setNotified(Integer.parseInt(String.valueOf(item.get("is_notified"))) == 1);
                message.setRead(Integer.parseInt(String.valueOf(item.get("is_read"))) == 1);

                results.add(message);

            }

            // Only non-empty batches are posted, and UI work moves to the main looper because the
            // handler may be called elsewhere.
            if(results.size() > 0) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        activity.addMessages(results.toArray(new ChatMessage[0]));

                    }
                });

            }

        }

        @Override
        public String getName() {
            return "im";
        }

        @Override
        public Map<String, Object> getData() {

            // The payload names the backend module, model and method, plus the contact and the id
            // to continue from, which addMessages advances after each batch.
            Map<String, Object> data = new HashMap<>();

            data.put("module", "im");
            data.put("model", "im_messages_model");
            data.put("method", "getNewMessages");
            data.put("contact_id", contactId);
            data.put("from_id", fromId);

            return data;

        }

    }

}
