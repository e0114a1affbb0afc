/*
 * Lists membership cards with a single row type, one card per Membership in insertion order.
 * updateData appends items and refreshes, and clearData empties the list. On bind, each card shows
 * its name and description and, depending on its purchased and default flags and the static
 * MembershipsFragment.isPurchasedGroup, either an "Active" badge or a tap target that opens the
 * group screen.
 */
package couk.basedating.datingpro.modules.users_payments.adapters;

import android.os.Build;
import android.os.Bundle;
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
import couk.basedating.datingpro.modules.users_payments.MembershipsFragment;
import couk.basedating.datingpro.modules.users_payments.R;
import couk.basedating.datingpro.modules.users_payments.models.Membership;

import java.util.ArrayList;

public class MembershipsAdapter extends RecyclerView.Adapter<MembershipsAdapter.ViewHolder> {
    /**
     * Memberships in display order. Adapter position equals list index.
     */
    private ArrayList<Membership> mDataset = new ArrayList<>();

    private int count = 0;

    /**
     * Starts with an empty list and a count of 0, and requests a refresh.
     */
    public MembershipsAdapter() {
        updateData(new ArrayList<Membership>(), 0);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holder for one membership card. mPurchasedGroup is the "Active" badge, and mCard is the
     * tappable area.
     */
    public static class CardViewHolder extends ViewHolder {
        private TextView mName;
        private TextView mDescription;
        private TextView mPurchasedGroup;
        private ImageView mPay;
        private RelativeLayout mCard;

        private LinearLayout mLayout;

        CardViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.membership_name);
            mDescription = (TextView) view.findViewById(R.id.membership_description);
            mPurchasedGroup = (TextView) view.findViewById(R.id.tvPurchasedGroup);
            mPay = (ImageView) view.findViewById(R.id.pay);
            mCard = (RelativeLayout) view.findViewById(R.id.membership_box);
            mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    /**
     * There is one view type. The layout differs only by API level: Lollipop and later use
     * membership_card, older devices the _kitkat variant.
     */
    @Override
    public MembershipsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.membership_card, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.membership_card_kitkat, parent, false);
        }

        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MembershipsAdapter.ViewHolder holder, int position) {
        CardViewHolder cardHolder = (CardViewHolder) holder;

        final Membership membership = mDataset.get(position);

        cardHolder.mName.setText(membership.getName());
        cardHolder.mDescription.setText(membership.getDescription());

        // The purchased flag is a string compared with "true". A purchased membership shows the
        // badge. A non-default one hides the badge and opens GroupActivity with its gid on tap. A
        // default membership shows the badge only while the fragment reports no purchased group.
        if (membership.getPurchased().equals("true")) {
            cardHolder.mPurchasedGroup.setText(LanguagePages.getInstance().get("text_active", "Active"));
            cardHolder.mPurchasedGroup.setVisibility(View.VISIBLE);
        } else if (!membership.getDefault().equals("1")) {
            cardHolder.mPurchasedGroup.setVisibility(View.GONE);
            cardHolder.mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("group_gid", membership.getGid());

                    Base.getInstance().startModuleActivity("users_payments", "GroupActivity", bundle);
                }
            });
        } else if (membership.getDefault().equals("1") && !MembershipsFragment.isPurchasedGroup) {
            cardHolder.mPurchasedGroup.setText(LanguagePages.getInstance().get("text_active", "Active"));
            cardHolder.mPurchasedGroup.setVisibility(View.VISIBLE);
        }

        // Width is forced to fill the parent and height to wrap content on every bind.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        cardHolder.mLayout.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return this.mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Items are added after the existing ones rather than replacing them. Two calls with 10 items
     * each leave 20 cards, so callers must clearData first to replace the list.
     */
    public void updateData(ArrayList<Membership> items, int count) {
        this.count = count;

        for (Membership item: items) {
            mDataset.add(item);
        }

        notifyDataSetChanged();
    }

    /**
     * Empties the list without notifying, so the cards stay on screen until the next refresh.
     */
    public void clearData() {
        mDataset.clear();
    }
}
