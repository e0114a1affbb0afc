/*
 * Shows nearby users as cards in a RecyclerView, with one footer row after them that holds a
 * "more" button. updateData appends a page of users and records the total number available. The
 * footer button appears only while that total exceeds the users loaded, and clicking it asks the
 * hosting NearestUsersListActivity for the next page. Tapping a card opens ProfileActivity for
 * that user's id. The adapter observes every user it adds and redraws all rows when any of them
 * notifies.
 */
package couk.basedating.datingpro.modules.users.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v7.widget.CardView;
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
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.modules.users.NearestUsersListActivity;
import couk.basedating.datingpro.modules.users.R;
import couk.basedating.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class NearestUsersListAdapter extends RecyclerView.Adapter<NearestUsersListAdapter.ViewHolder> implements Observer {
    private final int TYPE_CARD = 0;
    /**
     * The footer sits at the position equal to mDataset.size(); every position before it is a
     * card.
     */
    private final int TYPE_FOOTER = 1;

    private final Context mContext;
    /**
     * Accumulates users across pages: updateData appends to it and never replaces it.
     */
    private ArrayList<User> mDataset = new ArrayList<User>();
    /**
     * Total number of users available, as passed to updateData; it is compared with the loaded
     * count to decide whether to offer more.
     */
    private int count = 0;

    public NearestUsersListAdapter(Context context) {
        super();
        mContext = context;
        // Starts with no users and a count of 0, so only the footer shows, with its button hidden.
        updateData(new ArrayList<User>(), 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        if (viewType == TYPE_FOOTER) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.nearest_users_more, parent, false);
            return new MoreViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.nearest_users_card, parent, false);
            return new CardViewHolder(itemView);
        }

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isFooter(position)) {
            MoreViewHolder mHolder = (MoreViewHolder) holder;
            mHolder.mButton.setText(
                    LanguagePages.getInstance().get("view_more", mHolder.mButton.getContext().getString(R.string.btn_more)));
            // For example, a count of 25 with 20 users loaded shows the button; once all 25 are
            // loaded, the button hides.
            if (count > mDataset.size()) {
                mHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                mHolder.mButton.setVisibility(View.GONE);
            }
            mHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            CardViewHolder mHolder = (CardViewHolder) holder;

            // Stores the id on the holder. The card's click listener is wired once in the holder's
            // constructor, and this id makes it open the user currently bound.
            mHolder.mUserId = mDataset.get(position).getId();

            Base.getInstance().getApplicationContext();
            String name
                = mDataset.get(position).getName();
            mHolder.mUserName.setText(name);

            // Loads the icon's "big" image scaled to 200×200, showing the dummy logo while loading
            // and on error.
            Picasso.with(mContext)
                .load(mDataset.get(position).getIcon().getImagePath("big"))
                .placeholder(R.drawable.user_logo_dummy).error(R.drawable.user_logo_dummy)
                .resize(200, 200)
                .into(mHolder.mUserPhoto);

            mHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public int getItemCount() {
        // One row per loaded user plus the footer.
        return mDataset.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == mDataset.size()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_CARD;
        }
    }

    /**
     * Appends items and subscribes to each one, so later changes to a user redraw the list. An
     * empty items list only updates count.
     */
    public void updateData(ArrayList<User> items, int count) {
        this.count = count;
        for (User item : items) {
            mDataset.add(item);
            item.addObserver(this);
        }
        notifyDataSetChanged();
    }

    public void update(Observable observable, Object object) {
        notifyDataSetChanged();
    }

    /**
     * The footer is the position just past the last user.
     */
    public boolean isFooter(int position) {
        return position == mDataset.size();
    }

    /**
     * Empties the loaded users without notifying the view or changing count.
     */
    public void clearData() {
        mDataset.clear();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class CardViewHolder extends ViewHolder {
        CardView mUserCard;
        TextView mUserName;
        TextView mUserAge;
        ImageView mUserPhoto;
        LinearLayout mLayout;

        /**
         * Id of the user from the last bind, read by showProfile.
         */
        int mUserId;

        CardViewHolder(final View itemView) {
            super(itemView);
            this.mUserCard = (CardView) itemView.findViewById(R.id.user_card);
            this.mUserName = (TextView) itemView.findViewById(R.id.user_name);
            this.mUserAge = (TextView) itemView.findViewById(R.id.user_age);
            this.mUserPhoto = (ImageView) itemView.findViewById(R.id.user_photo);
            this.mUserCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProfile(itemView);
                }
            });
            this.mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
        }

        /**
         * Drops the photo drawable when the holder is finalized.
         */
        protected void finalize() throws Throwable {
            mUserPhoto.setImageDrawable(null);
            super.finalize();
        }

        /**
         * Opens ProfileActivity in the users module, passing the user id under the key "id".
         */
        public void showProfile(View view) {
            Bundle data = new Bundle();
            data.putInt("id", mUserId);
            Base.getInstance().startModuleActivity("users", "ProfileActivity", data);
        }
    }

    public static class MoreViewHolder extends ViewHolder {
        LinearLayout mLayout;
        Button mButton;

        MoreViewHolder(View itemView) {
            super(itemView);
            this.mButton = (Button) itemView.findViewById(R.id.btMore);
            // Stays hidden until onBindViewHolder finds that more users remain to load.
            this.mButton.setVisibility(View.GONE);
            // The row is inflated with the list's context, which is NearestUsersListActivity.
            this.mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((NearestUsersListActivity) itemView.getContext()).nextPage();
                }
            });
            this.mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
        }
    }
}
