/*
 * Lists conversation contacts as cards in a RecyclerView, followed by one footer row for loading
 * the next page. The footer always sits at position mDataset.size(), so getItemCount adds one, and
 * getItemViewType, isFooter and onBindViewHolder all test that position. updateData appends
 * contacts, stores the reported total in count and registers the adapter as an observer of each
 * contact's User, so that any notified change redraws the whole list. Tapping a card opens the im
 * module's ChatActivity with the contact's id and name, and the footer button calls nextPage on
 * the hosting ImActivity.
 */
package couk.basedating.datingpro.modules.im.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.datingpro.modules.im.ImActivity;
import couk.basedating.datingpro.modules.im.R;
import couk.basedating.datingpro.modules.im.models.Contact;
import couk.basedating.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringEscapeUtils;

public class ImAdapter extends RecyclerView.Adapter<ImAdapter.ViewHolder> implements Observer {

    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;
    private Context mContext;
    private ArrayList<Contact> mDataset = new ArrayList<>();
    /**
     * Total number of contacts the caller reports as available. The footer button shows only while
     * it exceeds the number loaded: a count of 45 with 20 loaded shows the button, and 20 with 20
     * loaded hides it.
     */
    private int count = 0;

    public ImAdapter(Context context) {
        this.mContext = context;
        // Starts with no contacts and a count of 0, so the first layout shows only the footer,
        // with its button hidden.
        updateData(new Contact[0], 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        if (type == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contacts_more, parent, false);
            return new MoreViewHolder(v);
        }
        int layout;

        // Devices below Lollipop (API 21) get a separate card layout; both layouts must provide
        // the view ids that CardViewHolder looks up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            layout = R.layout.contacts_card_kitkat;
        } else {
            layout = R.layout.contacts_card;
        }
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        return new CardViewHolder(v);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        if (isFooter(position)) {
            MoreViewHolder h = (MoreViewHolder) holder;
            if (count > mDataset.size()) {
                h.mButton.setVisibility(View.VISIBLE);
            } else {
                h.mButton.setVisibility(View.GONE);
            }
            h.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            CardViewHolder h = (CardViewHolder) holder;
            // Declared final so the click listener below can capture it.
            final User user = mDataset.get(position).getUser();

            // The listener is set again on every bind, so a recycled card opens the contact it
            // currently shows.
            h.mContactCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("contact_id", user.getId());
                    bundle.putString("contact_name", user.getName());
                    Base.getInstance().startModuleActivity("im", "ChatActivity", bundle);
                }
            });

            // The unread badge is hidden when the count is zero or below.
            if (mDataset.get(position).unreadCount > 0) {
                h.mMsgCntLayout.setVisibility(View.VISIBLE);
                h.mMsgCnt.setText(String.valueOf(mDataset.get(position).unreadCount));
            } else {
                h.mMsgCntLayout.setVisibility(View.GONE);
            }

            if (mDataset.get(position).isOnline()) {
                h.mOnlineStatus.setVisibility(View.VISIBLE);
            } else {
                h.mOnlineStatus.setVisibility(View.GONE);
            }

            // Requests the user's small image and shows the dummy logo while it loads and if
            // loading fails, scaled to 150 by 150 pixels.
            Picasso.with(mContext).load(user.getIcon().getImagePath("small"))
                    .placeholder(R.drawable.user_logo_dummy)
                    .error(R.drawable.user_logo_dummy)
                    .resize(150, 150)
                    .into(h.mContactPhoto);

            // The last-message icon shows only when a bitmap exists and messageDirection is "o".
            // Both other branches hide it, so a recycled card never keeps an icon from a previous
            // contact.
            if (mDataset.get(position).lastMessageIcon != null && mDataset.get(position).messageDirection.equals("o")) {
                h.mLastMessageIcon.setImageBitmap(mDataset.get(position).lastMessageIcon);
                h.mLastMessageIcon.setVisibility(View.VISIBLE);
            } else if (mDataset.get(position).messageDirection.equals("i")) {
                h.mLastMessageIcon.setVisibility(View.GONE);
            } else {
                h.mLastMessageIcon.setVisibility(View.GONE);
            }

            String date = BaseActivity.formatDateAndTime(mDataset.get(position).getDateModified());

            h.mContactDate.setText(date);
            h.mContactName.setText(mDataset.get(position).name);

            // A null last message shows as empty. Backslashes are doubled before unescapeJava, so
            // typed escape sequences stay literal and only HTML entities are decoded.
            String lastMessage = mDataset.get(position).lastMessage != null ? mDataset.get(position).lastMessage : "";
            String lastMessageFormatted = StringEscapeUtils.unescapeHtml3(StringEscapeUtils.unescapeJava(lastMessage.replaceAll("\\\\", "\\\\\\\\")));
            h.mLastMessage.setText(lastMessageFormatted);

            // The separator is hidden under the last card only, where the footer follows.
            if (position == mDataset.size() - 1) {
                h.mSeparator.setVisibility(View.GONE);
            } else {
                h.mSeparator.setVisibility(View.VISIBLE);
            }
            h.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so an empty list still has one item.
        return mDataset.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == mDataset.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_CARD;
    }

    /**
     * Appends rather than replaces, so each page is added after the pages already loaded; only
     * clearData empties the list. A contact passed twice is added twice, and its user gets this
     * observer again.
     */
    public void updateData(Contact[] data, int count) {
        this.count = count;
        for (Contact contact : java.util.Arrays.asList(data)) {
            mDataset.add(contact);
            contact.getUser().addObserver(this);
        }
        notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object o) {
        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {
        return (position == mDataset.size());
    }

    /**
     * Empties the contacts without notifying the RecyclerView and without removing this adapter as
     * an observer of their users.
     */
    public void clearData() {
        mDataset.clear();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View v) {
            super(v);
        }
    }

    static public class CardViewHolder extends ViewHolder {
        private LinearLayout mContactCard;
        private TextView mContactName;
        private TextView mContactDate;
        private ImageView mContactPhoto;
        private ImageView mOnlineStatus;
        private TextView mLastMessage;
        private TextView mSeparator;
        private RelativeLayout mNameAndDate;
        private FrameLayout mPhotoLayout;
        private FrameLayout mMsgCntLayout;
        private TextView mMsgCnt;
        private ImageView mLastMessageIcon;
        private LinearLayout mLayout;

        CardViewHolder(View v) {
            super(v);

            mContactCard = (LinearLayout) v.findViewById(R.id.contact_card);
            mContactName = (TextView) v.findViewById(R.id.contact_name);
            mContactDate = (TextView) v.findViewById(R.id.contact_date);
            mContactPhoto = (ImageView) v.findViewById(R.id.contact_photo);
            mOnlineStatus = (ImageView) v.findViewById(R.id.onlineStatusIndicator);
            mLastMessage = (TextView) v.findViewById(R.id.tvLastMessage);
            mSeparator = (TextView) v.findViewById(R.id.separator);
            mNameAndDate = (RelativeLayout) v.findViewById(R.id.nameAndDate);
            mPhotoLayout = (FrameLayout) v.findViewById(R.id.photoLayout);
            mMsgCntLayout = (FrameLayout) v.findViewById(R.id.msgCntLayout);
            mMsgCnt = (TextView) v.findViewById(R.id.tvMessageCount);
            mLastMessageIcon = (ImageView) v.findViewById(R.id.lastMessageIcon);
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }

        /**
         * Clears the photo drawable when the garbage collector finalizes the holder.
         */
        @Override
        protected void finalize() throws Throwable {
            mContactPhoto.setImageDrawable(null);
            super.finalize();
        }
    }

    static public class MoreViewHolder extends ViewHolder {

        Button mButton;
        LinearLayout mLayout;

        MoreViewHolder(View v) {
            super(v);

            mButton = (Button) v.findViewById(R.id.btMore);
            // The button starts hidden; onBindViewHolder then sets its visibility from count.
            mButton.setVisibility(View.GONE);
            // The click handler casts the button's context to ImActivity, so in any other context
            // the cast throws ClassCastException.
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ImActivity) v.getContext()).nextPage();
                }
            });
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }
}
