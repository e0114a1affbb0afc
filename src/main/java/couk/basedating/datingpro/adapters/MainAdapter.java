/*
 * The results list: one user card per loaded user, followed by a single footer row holding a
 * "more" button. updateData appends each page of users along with the total the API reports. The
 * footer button shows only while that total is larger than the number loaded, and tapping it calls
 * ResultsActivity.nextPage. The adapter observes every user it holds and redraws on their changes.
 * Tapping a card opens the profile activity with that user's id.
 */
package couk.basedating.datingpro.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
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
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.ResultsActivity;
import couk.basedating.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.ViewHolder>
        implements Observer {

    /**
     * View type for every row except the last.
     */
    private final int       TYPE_CARD   = 0;
    /**
     * View type of the row at index mDataset.size(), inflated from users_more.
     */
    private final int       TYPE_FOOTER = 1;
    private final Context   mContext;
    /**
     * Grows with each updateData call; only clearData shrinks it.
     */
    private ArrayList<User> mDataset = new ArrayList<User>();
    /**
     * The total number of results the API reports; the footer compares it with the number of users
     * loaded.
     */
    private int             count = 0;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);
        }
    }

    public MainAdapter(Context context) {
        super();
        mContext = context;
        // Starts with no users and a count of 0, so the footer's button is hidden.
        updateData(new User[]{}, 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.users_more, parent,
                    false);

            return new MoreViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.users_card, parent,
                    false);
            return new CardViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if (isFooter(position)) {
            MoreViewHolder vh = (MoreViewHolder) holder;

            // Label comes from LanguagePages under "view_more", falling back to the btn_more
            // resource.
            vh.mButton.setText(LanguagePages.getInstance().get("view_more",
                    vh.mButton.getContext().getString(R.string.btn_more)));

            Button button = vh.mButton;

            // Example: with count 50 and 20 users loaded the button shows; once all 50 are loaded
            // it is hidden.
            if (count > mDataset.size()) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }

            // Each bind sets the row to full width with wrapped height.
            vh.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            return;
        } else {
            final CardViewHolder vh = (CardViewHolder) holder;

            // The id is stored on the holder because holders are reused; showProfile opens
            // whichever user was bound last.
            vh.mUserId = mDataset.get(position).getId();

            final Context applicationContext = Base.getInstance().getApplicationContext();
            final String name = mDataset.get(position).getName();

            // Both branches set a background, so a reused card never keeps the previous user's
            // highlight.
            if (Boolean.valueOf(mDataset.get(position).getHighlightInSearch())) {
                vh.mUserCard.setCardBackgroundColor(
                        applicationContext.getResources().getColor(R.color.highlight));
            } else {
                vh.mUserCard.setCardBackgroundColor(
                        applicationContext.getResources().getColor(R.color.background));
            }

            // Name and age are joined with the separator string into one label, which is why the
            // separate age view is hidden.
            SpannableStringBuilder nameString = new SpannableStringBuilder(name +
                applicationContext.getString(R.string.separator) +
                mDataset.get(position).getAge());

            vh.mUserName.setText(nameString);
            vh.mUserAge.setVisibility(View.GONE);

            // Picasso loads the "big" icon resized to 200x200 and shows the dummy logo while it
            // loads and if it fails.
            Picasso.with(mContext).
                    load(mDataset.get(position).getIcon().getImagePath("big")).
                    placeholder(R.drawable.user_logo_dummy).
                    error(R.drawable.user_logo_dummy).
                    resize(200, 200).
                    into(vh.mUserPhoto);

            String onlineStatusCode = mDataset.get(position).getOnlineStatusCode();

            // Only the exact value "online" gets the online drawable; any other value shows
            // offline.
            if (onlineStatusCode.equals("online")) {
                vh.mUserStatus.setBackground(ContextCompat.getDrawable(vh.mUserStatus.getContext(),
                    R.drawable.online));
            } else {
                vh.mUserStatus.setBackground(ContextCompat.getDrawable(vh.mUserStatus.getContext(),
                        R.drawable.offline));
            }

            vh.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            return;
        }
    }

    @Override
    public int getItemCount() {
        // One more than the user count for the footer, so an empty list still has one row.
        return mDataset.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The index just past the last user is the footer.
        if (position == mDataset.size()) return TYPE_FOOTER;
        return TYPE_CARD;
    }

    /**
     * Appends rather than replaces, registers the adapter as observer of each new user, and
     * overwrites count with the latest total.
     */
    public void updateData(User[] data, int apiCount) {
        count = apiCount;
        for (User item : data ) {
            mDataset.add(item);
            item.addObserver(this);
        }
        notifyDataSetChanged();
    }

    @Override
    public void update(Observable object, Object data) {
        notifyDataSetChanged();
    }

    /**
     * The same test getItemViewType uses to pick the footer type.
     */
    public boolean isFooter(int position) {
        return position == mDataset.size();
    }

    /**
     * Does not notify the adapter and leaves count unchanged.
     */
    public void clearData() {
        mDataset.clear();
    }

    public static class MoreViewHolder extends ViewHolder {
        Button mButton;
        LinearLayout mLayout;

        MoreViewHolder(View view) {
            super(view);
            mButton = (Button) view.findViewById(R.id.btMore);
            // Hidden until onBindViewHolder compares count with the loaded size.
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = view.getContext();
                    // Unwraps one ContextWrapper level; the context has to be a ResultsActivity
                    // for nextPage to be reached.
                    ResultsActivity activity = context instanceof ResultsActivity ?
                            (ResultsActivity) context : (ResultsActivity) ((ContextWrapper) context)
                            .getBaseContext();
                    activity.nextPage();
                }
            });
            mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    public static class CardViewHolder extends ViewHolder {
        private CardView mUserCard;
        private TextView mUserName;
        private TextView mUserAge;
        private ImageView mUserPhoto;
        private ImageView mUserStatus;
        private LinearLayout mLayout;
        private int mUserId;

        CardViewHolder(final View itemView) {
            super(itemView);

            mUserCard = (CardView) itemView.findViewById(R.id.user_card);
            mUserName = (TextView) itemView.findViewById(R.id.user_name);
            mUserAge = (TextView) itemView.findViewById(R.id.user_age);
            mUserPhoto = (ImageView) itemView.findViewById(R.id.user_photo);
            mUserStatus = (ImageView) itemView.findViewById(R.id.user_status);

            mUserCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProfile(itemView);
                }
            });
            mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
        }

        /**
         * Starts ProfileActivity in the users module, passing the bound user's id under "id".
         */
        public void showProfile(View view) {
            Bundle b = new Bundle();
            b.putInt("id", mUserId);
            Base.getInstance().startActivityWithoutFinishing("users", "ProfileActivity",
                    b);
        }
    }
}
