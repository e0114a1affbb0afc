/*
 * Lays out the payment screen as one list: a balance row, the service name, one row per admin
 * template parameter, a cost row and a submit row. The isAccount, isName, isService, isCost and
 * isSubmit helpers work out positions from the size of mDataset. getItemViewType, onBindViewHolder
 * and the activity's span lookup all use them, so the position rule lives in one place. Nothing is
 * bound until setService supplies the service, and setAccount updates the balance. The submit
 * button either sends the user off to add money or asks for confirmation and then calls
 * PaymentActivity.paymentService.
 */
package couk.basedating.datingpro.modules.services.adapters;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import couk.basedating.application.Base;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.modules.services.PaymentActivity;
import couk.basedating.datingpro.modules.services.R;
import couk.basedating.datingpro.modules.services.models.Service;
import couk.basedating.datingpro.modules.services.models.TemplateParameter;

import java.util.ArrayList;
import java.util.Map;

public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder> {
    /**
     * View type codes; TYPE_ACCOUNT and TYPE_NAME also serve as the fixed positions 0 and 1 and as
     * the base of the offsets in isService, isCost and isSubmit.
     */
    private final int TYPE_ACCOUNT = 0;
    private final int TYPE_NAME = 1;
    private final int TYPE_SERVICE = 2;
    private final int TYPE_COST = 3;
    private final int TYPE_SUBMIT = 4;

    private PaymentActivity mActivity;
    /**
     * Balance, or null when unknown; null is shown as "..." and sends the submit button down the
     * add-money path.
     */
    private Double account = null;
    private Service mService = null;
    /**
     * State of the activate-immediately switch, shared by all submit holders; it starts true to
     * match the switch's initial checked state.
     */
    private boolean mActivateImmediately = true;
    /**
     * Admin template parameters of the current service, in template order; parameter i is shown at
     * position i + 2.
     */
    private ArrayList<TemplateParameter> mDataset = new ArrayList<>();

    public PaymentAdapter(PaymentActivity paymentActivity, Double account) {
        mActivity = paymentActivity;
        this.account = account;
    }

    public static class AccountViewHolder extends ViewHolder {
        private TextView mAccount;
        private TextView mAddMoney;
        private RelativeLayout mCardView;
        private LinearLayout mLayout;

        AccountViewHolder(View card) {
            super(card);
            mAccount = (TextView) card.findViewById(R.id.account);
            mAddMoney = (TextView) card.findViewById(R.id.services_add_money);
            mCardView = (RelativeLayout) card.findViewById(R.id.account_block);
            mLayout = (LinearLayout) card.findViewById(R.id.layout);
        }
    }

    public static class NameViewHolder extends ViewHolder {
        TextView mName;
        LinearLayout mLayout;

        NameViewHolder(View layout) {
            super(layout);
            mName = (TextView) layout.findViewById(R.id.name);
            mLayout = (LinearLayout) layout.findViewById(R.id.layout);
        }
    }

    public static class ServiceViewHolder extends ViewHolder {
        TextView mName;
        TextView mValue;
        LinearLayout mLayout;

        ServiceViewHolder(View layout) {
            super(layout);
            mName = (TextView) layout.findViewById(R.id.name);
            mValue = (TextView) layout.findViewById(R.id.value);
            mLayout = (LinearLayout) layout.findViewById(R.id.layout);
        }
    }

    public static class CostViewHolder extends ViewHolder {
        TextView mName;
        TextView mValue;
        LinearLayout mLayout;

        CostViewHolder(View layout) {
            super(layout);
            mName = (TextView) layout.findViewById(R.id.name);
            mValue = (TextView) layout.findViewById(R.id.value);
            mLayout = (LinearLayout) layout.findViewById(R.id.layout);
        }
    }

    public static class SubmitViewHolder extends ViewHolder {
        TextView tvActivateImmediately;
        Switch mActivateImmediately;
        Button mSubmit;
        LinearLayout mLayout;

        SubmitViewHolder(View layout) {
            super(layout);
            tvActivateImmediately = (TextView) layout.findViewById(R.id.text_activate_immediately);
            mActivateImmediately = (Switch) layout.findViewById(R.id.activate_immediately);
            // Every new submit holder starts checked, matching the default of
            // mActivateImmediately.
            mActivateImmediately.setChecked(true);
            mSubmit = (Button) layout.findViewById(R.id.write_off);
            mLayout = (LinearLayout) layout.findViewById(R.id.layout);
        }
    }

    @Override
    public PaymentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;

        // Below Lollipop the account row uses a separate layout.
        if (viewType == TYPE_ACCOUNT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.services_account_item, parent, false);
                viewHolder = new AccountViewHolder(cardView);
            } else {
                View cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.services_account_item_kitkat, parent, false);
                viewHolder = new AccountViewHolder(cardView);
            }
        } else if (viewType == TYPE_NAME) {
            View cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_name, parent, false);
            viewHolder = new NameViewHolder(cardView);
        } else if (viewType == TYPE_SERVICE) {
            View cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_form, parent, false);
            viewHolder = new ServiceViewHolder(cardView);
        } else if (viewType == TYPE_COST) {
            View cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_form, parent, false);
            viewHolder = new ServiceViewHolder(cardView);
        } else if (viewType == TYPE_SUBMIT) {
            View cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_submit, parent, false);
            viewHolder = new SubmitViewHolder(cardView);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PaymentAdapter.ViewHolder holder, int position) {
        // Before setService there is nothing to show, so every row stays unbound while
        // getItemCount still reports at least four rows.
        if (mService == null) {
            return;
        }

        if (isAccount(position)) {
            final AccountViewHolder accountHolder = (AccountViewHolder) holder;
            Map<String, Object> properties = Settings.getInstance().getProperties();

            Map<String, Object> currency = (Map<String, Object>) properties.get("currency");
            // The currency abbreviation is the prefix of both the balance and the price.
            String abbr = String.valueOf(currency.get("abbr"));

            String text_account = accountHolder.mAccount.getContext().getString(R.string.text_account);

            // A trailing dot followed only by zeros is stripped: a balance of 12.0 prints as 12,
            // while 12.5 is left as it is.
            accountHolder.mAccount.setText(account != null ? abbr + String.valueOf(account).replaceAll("\\.0*$", "") : "...");

            // Tapping the balance opens the payments module's GooglePaymentActivity for this
            // service.
            accountHolder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("service_gid", mService.getGid());
                    Base.getInstance().startModuleActivity("payments", "GooglePaymentActivity", bundle);
                }
            });

            // Each row stretches its layout to the full width and wraps its height.
            accountHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        } else if (isName(position)) {
            NameViewHolder nameHolder = (NameViewHolder) holder;
            nameHolder.mName.setText(mService.getName());
            nameHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        } else if (isService(position)) {
            ServiceViewHolder serviceHolder = (ServiceViewHolder) holder;
            // Parameters start after the account and name rows, hence the offset of 2.
            TemplateParameter parameter = mDataset.get(position - 2);

            serviceHolder.mName.setText(parameter.getName());

            Object value = parameter.getValue();
            // A null parameter value is shown as "-".
            serviceHolder.mValue.setText(value != null ? String.valueOf(value) : "-");

            serviceHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        } else if (isCost(position)) {
            ServiceViewHolder costHolder = (ServiceViewHolder) holder;
            Map<String, Object> properties = Settings.getInstance().getProperties();

            Map<String, Object> currency = (Map<String, Object>) properties.get("currency");
            String abbr = String.valueOf(currency.get("abbr"));

            String text_account = costHolder.mValue.getContext().getString(R.string.text_account);
            // The label comes from the field_cost language entry, with the string resource as
            // fallback; the value is the currency abbreviation followed by the price.
            costHolder.mName.setText(LanguagePages.getInstance().get("field_cost", costHolder.mName.getContext().getString(R.string.field_cost)));
            costHolder.mValue.setText(abbr + mService.getPrice());

            costHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        } else if (isSubmit(position)) {
            final SubmitViewHolder submitHolder = (SubmitViewHolder) holder;

            String field = submitHolder.mActivateImmediately.getContext().getString(R.string.text_activate_immediately);
            submitHolder.tvActivateImmediately.setText(LanguagePages.getInstance().get("activate_immediately", field));

            field = submitHolder.mSubmit.getContext().getString(R.string.text_write_off);
            submitHolder.mSubmit.setText(LanguagePages.getInstance().get("btn_write_off", field));

            // The switch only records its state here; that state is read when the payment is
            // confirmed.
            submitHolder.mActivateImmediately.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mActivateImmediately = isChecked;
                }
            });

            /***************** payment confirmation dialog *****************/
            submitHolder.mSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the balance is unknown or below the price, the user is sent to add money
                    // instead of paying. For example, a balance of 5 against a price of 8
                    // redirects, while 8 against 8 goes on to the dialog.
                    if (account == null || account < mService.getPrice()) {
                        Bundle bundle = new Bundle();
                        // The gid here comes from the activity's serviceGid field, the extra the
                        // screen was started with.
                        bundle.putString("service_gid", mActivity.serviceGid);
                        Base.getInstance().startModuleActivity("payments", "GooglePaymentActivity", bundle);
                        return;
                    }

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

                    String text = LanguagePages.getInstance().get("text_payment_approve", mActivity.getString(R.string.text_buy_service));
                    alertDialog.setMessage(text);

                    String btn_yes = LanguagePages.getInstance().get("btn_ok", mActivity.getString(R.string.btn_ok));
                    String cancel = LanguagePages.getInstance().get("action_cancel", mActivity.getString(R.string.btn_cancel));

                    alertDialog.setPositiveButton(btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On confirmation the service is charged with the switch state as it
                            // is at that moment.
                            mActivity.paymentService(mService.getGid(), mActivateImmediately);
                        }
                    });

                    alertDialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // Back or a tap outside cancels the dialog in the same way as the cancel
                    // button.
                    alertDialog.setCancelable(true);
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = alertDialog.show();
                }
            });

            submitHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }
    }

    @Override
    public int getItemCount() {
        // Four fixed rows plus one per parameter; three parameters give seven rows.
        return mDataset.size() + 4;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View layout) {
            super(layout);
        }
    }

    @Override
    public int getItemViewType(int i) {
        if (isAccount(i)) {
            return TYPE_ACCOUNT;
        } else if (isName(i)) {
            return TYPE_NAME;
        } else if (isService(i)) {
            return TYPE_SERVICE;
        } else if (isCost(i)) {
            return TYPE_COST;
        } else if (isSubmit(i)) {
            return TYPE_SUBMIT;
        }

        // Positions outside the computed layout fall back to the account type.
        return TYPE_ACCOUNT;
    }

    public boolean isAccount(int position) {
        return position == TYPE_ACCOUNT;
    }

    public boolean isName(int position) {
        return position == TYPE_NAME;
    }

    /**
     * Parameters occupy positions 2 through size + 1; with an empty dataset this range is empty,
     * so the cost row sits at 2 and submit at 3.
     */
    public boolean isService(int position) {
        return position > TYPE_NAME && position < mDataset.size() + TYPE_NAME + 1;
    }

    public boolean isCost(int position) {
        // The cost row follows the last parameter, at size + 2.
        return position == mDataset.size() + TYPE_NAME + 1;
    }

    public boolean isSubmit(int position) {
        // Submit is the last row, at size + 3, which equals getItemCount() - 1.
        return position == mDataset.size() + TYPE_NAME + 2;
    }

    public void setAccount(Double account) {
        this.account = account;
        // Rebinding the whole list redraws the account row with the new balance.
        notifyDataSetChanged();
    }

    public void setService(Service service) {
        mService = service;

        // Parameters are appended after any already held; clearData is what empties the list.
        for (TemplateParameter parameter : service.getTemplate().getAdminData()) {
            mDataset.add(parameter);
        }

        notifyDataSetChanged();
    }

    public void clearData() {
        // Only the parameter list is emptied; mService and the balance are kept.
        this.mDataset.clear();
    }
}
