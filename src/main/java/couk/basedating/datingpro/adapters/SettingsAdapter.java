/*
 * The settings menu: a list of label strings where each tap starts an activity picked by the row's
 * position. When the users module is active, positions shift down by one so that the first row
 * opens the user's own profile. The labels come from setData, and their order must match the
 * position mapping in the click handler.
 */
package couk.basedating.datingpro.adapters;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import couk.basedating.application.Base;
import couk.basedating.datingpro.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    /**
     * The only view type getItemViewType returns.
     */
    private final int TYPE_ITEM = 0;
    private ArrayList<String> mDataset = new ArrayList<String>();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mNameView;
        private RelativeLayout mCardView;
        private LinearLayout mLayout;

        ViewHolder(View view) {
            super(view);
            mNameView = (TextView) view.findViewById(R.id.name);
            mCardView = (RelativeLayout) view.findViewById(R.id.settings_box);
            mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    public SettingsAdapter() {
        super();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v;

        // Devices below Lollipop get the kitkat item layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.settings_item_kitkat, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.settings_item, parent, false);
        }

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.mNameView.setText(mDataset.get(position));
        holder.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time; for example, with users active row 3
                // becomes 2 and opens LanguageActivity, while without the module row 3 opens
                // FeedbackActivity.
                int itemPosition = position;

                // With the users module active the first entry is the profile, mapped to -1
                if (Arrays.asList(Base.getActiveModules()).contains("users")) {
                    itemPosition--;
                }

                // Any position outside -1 to 5 starts nothing.
                switch(itemPosition) {
                    case -1:
                        Base.getInstance().startModuleActivity(
                                "users", "MyProfileActivity");
                    break;
                    case 0:
                        Base.getInstance().startModuleActivity(
                                "users", "ChangeEmailActivity");
                    break;
                    case 1:
                        Base.getInstance().startModuleActivity(
                                "users", "ChangePasswordActivity");
                    break;
                    case 2:
                        Base.getInstance().startApplicationActivity(
                                "LanguageActivity");
                    break;
                    case 3:
                        Base.getInstance().startApplicationActivity(
                                "FeedbackActivity");
                    break;
                    case 4:
                        Base.getInstance().startApplicationActivity(
                                "PushNotificationsActivity");
                    break;
                    case 5:
                        Base.getInstance().startModuleActivity(
                                "users", "LogoutActivity");
                    break;
                }
            }
        });
        // Each bind sets the row to full width with wrapped height.
        holder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    public boolean isFooter(int position) {
        return position == mDataset.size();
    }

    /**
     * Appends to the existing labels, so a second call adds rows after the first set.
     */
    public void setData(String[] data) {
       for (String item : data) {
           mDataset.add(item);
       }

       notifyDataSetChanged();
    }

    /**
     * Does not notify the adapter, so the rows on screen stay until the next notification.
     */
    public void clearData() {
        mDataset.clear();
    }
}
