/*
 * Shows the user's balance in the first row and, below it, one row per service the user holds:
 * first the services inside each package, then the standalone services. setServices flattens both
 * arrays into mDataset, a list of maps keyed "type", "userService", "offset" and, for package
 * rows, "package". Row i of mDataset is shown at adapter position i + 1. getItemViewType reads the
 * stored "type" to choose one of three layouts, and onBindViewHolder fills the row. Activate taps
 * are passed to the owning activity's activateService. setAccount and updateService change the
 * shown state after construction.
 */
package couk.basedating.datingpro.modules.users_payments.adapters;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import couk.basedating.application.Base;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.modules.packages.models.UserPackage;
import couk.basedating.datingpro.modules.services.models.UserService;
import couk.basedating.datingpro.modules.users_payments.AccountActivity;
import couk.basedating.datingpro.modules.users_payments.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder> {
    /**
     * View type codes. The same values are stored under "type" in each dataset map, so isService
     * and isPackage compare the stored value against these constants.
     */
    private final int TYPE_ACCOUNT = 0;
    private final int TYPE_SERVICE = 1;
    private final int TYPE_PACKAGE = 2;

    private AccountActivity mActivity;

    /**
     * Balance shown in the first row. The constructor turns null into 0, but setAccount can store
     * null, and the row then shows "..." instead of an amount.
     */
    private Double account = null;

    /**
     * Flattened rows built by setServices. Entry i backs adapter position i + 1 because position 0
     * is the balance row.
     */
    private ArrayList<HashMap<String, Object>> mDataset = new ArrayList<>();

    public AccountAdapter(AccountActivity activity, Double account) {
        mActivity = activity;
        // A null argument becomes 0.0, so a fresh adapter shows a zero balance rather than the
        // "..." placeholder.
        this.account = account != null ? account : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holder for standalone service rows. mTitle is a section header that only the first service
     * row shows.
     */
    public static class ServiceViewHolder extends ViewHolder {
        TextView mTitle;
        TextView mName;
        TextView mActivate;
        TextView mDescription;

        ImageView mActivated;

        LinearLayout mLayout;
        ServiceViewHolder(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.services_title);
            mName = (TextView) view.findViewById(R.id.name);
            mDescription = (TextView) view.findViewById(R.id.description);
            mActivate = (TextView) view.findViewById(R.id.activate);
            mActivated = (ImageView) view.findViewById(R.id.activated);
            mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    /**
     * Holder for rows listing one service of a package. mPackageName acts as a header that only
     * the package's first service shows.
     */
    public static class PackageViewHolder extends ViewHolder {
        TextView mPackageName;
        TextView mName;
        TextView mActivate;
        TextView mDescription;

        ImageView mActivated;

        LinearLayout mLayout;

        PackageViewHolder(View view) {
            super(view);
            mPackageName = (TextView) view.findViewById(R.id.package_name);
            mName = (TextView) view.findViewById(R.id.name);
            mDescription = (TextView) view.findViewById(R.id.description);
            mActivate = (TextView) view.findViewById(R.id.activate);
            mActivated = (ImageView) view.findViewById(R.id.activated);
            mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    /**
     * Holder for the balance row at position 0, including the tappable block that opens the
     * payment screen.
     */
    public static class AccountViewHolder extends ViewHolder {
        private TextView mAccount;
        private RelativeLayout mAddMoney;
        private LinearLayout mLayout;
        AccountViewHolder(View view) {
            super(view);
            mAccount = (TextView) view.findViewById(R.id.account);

            mAddMoney = (RelativeLayout) view.findViewById(R.id.account_block);
            mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    @Override
    public AccountAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is chosen by view type and API level: Lollipop and later get the plain
        // layout, older devices the _kitkat variant. The balance row's title and button texts do
        // not depend on position, so they are set once here rather than on every bind.
        if (viewType == TYPE_ACCOUNT) {
            View view;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.account_item, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.account_item_kitkat, parent, false);
            }

            LanguagePages langpages = LanguagePages.getInstance();

            TextView title = (TextView) view.findViewById(R.id.account_title);
            // LanguagePages looks up a localized string by key, and the app string resource is
            // passed as the default text.
            title.setText(langpages.get("services_your_account", mActivity.getString(R.string.text_account)));

            TextView addOperation = (TextView) view.findViewById(R.id.services_add_money);
            addOperation.setText(langpages.get("services_add_money", mActivity.getString(R.string.text_add_money)));

            return new AccountViewHolder(view);
        } else if (viewType == TYPE_SERVICE) {
            View view;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.user_service_item, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.user_service_item_kitkat, parent, false);
            }

            return new ServiceViewHolder(view);
        } else if (viewType == TYPE_PACKAGE) {
            View view;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.user_package_item, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.user_package_item_kitkat, parent, false);
            }

            return new PackageViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(AccountAdapter.ViewHolder holder, int position) {
        // Only position 0 is the balance row. Every other branch reads mDataset at position - 1.
        if (isAccount(position)) {
            AccountAdapter.AccountViewHolder accountHolder = (AccountAdapter.AccountViewHolder) holder;

            // The "currency" setting is read as a map, and only its "abbr" entry is used.
            Map<String, Object> currencyProperty = (Map<String, Object>) Settings.getInstance().getProperties().get("currency");

            // Falls back to "USD" when the currency setting is missing or has no abbr. For
            // example, a setting with abbr "EUR" gives "EUR", while a setting without abbr gives
            // "USD".
            String currency = "USD";
            if (currencyProperty != null) {
                Object abbr = currencyProperty.get("abbr");
                currency = abbr != null ? String.valueOf(abbr) : null;
                if (currency == null) {
                    currency = "USD";
                }
            }

            String account = accountHolder.mAccount.getContext().getString(R.string.text_account);

            // The regex removes a trailing dot and zeros, and the currency code is prepended with
            // no space. A balance of 25.0 shows as "USD25", while 25.5 keeps its decimals as
            // "USD25.5".
            accountHolder.mAccount.setText((this.account != null ? currency + String.valueOf(this.account).replaceAll("\\.0*$", "") : "..."));

            accountHolder.mAddMoney.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the payments module's GooglePaymentActivity to add funds.
                    Base.getInstance().startModuleActivity("payments", "GooglePaymentActivity");
                }
            });

            // Width is forced to MATCH_PARENT and height to WRAP_CONTENT on every bind, whatever
            // the inflated layout set.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            accountHolder.mLayout.setLayoutParams(params);
            return;
        } else if (isService(position)) {
            AccountAdapter.ServiceViewHolder serviceHolder = (AccountAdapter.ServiceViewHolder) holder;

            // Casting the stored Object back works because setServices always puts a UserService
            // under this key.
            final UserService userService = (UserService) mDataset.get(position - 1).get("userService");

            // The cast unboxes the Integer that setServices stored. offset counts rows within the
            // standalone-service group.
            int offset = (int) mDataset.get(position - 1).get("offset");

            // An offset of 0 marks the first standalone service, so the "services" header appears
            // once, above the group.
            if (offset == 0) {
                LanguagePages langpages = LanguagePages.getInstance();

                String services = serviceHolder.mTitle.getContext().getString(R.string.header_services);
                serviceHolder.mTitle.setText(langpages.get("services", services));

                serviceHolder.mTitle.setVisibility(View.VISIBLE);
            } else {
                serviceHolder.mTitle.setVisibility(View.GONE);
            }

            serviceHolder.mName.setText(userService.getName());
            serviceHolder.mDescription.setText(userService.getDescription());

            // An inactive service shows the activate button. An active one shows the activated
            // icon instead.
            if (!userService.isActive()) {
                serviceHolder.mActivate.setVisibility(View.VISIBLE);
                serviceHolder.mActivated.setVisibility(View.GONE);
            } else {
                serviceHolder.mActivate.setVisibility(View.GONE);
                serviceHolder.mActivated.setVisibility(View.VISIBLE);
            }

            // The listener is attached on every bind, but it can only be tapped while mActivate is
            // visible. The activity performs the activation, and updateService can then replace
            // the entry with the new state.
            serviceHolder.mActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.activateService(userService);
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            serviceHolder.mLayout.setLayoutParams(params);
        } else if (isPackage(position)) {
            AccountAdapter.PackageViewHolder packageHolder = (AccountAdapter.PackageViewHolder) holder;

            int offset = (int) mDataset.get(position - 1).get("offset");

            // Package offsets restart for each package, so each package's first row shows its
            // name.
            if (offset == 0) {
                // The package is read only when its name is needed for the header.
                final UserPackage userPackage = (UserPackage) mDataset.get(position - 1).get("package");

                packageHolder.mPackageName.setText(userPackage.getName());
                packageHolder.mPackageName.setVisibility(View.VISIBLE);
            } else {
                packageHolder.mPackageName.setVisibility(View.GONE);
            }

            // Each package row still describes one service, so name, description and active state
            // come from that UserService, exactly as for standalone rows.
            final UserService userService = (UserService) mDataset.get(position - 1).get("userService");

            packageHolder.mName.setText(userService.getName());
            packageHolder.mDescription.setText(userService.getDescription());

            if (!userService.isActive()) {
                packageHolder.mActivate.setVisibility(View.VISIBLE);
                packageHolder.mActivated.setVisibility(View.GONE);
            } else {
                packageHolder.mActivate.setVisibility(View.GONE);
                packageHolder.mActivated.setVisibility(View.VISIBLE);
            }

            packageHolder.mActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.activateService(userService);
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            packageHolder.mLayout.setLayoutParams(params);
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the balance row, so an empty dataset still yields one row.
        return mDataset.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // isAccount is checked first, which keeps isService and isPackage from reading index -1 at
        // position 0.
        if (isAccount(position)) {
            return TYPE_ACCOUNT;
        } else if (isService(position)) {
            return TYPE_SERVICE;
        } else if (isPackage(position)) {
            return TYPE_PACKAGE;
        }
        return TYPE_ACCOUNT;
    }

    public boolean isAccount(int position) {
        return position == 0;
    }

    public boolean isService(int position) {
        // The stored "type" is an Integer. Going through String.valueOf and parseInt turns it back
        // into an int for comparison. The position must be at least 1.
        return Integer.parseInt(String.valueOf(mDataset.get(position - 1).get("type"))) == TYPE_SERVICE;
    }

    public boolean isPackage(int position) {
        return Integer.parseInt(String.valueOf(mDataset.get(position - 1).get("type"))) == TYPE_PACKAGE;
    }

    /**
     * A null amount makes the balance row show "..." on the next bind.
     */
    public void setAccount(Double account) {
        this.account = account;
        notifyDataSetChanged();
    }

    /**
     * Services from packages are added first with type 2, then standalone services with type 1,
     * and offset restarts at 0 for each package and for the services. Empty arrays leave only the
     * account row.
     */
    public void setServices(UserService[] services, UserPackage[] packages) {
        // Clearing first makes each call replace the rows instead of appending to them.
        mDataset.clear();

        int offset = 0;
        // For example, package A with two services, package B with one, and two standalone
        // services give rows at positions 1 to 5 with offsets A0, A1, B0, S0, S1. Only the rows at
        // offset 0 show a header.
        for (UserPackage item: packages) {
            offset = 0;
            UserService[] userServices = item.getUserServices();

            for (UserService userService : userServices) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("type", TYPE_PACKAGE);
                data.put("userService", userService);
                data.put("package", item);
                data.put("offset", offset);

                mDataset.add(data);

                offset++;
            }
        }

        offset = 0;
        for (UserService item: services) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("type", TYPE_SERVICE);
            data.put("userService", item);
            data.put("offset", offset);

            mDataset.add(data);

            offset++;
        }

        notifyDataSetChanged();
    }

    /**
     * Scans the rows in order and replaces only the first entry whose service id matches, then
     * stops. The package key is left alone, so a package row keeps its header. If no id matches,
     * nothing changes and no refresh is requested.
     */
    public void updateService(UserService service) {
        for (int i = 0; i< mDataset.size(); i++) {
            if (((UserService) mDataset.get(i).get("userService")).getId() == service.getId()) {
                mDataset.get(i).put("userService", service);

                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Empties the rows without calling notifyDataSetChanged, so the list is only redrawn on the
     * next notify, for example from setServices or setAccount.
     */
    public void clearData() {
        mDataset.clear();
    }
}
