/*
 * Feeds a RecyclerView with one card per kiss, followed by a single footer row that holds a "more"
 * button. updateData appends each page of kisses and records the server's total count. The footer
 * shows its button only while fewer kisses are loaded than that total. Pressing the button calls
 * the fragment's nextPage, whose response comes back through updateData. The footer always sits at
 * position mKisses.size(). getItemViewType, isFooter and the fragment's span lookup all rely on
 * this.
 */
package couk.basedating.datingpro.modules.kisses;

import android.os.Build;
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

import couk.basedating.datingpro.R;
import couk.basedating.application.Base;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringEscapeUtils;

public class KissesAdapter extends RecyclerView.Adapter<KissesAdapter.ViewHolder> implements Observer {

    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;
    private ArrayList<Kiss> mKisses = new ArrayList<>();
    /**
     * This is the total reported by the server, not the number loaded. It is compared with
     * mKisses.size() to decide whether the footer button is visible.
     */
    private int count = 0;

    private KissesFragment mKissesFragment;

    // Provide a suitable constructor (depends on the kind of dataset)
    public KissesAdapter(KissesFragment fragment) {
        this.mKissesFragment = fragment;
        // The adapter starts empty with a total of 0, so only the footer row exists and its button
        // stays hidden.
        this.updateData(new Kiss[] {}, 0);
    }

    @Override
    public KissesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View view;
        ViewHolder vh;

        if (viewType == TYPE_FOOTER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.kisses_more, parent, false);
            vh = new MoreViewHolder(view);
            return vh;
        } else {
            int layoutID = R.layout.kisses_card;

            // Devices older than Lollipop get a separate card layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                layoutID = R.layout.kisses_card_kitkat;
            }
            view = LayoutInflater.from(parent.getContext()).inflate(layoutID, parent, false);

            vh = new CardViewHolder(view);
            return vh;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        if (this.isFooter(position)) { // added footer
            MoreViewHolder vh = (MoreViewHolder) holder;

            // For example, a total of 25 with 10 loaded shows the button, and 25 loaded hides it.
            if (count > mKisses.size()) {
                vh.mButton.setVisibility(View.VISIBLE);
            } else {
                vh.mButton.setVisibility(View.GONE);
            }

        } else {
            CardViewHolder kholder = (CardViewHolder) holder;

            // Here position is always below mKisses.size(), because that index belongs to the
            // footer.
            final Kiss kiss = mKisses.get(position);

            // SendKissActivity sends comments through escapeJava, and this reverses it, turning a
            // stored backslash-n back into a line break.
            kholder.mComment.setText(StringEscapeUtils.unescapeJava(kiss.comment));
            kholder.mDateCreated.setText(kiss.dateCreated);
            kholder.mNickName.setText(kiss.nickName);

            // A viewed value of 0 marks the kiss as new.
            if (kiss.viewed == 0) {
                kholder.mNewKissMark.setVisibility(View.VISIBLE);
            } else {
                kholder.mNewKissMark.setVisibility(View.GONE);
            }

            // The placeholder shows while loading and stays if loading fails. The logo is resized
            // to 150 by 150 pixels, and the kiss picture below to 32 by 32.
            Picasso.with(this.mKissesFragment.getContext()).load(kiss.userLogoUrl)
                    .placeholder(R.drawable.user_logo_dummy)
                    .error(R.drawable.user_logo_dummy)
                    .resize(150, 150)
                    .into(kholder.mUserLogo);


            Picasso.with(this.mKissesFragment.getContext()).load(kiss.userKissUrl)
                    .placeholder(R.drawable.user_logo_dummy_old)
                    .error(R.drawable.user_logo_dummy_old)
                    .resize(32, 32)
                    .into(kholder.mKissImage);

            // The listener is set again on every bind because holders are recycled. It captures
            // this row's kiss, so a tap opens that kiss's userId profile.
            kholder.mUserLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", kiss.userId);
                    Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
                }
            });

            // Only the last card hides its separator.
            if (position == mKisses.size() - 1) {
                kholder.mSeparator.setVisibility(View.GONE);
            } else {
                kholder.mSeparator.setVisibility(View.VISIBLE);
            }

            // The card's layout params are reset on every bind to full width and content height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            kholder.mLayout.setLayoutParams(lp);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    public int getItemCount() {

        // The extra 1 is the footer, so the count is at least 1 even with no kisses.
        return mKisses.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == mKisses.size()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_CARD;
        }
    }

    /**
     * Kisses are appended, not swapped in, so successive pages build up one list. Only clearData
     * removes entries.
     */
    public void updateData(Kiss[] kisses, int count) {
        this.count = count;

        for (Kiss kiss : kisses) {
            this.mKisses.add(kiss);
        }

        notifyDataSetChanged();
    }

    /**
     * This is the Observer callback. It redraws everything and ignores both arguments.
     */
    public void update(Observable arg0, Object arg1) {
        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {
        return (position == mKisses.size());
    }

    /**
     * This does not notify the view, so the rows shown stay as they were until the next notify
     * call.
     */
    public void clearData() {
        mKisses.clear();
    }

    /**
     * This shared base lets the adapter's single holder type cover both cards and the footer.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View layout) {
            super(layout);
        }

    }

    public static class CardViewHolder extends ViewHolder {

        private LinearLayout mLayout;
        private LinearLayout mCard;
        private ImageView mUserLogo;
        private ImageView mKissImage;
        private ImageView mNewKissMark;
        private TextView mComment;
        private TextView mDateCreated;
        private TextView mSeparator;
        private TextView mNickName;

        CardViewHolder(View layout) {
            super(layout);

            mLayout = (LinearLayout) layout.findViewById(R.id.layout);
            mCard = (LinearLayout) layout.findViewById(R.id.card);
            mUserLogo = (ImageView) layout.findViewById(R.id.userlogo);
            mKissImage = (ImageView) layout.findViewById(R.id.kissImage);
            mNewKissMark = (ImageView) layout.findViewById(R.id.new_kiss_mark);
            mComment = (TextView) layout.findViewById(R.id.tvComment);
            mDateCreated = (TextView) layout.findViewById(R.id.tvDate);
            mSeparator = (TextView) layout.findViewById(R.id.separator);
            mNickName = (TextView) layout.findViewById(R.id.tvNickName);
        }

        /**
         * The logo drawable is released when the holder is finalized.
         */
        protected void finalize() throws Throwable {
            mUserLogo.setImageDrawable(null);
            super.finalize();
        }
    }

    /**
     * The class is non-static so the button's listener can reach the adapter's fragment.
     */
    public class MoreViewHolder extends ViewHolder {
        private Button mButton;

        MoreViewHolder(View layout) {
            super(layout);
            this.mButton = (Button) layout.findViewById(R.id.btMore);

            // The button starts hidden. onBindViewHolder decides its visibility once the loaded
            // size and total are known.
            this.mButton.setVisibility(View.GONE);
            this.mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KissesAdapter.this.mKissesFragment.nextPage();
                }
            });
        }
    }
}
