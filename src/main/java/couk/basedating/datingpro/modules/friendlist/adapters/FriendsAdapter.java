package couk.basedating.datingpro.modules.friendlist.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.datingpro.modules.friendlist.FriendsActivity;
import couk.basedating.datingpro.modules.friendlist.R;
import couk.basedating.datingpro.modules.friendlist.models.Friend;
import couk.basedating.datingpro.modules.friendlist.models.IFriend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows friends as cards with one footer row after them. It observes each friend's user, so a
 * change to any of those users redraws the whole list.
 */
public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.ViewHolder> implements Observer {

    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    /**
     * Holds only the rows loaded so far. count is the server-side total, and the footer offers
     * more rows while count is larger than this list's size.
     */
    private ArrayList<IFriend> mFriends = new ArrayList<IFriend>();
    private int count = 0;
    private final Context mContext;
    /**
     * Stores the user ids ticked for deletion rather than row positions, so they still point at
     * the right friends when rows are removed or reordered.
     */
    private ArrayList<Integer> mSelectedItems = new ArrayList<Integer>();
    private boolean mDeleteMode = false;

    public FriendsAdapter(Context context) {
        super();
        mContext = context;
        // Starts empty with a total of zero, so the first draw shows only the footer, with its
        // button hidden.
        updateData(new Friend[0], 0);
    }

    @Override
    public FriendsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if(viewType == TYPE_FOOTER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.friends_more, parent, false);
            return new MoreViewHolder(view);
        }
        // LOLLIPOP and later inflate friends_card; earlier versions inflate friends_card_kitkat.
        view = LayoutInflater.from(parent.getContext()).inflate((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.layout.friends_card : R.layout.friends_card_kitkat, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FriendsAdapter.ViewHolder holder, final int position) {

        if (isFooter(position)) {
            MoreViewHolder moreViewHolder = (MoreViewHolder) holder;
            // For example, with 20 rows loaded and count 45 the button shows. Once all 45 are
            // loaded it is hidden.
            if (this.count > mFriends.size()) {
                moreViewHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                moreViewHolder.mButton.setVisibility(View.GONE);
            }
            // Set on every bind so a recycled holder always gets full width and content height.
            moreViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return;
        }

        final CardViewHolder cardViewHolder = (CardViewHolder) holder;

        final IFriend friend = mFriends.get(position);

        DateFormat.getDateFormat(Base.getInstance().getApplicationContext());

        cardViewHolder.mUserId = friend.getUser().getId();
        cardViewHolder.mName.setText(friend.getUser().getName());

        String dateModified = BaseActivity.formatDateAndTime(friend.getDateModified());
        cardViewHolder.mLastSeen.setText(dateModified);
        cardViewHolder.mComment.setText(friend.getComment());

        // The old listener is detached while the box takes this friend's selection state.
        cardViewHolder.mDelete.setOnCheckedChangeListener(null);
        cardViewHolder.mDelete.setChecked(mSelectedItems.contains(friend.getUser().getId()));
        // The listener is replaced on each bind so a recycled checkbox reports the friend it now
        // shows. It is attached before the setChecked(false) below, so that call removes this
        // friend's id, not the previous one's.
        cardViewHolder.mDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSelectedItems.add(friend.getUser().getId());
                } else if (mSelectedItems.contains(friend.getUser().getId())) {
                    // Removes by the index from indexOf. If the id were a primitive int, passing
                    // it straight to remove would pick the remove(int index) overload.
                    mSelectedItems.remove(mSelectedItems.indexOf(friend.getUser().getId()));
                }
            }
        });
        if (mDeleteMode) {
            cardViewHolder.mDelete.setVisibility(View.VISIBLE);
        } else {
            // Leaving delete mode unticks recycled boxes, so no stale tick appears when delete
            // mode is entered again.
            cardViewHolder.mDelete.setChecked(false);
            cardViewHolder.mDelete.setVisibility(View.GONE);
        }

        Picasso.with(mContext)
                .load(friend.getUser().getIcon().getImagePath("small"))
                .placeholder(R.drawable.user_logo_dummy)
                .error(R.drawable.user_logo_dummy)
                .resize(150, 150)
                .into(cardViewHolder.mLogo);

        // Requests are told apart by their runtime class name. Renaming or moving that class would
        // hide the new-friend mark without any error. The mark is also hidden in delete mode.
        if (friend.getClass().getName().equals("couk.basedating.datingpro.modules.friendlist.models.Request")) {
            if (!mDeleteMode) {
                cardViewHolder.mNewFriendMark.setVisibility(View.VISIBLE);
            } else {
                cardViewHolder.mNewFriendMark.setVisibility(View.GONE);
            }
        } else {
            cardViewHolder.mNewFriendMark.setVisibility(View.GONE);
        }
        // The last card has no separator because the footer follows it.
        if (position == mFriends.size() - 1) {
            cardViewHolder.mSeparator.setVisibility(View.GONE);
        } else {
            cardViewHolder.mSeparator.setVisibility(View.VISIBLE);
        }
        cardViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, so the count is at least 1 even with no friends.
        return mFriends.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is always the last position.
        if (position == mFriends.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_CARD;
    }

    /**
     * Appends to the rows already held; clearData empties them first when a fresh list is needed.
     * count replaces the previous total instead of adding to it.
     */
    public void updateData(IFriend[] data, int count) {
        this.count = count;
        for (IFriend friend : data) {
            friend.getUser().addObserver(this);
            mFriends.add(friend);
        }
        notifyDataSetChanged();
    }
    public boolean isFooter(int position) {
        return position == mFriends.size();
    }

    @Override
    public void update(Observable observable, Object data) {
        notifyDataSetChanged();
    }

    public boolean getDeleteMode() {
        return this.mDeleteMode;
    }

    /**
     * Switching mode in either direction drops every tick.
     */
    public void setDeleteMode(boolean value) {
        mSelectedItems.clear();
        mDeleteMode = value;
        notifyDataSetChanged();
    }

    public Integer[] getChecked() {
        return mSelectedItems.toArray(new Integer[0]);
    }

    /**
     * Keeps the rows whose user id is not in data, and builds a new list instead of editing the
     * old one. count drops by the number of ids passed, whether or not each one matched a row. For
     * example, 45 minus 3 ids gives 42.
     */
    public void removeData(Integer[] data) {
        ArrayList<IFriend> newFriends = new ArrayList<IFriend>();
        for(IFriend friend : mFriends) {
            if (!Arrays.asList(data).contains(friend.getUser().getId())) {
                newFriends.add(friend);
            }
        }
        mFriends = newFriends;
        this.count -= data.length;
    }

    /**
     * Leaves count and the user observers as they are.
     */
    public void clearData() {
        mFriends.clear();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View v) {
            super(v);
        }
    }

    public static class MoreViewHolder extends ViewHolder {
        private Button mButton;
        private LinearLayout mLayout;

        /**
         * The button starts hidden; onBindViewHolder decides whether to show it.
         */
        MoreViewHolder(final View v) {
            super(v);
            mButton = (Button) v.findViewById(R.id.btMore);
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expects the view's context to be a ContextWrapper whose base context is
                    // FriendsActivity. With any other host the casts throw ClassCastException.
                    ContextWrapper wrapper = (ContextWrapper) v.getContext();
                    FriendsActivity activity = (FriendsActivity)wrapper.getBaseContext();
                    activity.nextPage();
                }
            });
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    public static class CardViewHolder extends ViewHolder {
        private ImageView mLogo;
        private ImageView mNewFriendMark;
        private TextView mName;
        private TextView mLastSeen;
        private TextView mComment;
        private CheckBox mDelete;
        private TextView mSeparator;
        private RelativeLayout mCard;
        private LinearLayout mLayout;
        private int mUserId;

        CardViewHolder(final View v) {
            super(v);
            mCard = (RelativeLayout) v.findViewById(R.id.card);
            mLogo = (ImageView) v.findViewById(R.id.logo);
            mNewFriendMark = (ImageView) v.findViewById(R.id.new_friend_mark);
            mName = (TextView) v.findViewById(R.id.name);
            mLastSeen = (TextView) v.findViewById(R.id.last_seen);
            mComment = (TextView) v.findViewById(R.id.comment);
            mDelete = (CheckBox) v.findViewById(R.id.delete);
            mSeparator = (TextView) v.findViewById(R.id.separator);
            // mUserId is read when the click happens, so the profile opened is the friend the
            // holder is bound to at that moment.
            mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProfile(v);
                }
            });
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }

        public void showProfile(View view) {
            Bundle b = new Bundle();
            // The profile screen receives the user id under the key "id".
            b.putInt("id", mUserId);
            Base.getInstance().startModuleActivity("users", "ProfileActivity", b);
        }

        @Override
        protected void finalize() throws Throwable {
            mLogo.setImageDrawable(null);
            super.finalize();
        }
    }
}
