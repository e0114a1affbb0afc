/*
 * Offers the packages and services the user can buy, with all packages first and then all
 * services. Positions 0 to P - 1 map to mPackages and the rest map to mServices at index position
 * - P, where P is the number of packages. isPackage and isService decide this split for both view
 * type selection and binding. Tapping a card opens the matching module's PaymentActivity with the
 * item's gid. setServices replaces both lists and refreshes.
 */
package couk.basedating.datingpro.modules.users_payments.adapters;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import couk.basedating.application.Base;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.modules.packages.models.Package;
import couk.basedating.datingpro.modules.services.models.Service;
import couk.basedating.datingpro.modules.services.models.TemplateParameter;
import couk.basedating.datingpro.modules.users_payments.R;

import java.util.ArrayList;

public class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.ViewHolder> {
    /**
     * View type codes used only inside this adapter to pick a layout and holder.
     */
    private final int TYPE_SERVICE = 0;
    private final int TYPE_PACKAGE = 1;

    private Fragment mFragment;

    private ArrayList<Service> mServices = new ArrayList<>();
    private ArrayList<Package> mPackages = new ArrayList<>();

    public ServicesAdapter(Fragment fragment) {
        this.mFragment = fragment;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holder for a purchasable service card. mTitle is the section header, mServiceActive the
     * "Active" badge, and mOptions the joined admin parameters.
     */
    public static class ServiceViewHolder extends ViewHolder {
        private String serviceGid;
        private TextView mTitle;
        private TextView mName;
        private TextView mServiceActive;
        private TextView mDescription;
        private TextView mOptions;
        private ImageView mPay;
        private RelativeLayout mCard;

        private LinearLayout mLayout;

        ServiceViewHolder(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.services_title);
            mName = (TextView) view.findViewById(R.id.name);
            mServiceActive = (TextView) view.findViewById(R.id.tvServiceActive);
            mDescription = (TextView) view.findViewById(R.id.description);
            mOptions = (TextView) view.findViewById(R.id.options);
            mPay = (ImageView) view.findViewById(R.id.pay);
            mCard = (RelativeLayout) view.findViewById(R.id.service_box);
            mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    /**
     * Holder for a package card. mTitle is the packages header, shown above the first card only.
     */
    public static class PackageViewHolder extends ViewHolder {
        private TextView mTitle;
        private TextView mName;
        private TextView mPeriod;
        private ImageView mPay;
        private RelativeLayout mCard;

        private LinearLayout mLayout;

        PackageViewHolder(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.packages_title);
            mName = (TextView) view.findViewById(R.id.name);
            mPeriod = (TextView) view.findViewById(R.id.period);
            mPay = (ImageView) view.findViewById(R.id.pay);
            mCard = (RelativeLayout) view.findViewById(R.id.package_box);
            mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each type has a plain layout for Lollipop and later and a _kitkat variant for older
        // devices.
        if (viewType == TYPE_SERVICE) {
            View view;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.service_item, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.service_item_kitkat, parent, false);
            }

            return new ServiceViewHolder(view);
        } else if (viewType == TYPE_PACKAGE) {
            View view;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.package_item, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.package_item_kitkat, parent, false);
            }

            return new PackageViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isService(position)) {

            ServiceViewHolder serviceHolder = (ServiceViewHolder) holder;

            // Services come after the packages. With 2 packages, position 2 maps to service index
            // 0 and position 4 to index 2.
            int index = position - mPackages.size();

            final Service service = mServices.get(index);

            // Only the first service shows the localized "services" header.
            if (index == 0) {
                LanguagePages langpages = LanguagePages.getInstance();

                String services = serviceHolder.mTitle.getContext().getString(R.string.header_services);
                serviceHolder.mTitle.setText(langpages.get("services", services));

                serviceHolder.mTitle.setVisibility(View.VISIBLE);
            } else {
                serviceHolder.mTitle.setVisibility(View.GONE);
            }

            serviceHolder.mName.setText(service.getName());

            // Purchased services get the localized "Active" badge. Others hide it.
            if (service.getPurchased()) {
                serviceHolder.mServiceActive.setText(LanguagePages.getInstance().get("text_active", "Active"));
                serviceHolder.mServiceActive.setVisibility(View.VISIBLE);
            } else {
                serviceHolder.mServiceActive.setVisibility(View.GONE);
            }

            String description = service.getDescription();

            // An empty description hides the view, so no blank line is left in the card.
            if (!description.isEmpty()) {
                serviceHolder.mDescription.setText(description);
                serviceHolder.mDescription.setVisibility(View.VISIBLE);
            } else {
                serviceHolder.mDescription.setVisibility(View.GONE);
            }

            TemplateParameter[] parameters = service.getTemplate().getAdminData();

            ArrayList<String> items = new ArrayList<>();

            // Each admin parameter becomes "name: value", with "-" for a null value, and all are
            // joined with commas. For example, two parameters give "Period: 30, Count: -". With no
            // parameters the options line is hidden.
            if (parameters.length > 0) {
                for (TemplateParameter parameter: parameters) {
                    items.add(parameter.getName() + ": " + (parameter.getValue() != null ? parameter.getValue().toString() : "-"));
                }

                serviceHolder.mOptions.setText(TextUtils.join(", ", items));
                serviceHolder.mOptions.setVisibility(View.VISIBLE);
            } else {
                serviceHolder.mOptions.setVisibility(View.GONE);
            }

            // Opens the services module's PaymentActivity for this service's gid.
            serviceHolder.mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("service_gid", service.getGid());

                    Base.getInstance().startModuleActivity("services", "PaymentActivity", bundle);
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            serviceHolder.mLayout.setLayoutParams(params);
        } else if (isPackage(position)) {
            PackageViewHolder packageHolder = (PackageViewHolder) holder;

            // Packages occupy the first positions, so position is also the index into mPackages.
            final Package pack = mPackages.get(position);

            // Only the first package card shows the header. Its text is not set here, so it comes
            // from the layout.
            if (position == 0) {
                packageHolder.mTitle.setVisibility(View.VISIBLE);
            } else {
                packageHolder.mTitle.setVisibility(View.GONE);
            }

            packageHolder.mName.setText(pack.getName());

            // The period reads as the localized "available days" label, a colon and the day count.
            packageHolder.mPeriod.setText(LanguagePages.getInstance().get("text_available_days", packageHolder.mPeriod.getContext().getString(R.string.text_available_days)) + ": " + String.valueOf(pack.getAvailableDays()));

            packageHolder.mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("package_gid", pack.getGid());

                    // Opens the packages module's PaymentActivity for this package's gid.
                    Base.getInstance().startModuleActivity("packages", "PaymentActivity", bundle);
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
        // The row count is packages plus services. With both lists empty the list is blank, as
        // there is no fixed header row.
        return this.mServices.size() + mPackages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // isPackage is true below P and isService from P up, so every position within the count
        // matches exactly one of them.
        if (isService(position)) {
            return TYPE_SERVICE;
        } else if (isPackage(position)) {
            return TYPE_PACKAGE;
        }

        return TYPE_SERVICE;
    }

    public boolean isService(int position) {
        // Equivalent to position >= P, so with no packages every position is a service.
        return position > mPackages.size() - 1;
    }

    public boolean isPackage(int position) {
        return position < mPackages.size();
    }

    /**
     * Both lists are replaced, not appended to, before a single refresh.
     */
    public void setServices(Service[] items, Package[] packages) {
        mServices.clear();
        for (Service item: items) {
            mServices.add(item);
        }

        mPackages.clear();
        for (Package pak: packages) {
            mPackages.add(pak);
        }

        notifyDataSetChanged();
    }

    /**
     * Empties both lists without notifying, so the rows stay visible until the next refresh.
     */
    public void clearData() {
        mServices.clear();
        mPackages.clear();
    }
}
