/*
 * Settings screen with two switches that turn chat-message and profile-view push notifications on
 * or off. onCreate reads both flags from Settings, where only the string "false" means off, and
 * builds a list whose row order must match MESSAGES_POSITION and PROFILE_POSITION. The adapter
 * sets each row's switch from the cached flags. On a toggle it writes "true" or "false" back to
 * Settings and updates the cached flag. MessagingService reads the same two settings when a push
 * arrives.
 */
package couk.basedating.datingpro;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Settings;

public class PushNotificationsActivity extends BaseActivity {

    /**
     * Row indexes into notificationNames; reordering that array requires changing these constants
     * too.
     */
    private static final int MESSAGES_POSITION = 0;
    private static final int PROFILE_POSITION = 1;

    private ListView notificationList;
    /**
     * Cached off-states, true only when the stored value is exactly "false". A value that was
     * never set therefore shows its switch on.
     */
    private Boolean messagesNotChecked;
    private Boolean profileNotChecked;
    private String[] notificationNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notificationList = (ListView) findViewById(R.id.lvNotificationList);

        messagesNotChecked  =  Settings.getInstance().getPushMessages() != null && Settings.getInstance().getPushMessages().equals("false");
        profileNotChecked = Settings.getInstance().getPushViewProfile() != null && Settings.getInstance().getPushViewProfile().equals("false");

        LanguagePages lp =LanguagePages.getInstance();
        // Row titles come from LanguagePages, with the string resource passed as the second
        // argument. Index 0 is messages and index 1 is profile views.
        notificationNames = new String[] {lp.get("text_im_messages", getString(R.string.text_im_messages)), lp.get("text_viewed_profile", getString(R.string.text_viewed_profile))};

        NotificationsListAdapter adapter = new NotificationsListAdapter(this, notificationNames);
        notificationList.setAdapter(adapter);


    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages lp = super.setLangs();

        // Set Toolbar name from translation
        this.getSupportActionBar().setTitle(lp.get("text_push_notifications", getTitle().toString()));

        return  lp;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.push_settings;
    }

    @Override
    public boolean isBackNavigation(){
        return true;
    }

    /**
     * Binds a label and a switch per row, reading and writing the outer activity's cached flags
     * and Settings.
     */
    public class NotificationsListAdapter extends ArrayAdapter<String> {
        private Activity activity;
        private String[] items;

        public NotificationsListAdapter(Activity act, String[] items) {
            super(act, R.layout.notification_list_item, items);

            activity = act;
            this.items = items;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder ;
            // Switch state, listener and text are bound on every call, so a recycled row shows
            // the position it is reused for.
            if (convertView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                // With a null parent the attach flag has no effect; the ListView adds the returned
                // row itself.
                convertView = inflater.inflate(R.layout.notification_list_item, null, true);

                holder = new ViewHolder();

                holder.itemText = (TextView) convertView.findViewById(R.id.itemText);
                holder.itemSwitch = (SwitchCompat) convertView.findViewById(R.id.itemSwitch);

                convertView.setTag(holder);
            }

            else {
                holder = (ViewHolder) convertView.getTag();
            }

                // The old listener is cleared first. Otherwise setting the checked state of a
                // recycled row would fire the previous row's listener and overwrite that row's
                // setting.
                holder.itemSwitch.setOnCheckedChangeListener(null);
                switch (position){
                    case MESSAGES_POSITION:
                        holder.itemSwitch.setChecked(!messagesNotChecked);
                        break;
                    case PROFILE_POSITION:
                        holder.itemSwitch.setChecked(!profileNotChecked);
                        break;
                    default:
                        // Positions beyond the two known rows show an unchecked switch, and
                        // toggling them stores nothing.
                        holder.itemSwitch.setChecked(false);
                        break;
                }

                //listening to checkbox and enable disable push accordingly
                holder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        switch (position){
                            case MESSAGES_POSITION:
                                // The cached flag is kept in step with the stored value, so a
                                // later rebind of this row shows the new state.
                                messagesNotChecked = !isChecked;
                                if(isChecked){
                                    Settings.getInstance().setPushMessages("true");
                                } else {
                                    Settings.getInstance().setPushMessages("false");
                                }

                                break;
                            case PROFILE_POSITION:
                                profileNotChecked = !isChecked;
                                if(isChecked){
                                    Settings.getInstance().setPushViewProfile("true");
                                } else {
                                    Settings.getInstance().setPushViewProfile("false");
                                }

                                break;
                        }

                    }
                });

            holder.itemText.setText(items[position]);


            return convertView;
        }

       class ViewHolder {
           public TextView itemText;
            public SwitchCompat itemSwitch;

        }
    }



}
