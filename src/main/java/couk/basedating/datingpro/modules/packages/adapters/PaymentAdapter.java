/*
 * Builds the package payment screen as one vertical list: the user's account balance, the package
 * name, one row per service in the package with its admin options, a cost row comparing summed
 * service prices with the package price, and a submit button. Position alone decides the row kind.
 * The isAccount, isName, isServices, isCost and isSubmit checks are used by both getItemViewType
 * and onBindViewHolder, so they must stay in step with getItemCount. The activity pushes state in
 * through setAccount and setPackage, and each one redraws the whole list. Until a package arrives,
 * the name and cost rows show "...". Tapping submit hands the package gid back to the activity's
 * paymentPackage.
 */
package couk.basedating.datingpro.modules.packages.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.modules.packages.PaymentActivity;
import couk.basedating.datingpro.modules.packages.R;
import couk.basedating.datingpro.modules.packages.models.Package;
import couk.basedating.datingpro.modules.services.models.Service;
import couk.basedating.datingpro.modules.services.models.TemplateParameter;

import java.util.ArrayList;
import java.util.Map;

public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; each one
     * picks one layout and one holder class.
     */
    private final int TYPE_ACCOUNT = 0;
    private final int TYPE_NAME = 1;
    private final int TYPE_SERVICES = 2;
    private final int TYPE_COST = 3;
    private final int TYPE_SUBMIT = 4;

    private PaymentActivity mActivity;
    /**
     * Balance shown in the first row; null means it is not yet known and is rendered as "...".
     */
    private Double account = null;
    private Package mPackage = null;
    /**
     * Services of the current package, one list row each; their count shifts the positions of the
     * cost and submit rows.
     */
    private ArrayList<Service> mServices = new ArrayList<>();

    public PaymentAdapter(PaymentActivity activity, Double account) {
        this.mActivity = activity;
        this.account = account;
    }

    @Override
    public PaymentAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_ACCOUNT) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.packages_account_item, viewGroup, false);
            return new AccountViewHolder(view);
        } else if (viewType == TYPE_NAME) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.package_name, viewGroup, false);
            return new NameViewHolder(view);
        } else if (viewType == TYPE_SERVICES) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.package_services, viewGroup, false);
            return new ServicesViewHolder(view);
        } else if (viewType == TYPE_COST) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.package_form, viewGroup, false);
            return new CostViewHolder(view);
        } else if (viewType == TYPE_SUBMIT) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.service_submit, viewGroup, false);
            return new SubmitViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        if (isAccount(i)) {
            AccountViewHolder holder = (AccountViewHolder) viewHolder;
            // The currency abbreviation comes from the app-wide settings map; the "currency" entry
            // must be a map, or the cast or the get call fails.
            Map<String, Object> currency = (Map<String, Object>) Settings.getInstance().getProperties().get("currency");
            String abbr = String.valueOf(currency.get("abbr"));
            holder.mAccount.getContext().getString(R.string.text_account);
            // The regex strips a trailing point and zeros, so a balance of 25.0 shows as abbr +
            // "25", while 25.5 stays "25.5".
            holder.mAccount.setText(account != null ? abbr + String.valueOf(account).replaceAll("\\.0*$", "") : "...");
            holder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (isName(i)) {
            NameViewHolder holder = (NameViewHolder) viewHolder;
            holder.mName.setText(mPackage != null ? mPackage.getName() : "...");
            holder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (isServices(i)) {
            ServicesViewHolder holder = (ServicesViewHolder) viewHolder;
            // Service rows start at position 2, so position 2 maps to index 0 of mServices.
            Service service = mServices.get(i - 2);
            holder.mName.setText(service.getName());
            TemplateParameter[] parameters = service.getTemplate().getAdminData();
            ArrayList<String> options = new ArrayList<>();
            // Each admin parameter becomes "name: value", or "name: -" when the value is null, and
            // the parts are joined with commas. Visibility is set in both branches because holders
            // are recycled, so a row without parameters must hide options left over from an
            // earlier service.
            if (parameters.length > 0) {
                for (TemplateParameter parameter : parameters) {
                    options.add(parameter.getName() + ": " + (parameter.getValue() != null ? parameter.getValue().toString() : "-"));
                }
                String data = TextUtils.join(", ", options);
                holder.mOptions.setText(data);
                holder.mOptions.setVisibility(View.VISIBLE);
            } else {
                holder.mOptions.setVisibility(View.GONE);
            }
            holder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (isCost(i)) {
            CostViewHolder holder = (CostViewHolder) viewHolder;
            Map<String, Object> currency = (Map<String, Object>) Settings.getInstance().getProperties().get("currency");
            String abbr = String.valueOf(currency.get("abbr"));
            // Full price is the sum of every service price, e.g. services of 5 and 7.5 give 12.5,
            // shown beside the package's own price. Unlike the balance, neither value has trailing
            // zeros stripped, so a float total of 12 shows as "12.0".
            float full = 0;

            if (mPackage != null) {
                for (Service service : mPackage.getServices()) {
                    full += service.getPrice();
                }
            }

            holder.mFull.setText(mPackage != null ? abbr + String.valueOf(full) : "...");
            holder.mValue.setText(mPackage != null ? abbr + String.valueOf(mPackage.getPrice()) : "...");
            holder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (isSubmit(i)) {
            SubmitViewHolder holder = (SubmitViewHolder) viewHolder;
            // The listener reads mPackage at click time, so a tap before setPackage or after
            // clearData does nothing.
            holder.mSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPackage != null) mActivity.paymentPackage(mPackage.getGid());
                }
            });
            holder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public int getItemCount() {
        // Four fixed rows plus one per service: with 3 services the count is 7, services sit at 2
        // to 4, cost at 5 and submit at 6.
        int count = mServices.size();
        count += 4;
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (isAccount(position)) return TYPE_ACCOUNT;
        if (isName(position)) return TYPE_NAME;
        if (isServices(position)) return TYPE_SERVICES;
        if (isCost(position)) return TYPE_COST;
        if (isSubmit(position)) return TYPE_SUBMIT;
        // Fallback for positions that none of the checks above match.
        return TYPE_ACCOUNT;
    }

    public boolean isServices(int position) {
        // True for positions 2 through mServices.size() + 1; with no services no position matches.
        return position > 1 && position < mServices.size() + 2;
    }

    public boolean isCost(int position) {
        return position == mServices.size() + 2;
    }

    public boolean isSubmit(int position) {
        return position == mServices.size() + 3;
    }

    public void setAccount(Double account) {
        this.account = account;
        notifyDataSetChanged();
    }

    /**
     * Services are appended to whatever mServices already holds, so clearData is what empties the
     * list between packages; _package must not be null because its services are iterated.
     */
    public void setPackage(Package _package) {
        this.mPackage = _package;
        for (Service service : _package.getServices()) {
            mServices.add(service);
        }
        notifyDataSetChanged();
    }

    /**
     * Resets the package and service rows without notifying the adapter, so the list redraws only
     * on the next notify call.
     */
    public void clearData() {
        this.mPackage = null;
        this.mServices.clear();
    }

    public boolean isAccount(int position) {
        return position == 0;
    }

    public boolean isName(int position) {
        return position == 1;
    }

    /**
     * Common base type, so onBindViewHolder can take any row holder and cast it according to its
     * position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);
        }
    }

    public static class SubmitViewHolder extends ViewHolder {
        Button mSubmit;
        LinearLayout mLayout;

        SubmitViewHolder(View view) {
            super(view);
            // Each holder looks up its views once at creation, so binding only sets values.
            mSubmit = view.findViewById(R.id.write_off);
            mLayout = view.findViewById(R.id.layout);
        }
    }

    public static class CostViewHolder extends ViewHolder {
        TextView mFull;
        TextView mValue;
        private LinearLayout mLayout;

        CostViewHolder(View view) {
            super(view);
            mFull = view.findViewById(R.id.full);
            mValue = view.findViewById(R.id.value);
            mLayout = view.findViewById(R.id.layout);
        }
    }

    public static class ServicesViewHolder extends ViewHolder {
        private TextView mName;
        private TextView mOptions;
        private LinearLayout mLayout;

        ServicesViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.name);
            mOptions = view.findViewById(R.id.options);
            mLayout = view.findViewById(R.id.layout);
        }
    }

    public static class NameViewHolder extends ViewHolder {
        private TextView mName;
        private LinearLayout mLayout;

        NameViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.name);
            mLayout = view.findViewById(R.id.layout);
        }
    }

    public static class AccountViewHolder extends ViewHolder {
        private TextView mAccount;
        private TextView mAddMoney;
        private LinearLayout mLayout;

        AccountViewHolder(View view) {
            super(view);
            mAccount = view.findViewById(R.id.account);
            mAddMoney = view.findViewById(R.id.packages_add_money);
            mLayout = view.findViewById(R.id.layout);
        }
    }
}
