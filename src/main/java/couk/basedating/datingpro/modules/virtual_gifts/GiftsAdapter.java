/*
 * RecyclerView adapter that shows received gifts as cards followed by one footer holding a "more"
 * button. updateData appends each page and records the server's total, and the footer button is
 * visible only while fewer gifts are held than that total; tapping it calls nextPage on the
 * hosting VirtualGiftsActivity. Pending gifts get approve and decline buttons that post the new
 * status and then replace the buttons with the server's message. That message is stored on the
 * Gift, so the card shows it again when rebound. As an Observer, the adapter redraws everything on
 * any notification.
 */
package couk.basedating.datingpro.modules.virtual_gifts;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringEscapeUtils;

public class GiftsAdapter extends RecyclerView.Adapter<GiftsAdapter.ViewHolder> implements Observer {

    /**
     * Base type with no views of its own, so card and footer holders both fit the adapter's single
     * holder type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up every card view once when the holder is created, so binding only sets values.
     */
    public static class CardViewHolder extends ViewHolder {

        private LinearLayout mCard;

        private LinearLayout mStatusBlock;
        private Button       mApproveBtn;
        private Button       mDeclineBtn;

        private ImageView    mUserLogo;
        private ImageView    mGiftImage;
        private TextView     mUserName;
        private TextView     mComment;
        private TextView     mDateCreated;
        private TextView     mSeparator;
        private TextView     mMessageBlock;

        private LinearLayout mLayout;

        CardViewHolder(View itemView) {
            super(itemView);
            mCard           = (LinearLayout) itemView.findViewById(R.id.card);
            mStatusBlock    = (LinearLayout) itemView.findViewById(R.id.status_block);
            mApproveBtn     = (Button) itemView.findViewById(R.id.btn_approve);
            mDeclineBtn     = (Button) itemView.findViewById(R.id.btn_decline);
            mUserLogo       = (ImageView) itemView.findViewById(R.id.userlogo);
            mGiftImage      = (ImageView) itemView.findViewById(R.id.giftImage);
            mUserName       = (TextView)  itemView.findViewById(R.id.tvName);
            mComment        = (TextView)  itemView.findViewById(R.id.tvComment);
            mDateCreated    = (TextView)  itemView.findViewById(R.id.tvDate);
            mSeparator      = (TextView) itemView.findViewById(R.id.separator);
            mMessageBlock   = (TextView) itemView.findViewById(R.id.tvMessage);

            mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
        }

        /**
         * Runs only if and when the holder is garbage collected, and drops the logo drawable at
         * that point.
         */
        @Override
        protected void finalize() throws Throwable {
            mUserLogo.setImageDrawable(null);
            super.finalize();
        }
    }

    /**
     * Declared as an inner, non-static class so its click listener can reach the adapter's
     * mContext.
     */
    public class MoreViewHolder extends ViewHolder{

        private Button       mButton;
        private LinearLayout mLayout;

        MoreViewHolder(View itemView) {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.btMore);
            mButton.setVisibility(View.GONE);
            // The hosting context must be a VirtualGiftsActivity, or the cast throws
            // ClassCastException when the button is tapped.
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((VirtualGiftsActivity)mContext).nextPage();
                }
            });
            mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
        }
    }

    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    private Context mContext;

    /**
     * Grows with each page passed to updateData; only clearData empties it.
     */
    private ArrayList<Gift> mGifts = new ArrayList<>();

    /**
     * The total number of gifts reported by the caller, compared with mGifts.size() to decide
     * whether the footer button is shown.
     */
    private int count = 0;

    /**
     * The gift id and the new status are appended, for example ".../userGiftStatus/17/approved".
     */
    private String setStatusMethod = "virtual_gifts/userGiftStatus/";

    public GiftsAdapter(Context context) {
        super();

        mContext = context;

        // Starting with an empty page and a total of 0 keeps the footer button hidden until real
        // data arrives.
        updateData(new Gift[0], 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if( viewType == TYPE_FOOTER) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.gift_more, parent, false);

            return new MoreViewHolder(view);

        } else {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.gift_card, parent, false);

            return new CardViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(GiftsAdapter.ViewHolder holder, int position) {

        if(isFooter(position)) {

            MoreViewHolder mHolder = (MoreViewHolder) holder;

            mHolder.mButton.setText(LanguagePages.getInstance().get("view_more", mHolder.mButton.getContext().getString(R.string.btn_more)));

            // With 20 gifts held and a total of 45, the button is shown; with 45 of 45, it is
            // hidden.
            if(count > mGifts.size()) {
                mHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                mHolder.mButton.setVisibility(View.GONE);
            }

            mHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return;
        }

        final Gift gift = mGifts.get(position);

        final CardViewHolder mHolder = (CardViewHolder) holder;

        // Unescaping twice means a comment escaped twice comes back as typed; text without
        // backslashes passes through both calls unchanged.
        String unquotedComment = StringEscapeUtils.unescapeJava(gift.comment);
        unquotedComment = StringEscapeUtils.unescapeJava(unquotedComment);

        mHolder.mUserName.setText(gift.userName);
        mHolder.mComment.setText(unquotedComment);
        String dateCreated = BaseActivity.formatDateAndTime(gift.dateCreated);
        mHolder.mDateCreated.setText(dateCreated);

        // A stored message means an approve or decline callback below has already answered for
        // this gift, so the message replaces the buttons. Otherwise only a "pending" status shows
        // the buttons. gift.status must not be null when message is null, because equals is called
        // on it.
        if(gift.message != null) {
            mHolder.mStatusBlock.setVisibility(View.GONE);
            mHolder.mMessageBlock.setVisibility(View.VISIBLE);
            mHolder.mMessageBlock.setText(mGifts.get(position).message);

        } else if(gift.status.equals("pending") && gift.message == null) {
            mHolder.mStatusBlock.setVisibility(View.VISIBLE);
            mHolder.mMessageBlock.setVisibility(View.GONE);

            mHolder.mApproveBtn.setText(LanguagePages.getInstance().get("btn_approve", mHolder.mApproveBtn.getContext().getString(R.string.action_approve)));
            // A new listener is set on each bind, replacing any listener left by an earlier gift
            // on this recycled holder.
            mHolder.mApproveBtn.setOnClickListener (
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            RequestParams params = new RequestParams();
                            // Posts an empty body; the gift id and "approved" travel only in the
                            // path.
                            ApiClient.getInstance().post(setStatusMethod + gift.id + "/approved", params, new ApiResponseHandler() {
                                        @Override
                                        public void onSuccess (Map<String, Object> response) {
                                            Log.d("gifts", "onSuccess response = " + response);

                                            String messge = (String) response.get("message");

                                            // Success and failure are handled the same way: a
                                            // missing "message" key stores null, and the captured
                                            // holder's views are switched to the message directly
                                            // rather than through a notify call.
                                            gift.message = messge;

                                            mHolder.mStatusBlock.setVisibility(View.GONE);
                                            mHolder.mMessageBlock.setVisibility(View.VISIBLE);
                                            mHolder.mMessageBlock.setText(gift.message);
                                        }

                                        @Override
                                        public void onFailure (Map<String, Object> response) {

                                            Log.d("gifts", "onSuccess response = " + response);
                                            String messge = (String) response.get("message");
                                            gift.message = messge;

                                            mHolder.mStatusBlock.setVisibility(View.GONE);
                                            mHolder.mMessageBlock.setVisibility(View.VISIBLE);
                                            mHolder.mMessageBlock.setText(gift.message);
                                        }
                            });
                        }
                    }
            );

            mHolder.mDeclineBtn.setText(LanguagePages.getInstance().get("btn_decline", mHolder.mDeclineBtn.getContext().getString(R.string.action_decline)));
            mHolder.mDeclineBtn.setOnClickListener (
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            RequestParams params = new RequestParams();
                            ApiClient.getInstance().post(setStatusMethod + gift.id + "/decline", params,
                                    new ApiResponseHandler() {
                                        @Override
                                        public void onSuccess (Map<String, Object> response) {
                                            Log.d("gifts", "onSuccess response = " + response);

                                            String messge = (String) response.get("message");
                                            gift.message = messge;

                                            mHolder.mStatusBlock.setVisibility(View.GONE);
                                            mHolder.mMessageBlock.setVisibility(View.VISIBLE);
                                            mHolder.mMessageBlock.setText(gift.message);
                                        }

                                        @Override
                                        public void onFailure (Map<String, Object> response) {

                                            Log.d("gifts", "onSuccess response = " + response);

                                            String messge = (String) response.get("message");
                                            gift.message = messge;

                                            mHolder.mStatusBlock.setVisibility(View.GONE);
                                            mHolder.mMessageBlock.setVisibility(View.VISIBLE);
                                            mHolder.mMessageBlock.setText(gift.message);

                                        }
                            });
                        }
                    }
            );

        } else { // no status

            // Any status other than "pending" hides both the buttons and the message.
            mHolder.mStatusBlock.setVisibility(View.GONE);
            mHolder.mMessageBlock.setVisibility(View.GONE);
        }

        // Loads the sender's logo at 70 by 70 pixels, showing the placeholder while loading and
        // the same image on error.
        Picasso.with(mContext)
                .load(gift.userLogoUrl)
                .placeholder(R.drawable.user_logo_dummy)
                .error(R.drawable.user_logo_dummy)
                .resize(70, 70)
                .into(mHolder.mUserLogo);

        mHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                Bundle data =  new Bundle();
                // userId must be numeric text; otherwise the tap throws NumberFormatException.
                data.putInt("id", Integer.parseInt(gift.userId));
                Base.getInstance().startModuleActivity("users", "ProfileActivity", data);
            }
        });

        Picasso.with(mContext)
                .load(gift.userGiftUrl)
                .placeholder(R.drawable.user_logo_dummy_old)
                .error(R.drawable.user_logo_dummy_old)
                .into(mHolder.mGiftImage);

        // Only the last card hides its separator.
        if(position == mGifts.size()-1){
            mHolder.mSeparator.setVisibility(View.GONE);
        } else {
            mHolder.mSeparator.setVisibility(View.VISIBLE);
        }

        mHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Posts a status for a gift and stores the response's "messages" value on it. It does not
     * touch any views.
     */
    private void setStatus(String status, final Gift gift, final int position) {

        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(setStatusMethod + gift.id + "/" + status, params,
                new ApiResponseHandler() {
                    @Override
                    public void onSuccess (Map<String, Object> response) {
                        Log.d("gifts","onSuccess response = " + response);

                        String messge = (String) response.get("messages");
                        gift.message = messge;
                    }

                    @Override
                    public void onFailure (Map<String, Object> response) {
                        Log.d("gifts","onSuccess response = " + response);

                        String messge = (String) response.get("messages");
                        gift.message = messge;
                    }
        });

    }

    @Override
    public int getItemCount() {
        // One extra position for the footer, so even an empty list has one item.
        return mGifts.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer always sits at index mGifts.size(), just after the last card.
        if (position == mGifts.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_CARD;
    }

    /**
     * Appends rather than replaces: with 20 gifts held, a page of 10 makes 30, and count is
     * overwritten with totalCount.
     */
    public void updateData(Gift[] gifts, int totalCount) {

        count = totalCount;

        for (Gift gift : gifts) {
            mGifts.add(gift);
        }

        notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {

        return position == mGifts.size();
    }

    /**
     * Does not notify the view, so the screen still shows the old cards until the next notify, for
     * example from updateData.
     */
    public void clearData() {
        mGifts.clear();
    }
}
