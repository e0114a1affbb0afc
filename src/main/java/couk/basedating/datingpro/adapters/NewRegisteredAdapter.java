/*
 * A grid adapter for newly registered users. Each cell shows the user's photo and a name-and-age
 * label. The label's background colour is chosen from the cell's position in the list. Users
 * arrive through setData, which only appends.
 */
package couk.basedating.datingpro.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Arrays;

public class NewRegisteredAdapter extends RecyclerView.Adapter<NewRegisteredAdapter.ViewHolder> {

    private ArrayList<User> mUsers = new ArrayList<>();
    /**
     * Used by Picasso and to read the separator string.
     */
    private Context context;

    public NewRegisteredAdapter(Context c) {
        context = c;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NewRegisteredAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.new_registered_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        User user = mUsers.get(position);

        // Loads the "big" icon at 200x200 and shows the dummy logo as placeholder and on error.
        Picasso.with(context).
            load(user.getIcon().getImagePath("big")).
            placeholder(R.drawable.user_logo_dummy).
            error(R.drawable.user_logo_dummy).
            resize(200, 200).
            into(holder.mLogo);

        // Name, separator string and age form one label.
        SpannableStringBuilder name = new SpannableStringBuilder(user.getName() +
                context.getString(R.string.separator) + user.getAge());

        holder.mName.setText(name);

        // Colours depend on position alone: 1, 7 and 13 share one colour; 2, 8, 14 and 16 share
        // another; 3, 9, 15 and 17 share a third; every other position, including 0 and 4, gets
        // the default.
        switch(position) {
            case 1:
            case 7:
            case 13:
                holder.mName.setBackgroundColor(Color.parseColor("#ec884f"));
            break;
            case 2:
            case 8:
            case 14:
            case 16:
                holder.mName.setBackgroundColor(Color.parseColor("#2185c5"));
            break;
            case 3:
            case 9:
            case 15:
            case 17:
                holder.mName.setBackgroundColor(Color.parseColor("#7ecefd"));
            break;
            default:
                holder.mName.setBackgroundColor(Color.parseColor("#ff7f66"));
            break;
        }

        // Each bind sets the item to full width with wrapped height.
        holder.mItem.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    /**
     * Adds the users to the ones already held, so passing the same array twice shows each user
     * twice.
     */
    public void setData(User[] users) {
        mUsers.addAll(Arrays.asList(users));
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mName;
        ImageView mLogo;
        LinearLayout mItem;

        ViewHolder(View view) {
            super(view);
            mItem = (LinearLayout) view.findViewById(R.id.layout);
            mLogo = (ImageView) view.findViewById(R.id.logo);
            mName = (TextView) view.findViewById(R.id.name);
        }

        @Override
        protected void finalize() throws Throwable {
            // Drops the photo when the holder is garbage-collected.
            mLogo.setImageDrawable(null);

            super.finalize();
        }
    }
}
