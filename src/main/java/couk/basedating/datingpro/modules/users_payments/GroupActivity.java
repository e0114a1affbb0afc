/*
 * Shows one user group that can be bought: it loads the group's name, description, price periods
 * and granted permissions from the server, and lets the user pay for it from their account
 * balance. onCreate reads the group gid from the intent, binds the views, builds the confirmation
 * dialog and the buy button handler, and then calls populateData. Choosing a spinner entry stores
 * that period's id and price in currentPeriodId and currentPrice, and both the buy button and the
 * dialog's OK handler read them. A balance below the price opens the payment screen; otherwise the
 * confirmed purchase is posted and the user returns to ServicesActivity on its membership tab.
 */
package couk.basedating.datingpro.modules.users_payments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Messages;
import couk.basedating.application.models.Settings;
import couk.basedating.application.util.Utils;
import couk.basedating.datingpro.modules.users.models.AuthUser;

import java.util.ArrayList;
import java.util.Map;

public class GroupActivity extends BaseActivity {
    private String getGroupMethod = "access_permissions/groupPage/"; // GID will be appended.
    private String buyGroupMethod = "access_permissions/payment";
    private String mGroupGid;
    private TextView tvName;
    private TextView tvDescription;
    private Spinner periodSpinner;
    private Button buyBtn;
    private ListView lvList;
    /**
     * Built once in onCreate and shown again on each buy click where the balance covers the price.
     */
    private AlertDialog.Builder buyConfirmation;

    /**
     * Holds the raw period records from the response; the three string lists below are filled from
     * it in the same order.
     */
    private ArrayList<Map<String, Object>> periodArray = new ArrayList<>();

    // Array of data for spinner
    private ArrayList<String> periodStrArray = new ArrayList<>();
    /**
     * The entries of periodStrArray, periodPriceArray and periodIdArray line up by index, so one
     * spinner position picks the label, price and id of the same period.
     */
    private ArrayList<String> periodPriceArray = new ArrayList<>();
    private ArrayList<String> periodIdArray = new ArrayList<>();

    /**
     * Both stay empty until the spinner reports a selection; the dialog's OK handler sends nothing
     * while currentPeriodId is empty.
     */
    private String currentPeriodId = "";
    private String currentPrice = "";

    private class ListElement {
        public String name;
        public String description;

        public ListElement(String name, String description) {
            this.name = name;
            this.description = description;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must pass the gid as the "group_gid" extra; it is appended to getGroupMethod
        // and sent with the purchase.
        mGroupGid = this.getIntent().getStringExtra("group_gid");
        // On a missing or empty gid the method returns before any view is bound or data is
        // requested, so the screen only shows the error message.
        if (mGroupGid == null || mGroupGid.isEmpty()) {
            showMessage("Error! Group not defined!");
            return;
        }

        tvName = (TextView) findViewById(R.id.tvName);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        periodSpinner = (Spinner) findViewById(R.id.periodSpinner);
        buyBtn = (Button) findViewById(R.id.buyBtn);
        lvList = (ListView) findViewById(R.id.lvList);

        // Dialog. Confirmation about buying group
        buyConfirmation = new AlertDialog.Builder(this);
        buyConfirmation.setMessage(LanguagePages.getInstance().get("text_payment_approve", "Do you really want to buy this group?"));
        String btn_ok = LanguagePages.getInstance().get("btn_ok", "Ok");
        String action_cancel = LanguagePages.getInstance().get("action_cancel");
        buyConfirmation.setPositiveButton(btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Guards against confirming before any period was selected, for example when the
                // periods list came back empty.
                if (currentPeriodId.equals("")) return;

                RequestParams params = new RequestParams();
                params.put("send", "1");
                params.put("group_gid", mGroupGid);
                params.put("period_id", currentPeriodId);
                // The account pay system draws the price from the internal balance that the buy
                // button checked before showing this dialog.
                params.put("pay_system_gid", "account");

                // Copies the gid into a final local so the tracking event below uses the group
                // that was confirmed.
                final String grpGid = mGroupGid;

                ApiClient.getInstance().post(buyGroupMethod, params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                        // Errors and successes are both queued as messages. The success path
                        // then tracks the purchase and navigates whether or not the errors list is
                        // empty.
                        for (ApiMessage msg : errors) {
                            Messages.getInstance().add(msg.getText());
                        }
                        for (ApiMessage msg : successes) {
                            Messages.getInstance().add(msg.getText());
                        }

                        // Runs on every successful response, after the server messages have been
                        // queued, whatever those messages say.
                        Base.getInstance().trackEvent("Event", "Membership bought: " + grpGid);

                        Bundle options = new Bundle();
                        options.putBoolean("select_group", true);
                        // select_group true makes ServicesActivity open its membership tab, which
                        // lists the groups the user now holds.
                        Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", options);
                    }

                    @Override
                    public void onFailure(Map<String, Object> resp) {
                        // A failed request only queues a generic message and leaves the user on
                        // this screen.
                        Messages.getInstance().add("Error");
                    }
                });
            }
        });
        buyConfirmation.setNegativeButton(action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        buyConfirmation.setCancelable(true);
        buyConfirmation.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double current_account = AuthUser.getInstance().getAccount();
                // The price comes from the spinner selection as a string; for example a balance of
                // 5 and a price of "10" sends the user to the payment screen, while a balance of
                // 12 shows the confirmation.
                double account_need = Utils.toDouble(currentPrice);

                // Not enough money on the balance to buy this group
                if (current_account < account_need) {
                    // Launching google payment activity
                    Bundle options = new Bundle();
                    options.putString("group_gid", mGroupGid);
                    // Passes the group gid on to the payment screen.
                    Base.getInstance().startModuleActivity("payments", "GooglePaymentActivity", options);
                }
                // User have enough money. Confirm action.
                else {
                    buyConfirmation.show();
                }
            }
        });

        // Called last, because its callback writes into the views bound above.
        populateData();
    }

    /**
     * Here the server request is being made to get data for the activity.
     * URL for the request generates as follows:
     * used getGroupMethod, and appended GID of group.
     * getGroupMethod has the "/" in the end (see above).
     */
    private void populateData() {
        RequestParams params = new RequestParams();

        // With a gid of "7" the request path becomes "access_permissions/groupPage/7"; the request
        // carries no parameters.
        ApiClient.getInstance().post(getGroupMethod+mGroupGid, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                Log.d("Group activity", "Group = " + response);

                // A missing or empty "data" map ends the callback with a message, leaving the
                // name, periods and list unfilled.
                Map<String, Object> resp = (Map<String, Object>) response.get("data"); // here the data is packed in 'data' field. See in response
                if (resp == null || resp.isEmpty()){
                    showMessage("Error data!");
                    return;
                }

                // Each field has its own try block, so a bad name or description is reported and
                // the rest of the screen still loads.
                try {
                    String name = (String) resp.get("name");
                    tvName.setText(name);
                } catch (Exception e) {
                    Base.reportCrash(e);
                }

                try {
                    String description = (String) resp.get("description");
                    tvDescription.setText(description);
                } catch (Exception e) {
                    Base.reportCrash(e);
                }

                try {
                    // This is not a text - just well structured data.
                    periodArray = (ArrayList<Map<String, Object>>) resp.get("periods");
                    // Each period record must hold "period_str", "price" and "id". An exception
                    // stops the loop at that record, and records read before it stay in the lists.
                    for (Map<String, Object> record : periodArray) {
                        // Getting text. The text is a period string plus HTML tags
                        // The text is being processed with Html.fromHtml
                        String periodText = (String) record.get("period_str");
                        // Html.fromHtml removes the markup, so the spinner shows plain text.
                        periodText = Html.fromHtml(periodText).toString();
                        periodStrArray.add(periodText);

                        // toString is used because the price may arrive as a number rather than
                        // text.
                        String price = record.get("price").toString();
                        periodPriceArray.add(price);

                        String id = (String) record.get("id");
                        periodIdArray.add(id);
                    }
                } catch (Exception e) {
                    Base.reportCrash(e);
                }

                // Built after the loop, so the spinner shows whatever periods were collected,
                // possibly none.
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(GroupActivity.this, android.R.layout.simple_spinner_item, periodStrArray);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                periodSpinner.setAdapter(spinnerArrayAdapter);

                periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // position indexes all three lists, which were appended together in
                            // the loop above.
                            currentPeriodId = periodIdArray.get(position);
                            currentPrice = periodPriceArray.get(position);

                            // Reads the currency abbreviation from the "currency" map in the app
                            // settings; if that map is missing, the error is reported and the
                            // button keeps its previous text.
                            String currencyStr = String.valueOf(((Map<String, Object>) Settings.getInstance().getProperties().get("currency")).get("abbr"));

                            String btnStr = LanguagePages.getInstance().get("btn_write_off", "Write off");
                            // For a price of "10" and an abbreviation of "USD" the label becomes
                            // "Write off 10USD", with no space before the currency.
                            btnStr += " " + currentPrice + currencyStr;
                            buyBtn.setText(btnStr);
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Selects the first period so that currentPeriodId, currentPrice and the button
                // label come from index 0 once the spinner reports the selection.
                periodSpinner.setSelection(0);

                // Configurate List view
                try {
                    // "access" maps keys to permission maps. An exception anywhere in this block
                    // is reported, and the list is then left without an adapter.
                    Map<String, Object> access = (Map<String, Object>) resp.get("access");
                    ArrayList<ListElement> groupActivitiesArr = new ArrayList<>();
                    for (Map.Entry<String, Object> entry: access.entrySet()) {
                        Map<String, Object> permission = (Map<String, Object>) entry.getValue();

                        // toString covers both numeric and text values: zero as a number (0.0) or
                        // as text (0) hides the entry, and any other value such as 1 shows it.
                        String isAvailable = permission.get("is_available").toString();
                        // Show this parameter only if it has nonzero value
                        if (!isAvailable.equals("0.0") && !isAvailable.equals("0")) {
                            String name = (String) permission.get("name");
                            String description = (String) permission.get("description");
                            groupActivitiesArr.add(new ListElement(name, description));
                        }
                    }
                    // ListAdapter renders each entry as a name and a description row.
                    ArrayAdapter<ListElement> listViewArrayAdapter = new ListAdapter(GroupActivity.this, groupActivitiesArr);
                    lvList.setAdapter(listViewArrayAdapter);
                } catch (Exception e) {
                    Base.reportCrash(e);
                }
            }

            @Override
            public void onFailure(Map<String, Object> resp) {}
        });
    }

    /**
     * This override method defines the layout that is located in 'res' directory
     * when the activity calls setContentView because the activity will use the
     * layout when inflater will need it.
     * @return layout ID
     */
    @Override
    public int getActivityLayout() {
        return R.layout.content_group;
    }

    @Override
    public boolean isBackNavigation() {
        // Returning true asks BaseActivity for back-style navigation on this screen.
        return true;
    }

    /**
     * Event that fires when back button on the device has been pushed.
     */
    @Override
    public void onBackPressed() {
        // super is not called, so back always opens ServicesActivity on its membership tab instead
        // of simply closing this screen.
        Bundle options = new Bundle();
        options.putBoolean("select_group", true);
        Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", options);
    }

    /**
     * This methods sets text for elements of the layout (it uses LanguagePages).
     * It can use specified gid for element from the layout.
     * @return localized titles on the layout
     */
    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        // Uses the "title_buy_group" text and passes the activity's current title as the default.
        getSupportActionBar().setTitle(langs.get("title_buy_group", getTitle().toString()));

        return langs;
    }

    /**
     * Class that describes adapter. In short it is filling of the list view.
     */
    private class ListAdapter extends ArrayAdapter<ListElement> {
        public ListAdapter(Context context, ArrayList<ListElement> elements) {
            // Each row is inflated from permission_item, which must contain item_name and
            // item_description.
            super(context, R.layout.permission_item, elements);
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            ListElement element = getItem(position);
            // A recycled row view is reused and only its two texts are replaced, so rows never
            // keep stale text.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.permission_item, null);
            }
            ((TextView) convertView.findViewById(R.id.item_name)).setText(element.name);
            ((TextView) convertView.findViewById(R.id.item_description)).setText(element.description);
            return convertView;
        }
    }
}
