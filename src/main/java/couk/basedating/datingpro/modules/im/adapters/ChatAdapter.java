/*
 * Shows a conversation as a RecyclerView list in which each ChatMessage is drawn with the
 * chat_input or chat_output row layout, chosen by its INPUT or OUTPUT type. getItemViewType maps
 * the message type to a view type, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills in the date, the unescaped text and an optional day header. updateData
 * replaces the list and addMessages appends to it. Both pass every message through the shared
 * groupedMessageDay, so a message gets its header flag only when its day differs from the one
 * before it, and both end with notifyDataSetChanged.
 */
package couk.basedating.datingpro.modules.im.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import couk.basedating.datingpro.modules.im.ChatActivity;
import couk.basedating.datingpro.modules.im.R;
import couk.basedating.datingpro.modules.im.models.ChatMessage;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringEscapeUtils;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder; they must stay
     * distinct for the two layouts to be told apart.
     */
    private final int TYPE_INPUT = 0;
    private final int TYPE_OUTPUT = 1;
    private ArrayList<ChatMessage> mDataset = new ArrayList<>();

    /**
     * Day string of the last message handled by updateData or addMessages, compared with the next
     * message's day. It starts empty and neither updateData nor clearData resets it, so grouping
     * carries over from one call to the next.
     */
    private String groupedMessageDay = "";

    public ChatAdapter() {

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if (type == TYPE_INPUT) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_input, parent, false);
            return new InputViewHolder(v);
        }

        if (type == TYPE_OUTPUT) {
            {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_output, parent, false);
                return new OutputViewHolder(v);
            }
        }
        // Reached only for a view type other than the two codes, which getItemViewType never
        // returns.
        return null;

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder casts below rely on getItemViewType having mapped this same message type to
        // the layout that created the holder.
        ChatMessage message = mDataset.get(position);

        if (message.getType() == ChatMessage.Type.INPUT) {
            InputViewHolder h = (InputViewHolder) holder;
            h.mDate.setText(ChatActivity.formatDateAndTime(message.getFormatDateCreated()));
            // The flag is set in updateData or addMessages when this message's day differs from
            // the previous one's, so the header appears once per day.
            if (message.getDay()) {
                h.mDay.setText(ChatActivity.formatDay(message.getFormatDateCreated()));
                h.mDayLayout.setVisibility(View.VISIBLE);
            } else {
                h.mDayLayout.setVisibility(View.GONE);
            }
            // Every backslash is doubled first, so unescapeJava turns each pair back into one. A
            // typed "a\nb" stays as backslash and n instead of becoming a line break. Only HTML
            // entities such as &amp; are then decoded.
            String text = StringEscapeUtils.unescapeHtml3(StringEscapeUtils.unescapeJava(message.getText().replaceAll("\\\\","\\\\\\\\")));

            h.mText.setText(text);
            // Layout params are replaced on every bind so the row fills the list width and wraps
            // its content height.
            h.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (message.getType() == ChatMessage.Type.OUTPUT) {
            OutputViewHolder h = (OutputViewHolder) holder;
            h.mDate.setText(ChatActivity.formatDateAndTime(message.getFormatDateCreated()));
            if (message.getDay()) {
                h.mDay.setText(ChatActivity.formatDay(message.getFormatDateCreated()));
                h.mDayLayout.setVisibility(View.VISIBLE);
            } else {
                h.mDayLayout.setVisibility(View.GONE);
            }
            // Same backslash doubling and unescaping as for incoming messages.
            String text = StringEscapeUtils.unescapeHtml3(StringEscapeUtils.unescapeJava(message.getText().replaceAll("\\\\","\\\\\\\\")));

            h.mText.setText(text);
            h.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = mDataset.get(position);

        if (message.getType() == ChatMessage.Type.INPUT) {
            return TYPE_INPUT;
        } else if (message.getType() == ChatMessage.Type.OUTPUT) {
            return TYPE_OUTPUT;
        }
        // A message of neither type falls back to the input layout, but onBindViewHolder then
        // fills none of its views.
        return TYPE_INPUT;
    }

    /**
     * Example: messages dated Mon, Mon, Tue with groupedMessageDay empty give headers on the first
     * and third only, and groupedMessageDay ends as Tue's formatted day.
     */
    public void updateData(ChatMessage[] data) {
        mDataset.clear();
        for (ChatMessage message : Arrays.asList(data)) {
            String messageDay = ChatActivity.formatDay(message.getFormatDateCreated());

            // setDay is only ever called with true here, so a message that is already flagged
            // keeps its header.
            if (!groupedMessageDay.equals(messageDay)) {
                message.setDay(true);
            }
            groupedMessageDay = messageDay;
            mDataset.add(message);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends after the existing messages. Grouping continues from the last day seen, so a first
     * appended message on the same day as the last shown one gets no header.
     */
    public void addMessages(ChatMessage[] messages) {
        for (ChatMessage msg : Arrays.asList(messages)) {
            String messageDay = ChatActivity.formatDay(msg.getFormatDateCreated());

            if (!groupedMessageDay.equals(messageDay)) {
                msg.setDay(true);
            }
            groupedMessageDay = messageDay;
            mDataset.add(msg);
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the list without notifying the RecyclerView and without resetting groupedMessageDay.
     */
    public void clearData() {
        mDataset.clear();
    }

    /**
     * Common holder type, so that the adapter can return either subclass from onCreateViewHolder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Looks up the same view ids as InputViewHolder, but in the chat_output layout.
     */
    static public class OutputViewHolder extends ViewHolder {
        TextView mDate;
        TextView mText;
        TextView mDay;
        LinearLayout mDayLayout;
        LinearLayout mLayout;

        OutputViewHolder(View v) {
            super(v);
            mDate = (TextView) v.findViewById(R.id.date);
            mText = (TextView) v.findViewById(R.id.text);
            mDay = (TextView) v.findViewById(R.id.day);
            mDayLayout = (LinearLayout) v.findViewById(R.id.dayLayout);
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    static public class InputViewHolder extends ViewHolder {
        TextView mDate;
        TextView mText;
        TextView mDay;
        LinearLayout mDayLayout;
        LinearLayout mLayout;

        InputViewHolder(View v) {
            super(v);
            mDate = (TextView) v.findViewById(R.id.date);
            mText = (TextView) v.findViewById(R.id.text);
            mDay = (TextView) v.findViewById(R.id.day);
            mDayLayout = (LinearLayout) v.findViewById(R.id.dayLayout);
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }
}
