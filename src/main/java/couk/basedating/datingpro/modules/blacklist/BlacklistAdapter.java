/*
 * Adapts the loaded blacklist users to a RecyclerView of cards, followed by one footer holding a
 * more button. Pages are appended through updateData, which also merges the blacklist dates by
 * user id. It records the server total, which decides whether the footer button shows. In delete
 * mode each card shows a checkbox, and its state is kept in a list of selected user ids that
 * getChecked reads back; the list is cleared whenever the mode changes. The adapter observes each
 * added User and redraws the whole list when any of them changes.
 */
package couk.basedating.datingpro.modules.blacklist;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class BlacklistAdapter extends RecyclerView.Adapter<BlacklistAdapter.ViewHolder> implements Observer {

    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    private ArrayList<User> mDataset = new ArrayList<>();
    private final Context mContext;

    /**
     * Server total of blacklisted users; while it exceeds the number loaded, the footer offers
     * more.
     */
    public int count = 0;

    /**
     * Ids of the checked users, kept across view recycling so that a card's checkbox is restored
     * when it is bound again.
     */
    private ArrayList<Integer> mSelectedItems = new ArrayList<Integer>();

    private boolean mDeleteMode =  false;

    /**
     * Blacklist dates keyed by user id as a string; null until a page with dates arrives.
     */
    private Map<String,Object> mViewDates;

    public BlacklistAdapter(Context context) {
        mContext = context;
        // Starts empty with a total of 0 and no dates, so only the footer item exists.
        updateData(new ArrayList<User>(), 0, null);
    }

    // Create a card or the footer view
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         // create a new view
        View v;
        if (viewType == TYPE_FOOTER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.blacklist_more, parent, false);
            return new MoreViewHolder(v);
        }
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.blacklist_card, parent, false);

        // Return new CardViewHolder
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isFooter(position)) {
            final MoreViewHolder fh = (MoreViewHolder) holder;

            fh.mButton.setText(LanguagePages.getInstance().get("view_more", fh.mButton.getContext().getString(R.string.btn_more)));

            // Example: a count of 25 with 20 users loaded shows the button; 20 of 20 hides it.
            if (count > mDataset.size()) {
                fh.mButton.setVisibility(View.VISIBLE);
            } else {
                fh.mButton.setVisibility(View.GONE);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            fh.mLayout.setLayoutParams(params);

        } else {
            final CardViewHolder cardHolder = (CardViewHolder) holder;
            cardHolder.mUserId = mDataset.get(position).getId();
            String userName = mDataset.get(position).getName();
            cardHolder.mUserName.setText(userName);
            try {
                // The date is looked up by the card's id as a string. A missing entry or a null
                // map throws, which blanks the date and reports the crash.
                String viewDate = BaseActivity.formatDateAndTime(mViewDates.get(String.valueOf(cardHolder.mUserId)).toString());
                cardHolder.mViewDate.setText(viewDate);
            } catch (Exception e) {
                cardHolder.mViewDate.setText("");
                Base.reportCrash(e);
            }


            // The small photo is resized to 70 by 70, with the dummy logo shown while loading and
            // on error.
            Picasso.with(mContext)
                    .load(mDataset.get(position).getIcon().getImagePath("small"))
                    .placeholder(R.drawable.user_logo_dummy)
                    .error(R.drawable.user_logo_dummy)
                    .resize(70, 70)
                    .into(cardHolder.mUserPhoto);

            // The listener is cleared before the checked state is set; otherwise a recycled view's
            // old listener would add or remove the previous user's id.
            cardHolder.mDelete.setOnCheckedChangeListener(null);
            cardHolder.mDelete.setChecked(mSelectedItems.contains(cardHolder.mUserId));
            cardHolder.mDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if(isChecked) {
                        mSelectedItems.add(cardHolder.mUserId);
                    } else if (mSelectedItems.contains(cardHolder.mUserId)) {
                        // The cast makes remove drop the id value instead of treating it as a list
                        // index.
                        mSelectedItems.remove((Integer) cardHolder.mUserId);
                    }
                }
            });


            if(mDeleteMode) {
                cardHolder.mDelete.setVisibility(View.VISIBLE);
            } else {
                // This setChecked fires the new listener, so outside delete mode the card's id is
                // also removed from the selection.
                cardHolder.mDelete.setChecked(false);
                cardHolder.mDelete.setVisibility(View.GONE);
            }



            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cardHolder.mLayout.setLayoutParams(params);
        }


    }

    @Override
    public int getItemCount() {
        // One extra item for the footer, which is present even when no users are loaded.
        return mDataset.size() + 1;
    }

    // For the footer to work as the last item of the list.
    @Override
    public int getItemViewType(int position) {
        return position == mDataset.size() ? TYPE_FOOTER : TYPE_CARD;
    }

    /**
     * Appends to the existing list rather than replacing it, while total overwrites count. The
     * page's dates are added to the earlier pages' ones.
     */
    public void updateData(ArrayList<User> data, int total, Map<String, Object> viewDates) {
        count = total;
        if (viewDates != null) {
            // The old dates are put into the new map, so on a duplicate id the earlier page's date
            // is kept. The passed map itself becomes the stored one.
            if (mViewDates != null) viewDates.putAll(mViewDates);
            mViewDates = viewDates;
        }
        for (User user: data) {
            mDataset.add(user);
            // Observers of user instance
            user.addObserver(BlacklistAdapter.this);
        }
        notifyDataSetChanged();
    }

    public boolean getDeleteMode() {
        return mDeleteMode;
    }

    public void setDeleteMode(boolean mode) {
        // Every switch, on or off, clears the selection, so re-entering delete mode starts with
        // nothing checked.
        mSelectedItems.clear();
        mDeleteMode = mode;
        notifyDataSetChanged();
    }

    public void removeData(Integer[] userIds) {
        ArrayList<User> newDataset = new ArrayList<>();
        for (User user: mDataset) {
            if (!Arrays.asList(userIds).contains(user.getId())) {
                newDataset.add(user);
            }
        }
        mDataset = newDataset;
        // count drops by the number of ids passed, whether or not each one was loaded.
        count = count - userIds.length;
    }

    public Integer[] getChecked() {
        return mSelectedItems.toArray(new Integer[0]);
    }

    @Override
    public void update(Observable observable, Object data) {
        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {
        return position == mDataset.size();
    }

    public void clearData() {
        // Only the users are cleared; count and the dates keep their values.
        mDataset.clear();
    }

    // Define ViewHolder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View v) {
            super(v);

        }
    }

    // Define view holder using ViewHolder
    public static class CardViewHolder extends ViewHolder {
        LinearLayout mLayout;
        LinearLayout mUserCard;
        TextView mUserName;

        ImageView mUserPhoto;
        TextView mViewDate;
        CheckBox mDelete;
        int mUserId;
        CardViewHolder(View v) {
            super(v);
            mUserCard = (LinearLayout) v.findViewById(R.id.blacklist_card);
            mUserName = (TextView) v.findViewById(R.id.user_name);
            mUserPhoto = (ImageView) v.findViewById(R.id.user_photo);
            mViewDate = (TextView) v.findViewById(R.id.view_date);
            mDelete = (CheckBox) v.findViewById(R.id.delete);
            mUserCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the profile of the user this holder was last bound to, since mUserId
                    // is set on each bind.
                    showProfile(v);
                }
            });
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }

        public void showProfile(View v) {
            Bundle map = new Bundle();
            map.putInt("id", this.mUserId);
            Base.getInstance().startModuleActivity("users", "ProfileActivity", map);
        }
    }

    public static class MoreViewHolder extends ViewHolder {
        Button mButton;
        LinearLayout mLayout;

        MoreViewHolder(View v) {
            super(v);
            mButton = (Button) v.findViewById(R.id.btMore);
            // Hidden until onBindViewHolder finds more users to load.
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BlacklistActivity) ((ContextWrapper) v.getContext()).getBaseContext())
                            .nextPage();
                }
            });
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }
}
