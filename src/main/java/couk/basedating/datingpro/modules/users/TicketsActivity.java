/*
 * Shows the support ticket conversation and lets the user reply from the same screen. populateData
 * posts to "tickets/get_messages", reverses the returned list, hands it to the adapter and scrolls
 * to the last row. The send button posts the typed text to "tickets/send_messages" and reloads the
 * whole list on success, while the menu's send-ticket action opens SendTicketActivity instead. The
 * adapter is built at construction over ticketsList, and each reload replaces both that field and
 * the adapter's list with the server's list.
 */
package couk.basedating.datingpro.modules.users;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class TicketsActivity extends BaseActivity {

    /**
     * Declared before adapter so it is already assigned when the adapter field's initializer runs;
     * in the other order the adapter would receive null.
     */
    private ArrayList<Map<String, Object>> ticketsList = new ArrayList<Map<String, Object>>();
    private ListView ticketsListView;
    private EditText mMessage;
    private Button mSendBtn;
    private final TicketsListAdapter adapter = new TicketsListAdapter(this, ticketsList);
    private final String getTicketsMethod  = "tickets/get_messages";
    private final String setTicketMethod  = "tickets/send_messages";

    @Override
    public int getActivityLayout() {
        return R.layout.tickets_content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ticketsListView = (ListView) findViewById(R.id.lvTicketsList);

        ticketsListView.setAdapter(adapter);

        populateData();

        mSendBtn = (Button) findViewById(R.id.send);
        mMessage = (EditText) findViewById(R.id.message);
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = mMessage.getText().toString();
                if (message.equals("")) {
                    showMessage(LanguagePages.getInstance().get("text_enter_message", getString(R.string.text_enter_message)));
                    return;
                }
                // The field is cleared as soon as the request is made, before the reply arrives.
                mMessage.setText("");
                // The progress indicator is hidden again in both the success and failure
                // callbacks.
                showProgress(true);
                RequestParams params = new RequestParams();
                params.put("message", message);
                ApiClient.getInstance().post(setTicketMethod, params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> data) {
                        showProgress(false);
                        String errors = (String)data.get("errors");
                        if (errors != null && !errors.equals("")) {
                            showMessage(errors);
                            return;
                        }
                        // A successful send reloads the full list rather than appending the
                        // message locally.
                        populateData();
                    }

                    @Override
                    public void onFailure(Map<String, Object> data) {
                        showProgress(false);
                        showMessage("Error");
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_send_ticket) {
            Base.getInstance().startModuleActivity("users", "SendTicketActivity");
            this.invalidateOptionsMenu();
            return true;
        }

        // Items other than the send-ticket action are reported as not handled.
        return false;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        getSupportActionBar().setTitle(langs.get("tickets", getTitle().toString()));
        return langs;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_tickets;
    }


    private void populateData()
    {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getTicketsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                // Only a "data" entry that is an ArrayList is used, and its elements are taken to
                // be maps with the keys getView reads; on failure the current list stays as it is.
                if (data.containsKey("data") && (data.get("data") instanceof ArrayList<?>)) {
                    ticketsList = (ArrayList<Map<String, Object>>) data.get("data");
                    if (ticketsList == null) return;
                    // The server's order is reversed in place and the view scrolled to the last
                    // index, so the item the server sent first ends at the bottom.
                    Collections.reverse(ticketsList);
                    adapter.updateData(ticketsList);
                    ticketsListView.setSelection(adapter.getCount() - 1);
                }
            }

            @Override
            public void onFailure(Map<String, Object> data) {}
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tickets_menu, menu);
        return true;
    }

    /**
     * Adapter over a list of ticket maps; each row shows a sender label, the "message" text and
     * the formatted "date_created" in parentheses.
     */
    public class TicketsListAdapter extends BaseAdapter {

        private ArrayList<Map<String, Object>> items;
        private Context context;

        public TicketsListAdapter(Activity activity, ArrayList<Map<String, Object>> items) {
            context = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Swaps in the new list reference instead of copying it, then redraws.
         */
        public void updateData(ArrayList<Map<String, Object>> newItems) {
            items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not follow an item across reloads.
            return position;
        }

        /**
         * Caches a row's text views on the row so recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            public TextView dateText;
            public TextView itemText;
            public TextView tvSender;
        }

        @Override
        public View getView(int position, View cView, ViewGroup parent) {
            ViewHolder holder;

            if (cView == null) {
                LayoutInflater inflater = getLayoutInflater();
                cView = inflater.inflate(R.layout.ticket_list_item, parent, false);
                holder = new ViewHolder();
                holder.itemText = (TextView) cView.findViewById(R.id.tvMessageText);
                holder.dateText = (TextView) cView.findViewById(R.id.tvDateText);
                holder.tvSender = (TextView) cView.findViewById(R.id.tvSender);

                cView.setTag(holder);
            } else {
                holder = (ViewHolder) cView.getTag();
            }

            Map<String, Object> item = items.get(position);

            String message = (String) item.get("message");
            String date = (String) item.get("date_created");
            String dateText = "(" + formatDateAndTime(date) + ")";
            // The sender flag is compared as text, so only a value whose string form is exactly
            // "1" shows the admin label; anything else, including a missing key, shows the "you"
            // label.
            if (String.valueOf(item.get("is_admin_sender")).equals("1")) {
                holder.tvSender.setText(LanguagePages.getInstance().get("text_admin", getString(R.string.text_admin)) + " ");
            } else {
                holder.tvSender.setText(LanguagePages.getInstance().get("text_you", getString(R.string.text_you)) + " ");
            }

            holder.itemText.setText(message);
            holder.dateText.setText(dateText);

            return cView;
        }
    }
}
