/*
 * Holds the guest list for MyGuestsActivity and renders it as user cards followed by a single
 * footer row. Positions 0 to size-1 are cards and position size is always the footer, so the item
 * count is one more than the number of users. isFooter, getItemViewType and the activity's span
 * lookup all rely on that layout. updateData appends each page, replaces the total, merges the
 * view dates keyed by user id and registers the adapter as an observer of every added User, so a
 * change to any user redraws the list. The footer's more button asks the hosting activity for the
 * next page and is visible only while the total exceeds the number loaded.
 */
package couk.basedating.datingpro.modules.my_guests;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class MyGuestsAdapter extends RecyclerView.Adapter<MyGuestsAdapter.ViewHolder> implements Observer {

    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    /**
     * Users in the order they were loaded; only updateData adds to it and only clearData empties
     * it.
     */
    private ArrayList<User> mDataset = new ArrayList<>();
    private int count = 0;
    /**
     * Maps a user id string to that user's view time; it is null until a page arrives with view
     * dates.
     */
    private Map<String, Object> mViewDates;
    private final Context mContext;

    public MyGuestsAdapter(Context context) {
        mContext = context;
        // Starts empty, with a total of 0 and no dates, which still yields the single footer row.
        updateData(new ArrayList<User>(), 0, null);
    }

    // nested class to describe custom content of views
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View v) {
            super(v);
        }
    }

    public static class CardViewHolder extends ViewHolder {
        LinearLayout mUserCard;
        TextView mUserName;
        TextView mUserAge;
        ImageView mUserPhoto;
        TextView mViewDate;
        /**
         * Id of the user bound to this card; onBindViewHolder sets it and showProfile reads it.
         */
        int mUserId;
        LinearLayout mLayout;

        CardViewHolder(final View itemView) {
            super(itemView);

            mUserCard = (LinearLayout) itemView.findViewById(R.id.guest_card);
            mUserName = (TextView) itemView.findViewById(R.id.guest_name);
            mUserAge = (TextView) itemView.findViewById(R.id.guest_age);
            mUserPhoto = (ImageView) itemView.findViewById(R.id.guest_photo);
            mViewDate = (TextView) itemView.findViewById(R.id.view_date);
            mLayout = (LinearLayout) itemView.findViewById(R.id.layout);

            mUserCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfile(itemView);
                }
            });
        }

        @Override
        protected void finalize() throws Throwable {
            mUserPhoto.setImageDrawable(null);
            super.finalize();
        }

        public void showProfile(View v) {
            Bundle bundle = new Bundle();
            // The profile screen receives the user id under the "id" key.
            bundle.putInt("id", mUserId);
            Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
        }

    }

    public static class MoreViewHolder extends ViewHolder {

        Button mButton;

        MoreViewHolder(View itemView) {
            super(itemView);

            mButton = (Button) itemView.findViewById(R.id.btMore);
            // Stays hidden until onBindViewHolder compares the total with the loaded count.
            mButton.setVisibility(View.GONE);
            // The click casts the item view's context to MyGuestsActivity, so this footer works
            // only inside that activity.
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MyGuestsActivity) itemView.getContext()).nextPage();
                }
            });
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ViewHolder viewHolder;

        // The footer row uses the guests_more layout, and every other row uses a card.
        if (viewType == TYPE_FOOTER) {
            View moreView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.guests_more, viewGroup, false);
            viewHolder = new MoreViewHolder(moreView);
        } else {
            View userView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.guests_card, viewGroup, false);
            viewHolder = new CardViewHolder(userView);
        }

        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        if (isFooter(position)) {
            MoreViewHolder moreHolder = (MoreViewHolder) viewHolder;
            moreHolder.mButton.setText(
                    LanguagePages.getInstance().get("view_more",
                            moreHolder.mButton.getContext().getString(R.string.btn_more)));
            // For example, a total of 25 with 10 loaded shows the button, while 10 of 10 hides it.
            if(count>mDataset.size()) {
                moreHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                moreHolder.mButton.setVisibility(View.GONE);
            }
        } else {
            CardViewHolder holder = (CardViewHolder) viewHolder;

            // The id is stored on the holder so that a click on the card opens the right profile.
            holder.mUserId = mDataset.get(position).getId();

            String userName = mDataset.get(position).getName();
            holder.mUserName.setText(userName);

            String userAge = mDataset.get(position).getAge();
            holder.mUserAge.setText(userAge);

            try {
                // The date is looked up by the user id as a string key. If the map is null or has
                // no entry, the exception blanks the date and is reported.
                String date = BaseActivity.formatDateAndTime(mViewDates.get(String.valueOf(holder.mUserId)).toString());
                holder.mViewDate.setText(date);
            } catch (Exception e){
                holder.mViewDate.setText("");
                Base.reportCrash(e);
            }
            // Loads the small icon scaled to 70x70, and shows the dummy logo while loading and on
            // error.
            Picasso.with(mContext)
                    .load(mDataset.get(position).getIcon().getImagePath("small"))
                    .placeholder(R.drawable.user_logo_dummy)
                    .error(R.drawable.user_logo_dummy)
                    .resize(70, 70)
                    .into(holder.mUserPhoto);


            // Resets the card's inner layout to full width and wrap-content height each time it is
            // bound.
            holder.mLayout.setLayoutParams(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The extra one is the footer, so an empty list still has one row.
        return mDataset.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The position just past the last user is the footer.
        if (position == mDataset.size())
            return TYPE_FOOTER;
        else
            return TYPE_CARD;
    }


    /**
     * Appends data to the existing list and overwrites the total. The page's view dates are added
     * to the earlier pages' ones, so their cards keep their dates.
     */
    public void updateData(ArrayList<User> data, int count, Map<String, Object> viewDates) {
        this.count = count;
        if(viewDates != null) {
            // Earlier dates are copied into the new map, so for an id present in both, the earlier
            // date wins. The new map then becomes the stored one.
            if(mViewDates != null) viewDates.putAll(mViewDates);
            mViewDates = viewDates;
        }
        for (User user : data) {
            mDataset.add(user);
            // Observing each user makes update redraw the list whenever that user notifies its
            // observers.
            user.addObserver(this);
        }

        notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        // A change to any observed user redraws the whole list.
        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {
        return (position == mDataset.size());
    }

    public void clearData() {
        // Empties only the users; the total and the dates stay, and no redraw is triggered.
        mDataset.clear();
    }
}
