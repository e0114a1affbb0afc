/*
 * Receives Firebase Cloud Messaging data messages for the logged-in user and turns them into
 * system notifications. onMessageReceived applies the global push switch; sendPushNotification
 * then checks the receiver, picks the screen to open from the payload's module and activity
 * fields, and applies the per-type switches and per-sender rules for chat and profile-view pushes.
 * The result goes to showNotification. Chat and profile pushes get stable notification ids derived
 * from the sender, so a new push replaces the older one from the same sender. State is shared
 * through static fields of ChatActivity (open conversation, notified ids) and ProfileActivity
 * (last alert time per viewer).
 */
package couk.basedating.datingpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import couk.basedating.application.Base;
import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.modules.im.ChatActivity;
import couk.basedating.datingpro.modules.users.ProfileActivity;
import couk.basedating.datingpro.modules.users.models.AuthUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.lang3.StringEscapeUtils;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300000). This is the least gap between two
     * profile-view notifications for the same viewer.
     */
    private static final long ALERT_TIME = 5 * 60 * 1000;

    private static final int notifyStartIdsForMain = 0;
    /**
     * Base for chat notification ids: id = 10000000 + contact id. Contact 42 always posts as
     * 10000042 and so replaces its previous notification.
     */
    private static final int notifyStartIdsForMessages = 10000000;
    /**
     * Base for profile-view ids, 100000000 + viewer id. It stays clear of the chat range as long
     * as contact ids stay below 90000000.
     */
    private static final int notifyStartIdsForProfile = 100000000;




    @Override
    public void onNewToken(String token) {
        // Kept for MobileApiClient.setFcmRegToken, which sends it after each init.
        Settings.getInstance().saveFcmRegToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "Message received!");

        // The two shared collections are static and are created here before any early return, so
        // the code below can use them without null checks.
        if(ChatActivity.dialogUserIdsForNotify == null ){
            ChatActivity.dialogUserIdsForNotify = new ArrayList<>();
        }

        if(ProfileActivity.profileIdsForNotify == null ){
            ProfileActivity.profileIdsForNotify = new HashMap<>();
        }

        // Only the exact string "false" disables all pushes; a null or any other value lets the
        // message through.
        String pushNotificationsFlag =  Settings.getInstance().getPushNotification();
        if(pushNotificationsFlag != null && pushNotificationsFlag.equals("false")) return;

        // Only the data payload is handled; a message with an empty data map produces nothing.
        if (remoteMessage.getData().size() > 0) {
           Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());
            try {
                sendPushNotification(remoteMessage.getData());
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    //this method will display the notification
    //built from the data map received from
    //firebase cloud messaging
    private void sendPushNotification(Map<String,String> rawData) {

        // Stays 0 if receiver_id is missing or not a number, so such a push is shown only when the
        // loaded user's id is also 0.
        int receiverId = 0;

        Log.e(TAG, "Notification JSON " + rawData.toString());

        try {
            receiverId= Integer.parseInt(rawData.get("receiver_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Drops every push whose receiver is not the user loaded by AuthUser.
        if(receiverId != AuthUser.getInstance().load().getId()) return;

        try {
            String title  = rawData.get("title");
            // Java escape sequences in the message are decoded, so a literal backslash followed by
            // n becomes a line break.
            String message = StringEscapeUtils.unescapeJava(rawData.get("message"));
            String activity = rawData.get("activity");
            String module = rawData.get("module");
            String activityName = "";

            if(activity != null) activityName = activity;

            // Random id from Base.getRandomInteger, kept only when neither the chat nor the
            // profile branch below replaces it with a sender-based one.
            Integer notifyId = Base.getRandomInteger(notifyStartIdsForMessages);
            int msgCount = 0;

            Class<?> activityClass = null;

            // The class name is built from the payload. Module "im" and activity "ChatActivity"
            // give getPackageName() + ".modules.im.ChatActivity". If Class.forName cannot find it,
            // the outer catch logs the error and no notification is shown. Without both fields,
            // MainActivity is opened.
            if(!activityName.equals("") && module != null && !module.equals("")) {
                String activityFullName = getPackageName()+".modules."+module +"." +activityName;
                activityClass = Class.forName(activityFullName);
                Log.d(TAG,"class name = "+activityFullName);
            } else {
                activityClass = MainActivity.class;
            }

            if(activityClass == null) activityClass = MainActivity.class;

            Intent intent = new Intent(this, activityClass);

            if (activityName.equals("ChatActivity")) {

                // Chat pushes are muted only when the messages setting is exactly "false".
                Boolean pushNotChecked =  Settings.getInstance().getPushMessages() != null && Settings.getInstance().getPushMessages().equals("false");

                if(pushNotChecked) return;

                // A parse failure in this block is only printed. The notification is still posted
                // with whatever id, count and extras were set before the failure; a bad
                // contact_id, for example, leaves the random id and a count of 0.
                try {
                    int contactId  = Integer.parseInt(rawData.get("contact_id"));
                    // one notification id per contact
                    notifyId = notifyStartIdsForMessages + contactId;


                    String contactName  = rawData.get("contact_name");

                    // Each contact's id is recorded once in the list shared with ChatActivity.
                    if(!ChatActivity.dialogUserIdsForNotify.contains(notifyId)) {
                        ChatActivity.dialogUserIdsForNotify.add(notifyId);
                    }

                    msgCount = Integer.parseInt(rawData.get("msg_count"));
                    Integer allMsgCount = Integer.parseInt(rawData.get("all_msg_count"));

                    String contactIdStr = String.valueOf(contactId);
                    // The launcher badge shows the total from all_msg_count, while msg_count
                    // becomes the notification's own number.
                    ShortcutBadger.applyCount(this, allMsgCount);

                    Log.d(TAG,"Contact id = "+contactIdStr);

                    Log.d(TAG,"active = "+String.valueOf(ChatActivity.active));
                    Log.d(TAG,"ChatActivity.contactId = "+String.valueOf(ChatActivity.contactId));
                    Log.d(TAG,"All count = "+String.valueOf(allMsgCount));

                    // No notification when this contact's chat is already the active one; the
                    // badge was still updated above.
                    if (ChatActivity.active && ChatActivity.contactId == contactId) {
                        return;
                    } else {
                        intent.putExtra("contact_id", contactId);
                        intent.putExtra("contact_name", contactName);
                        intent.putExtra("from_notification", true);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(activityName.equals("ProfileActivity")){

                // Profile-view pushes are muted only when that setting is exactly "false".
                Boolean pushNotChecked =  Settings.getInstance().getPushViewProfile() != null && Settings.getInstance().getPushViewProfile().equals("false");

                if(pushNotChecked) return;

                try {
                    int viewerId  = Integer.parseInt(rawData.get("viewer_id"));
                    // one notification id per viewer
                    notifyId = notifyStartIdsForProfile + viewerId;

                    Long timeNow  = System.currentTimeMillis();

                    // Per-viewer throttle: with a last alert at 1,000,000 ms, a push at 1,200,000
                    // gives 900,000 < 1,000,000 and is dropped. A push at 1,400,000 gives
                    // 1,100,000, so it is shown and its time stored.
                    if(ProfileActivity.profileIdsForNotify.containsKey(notifyId)){
                        Long lastTime = ProfileActivity.profileIdsForNotify.get(notifyId);
                        if(timeNow - ALERT_TIME < lastTime ) return;
                    }

                    // The removal plus the put below replace the stored time with now for every
                    // push that passes the check.
                    if(ProfileActivity.profileIdsForNotify.containsKey(notifyId)) ProfileActivity.profileIdsForNotify.remove(notifyId);


                    if(!ProfileActivity.profileIdsForNotify.containsKey(notifyId)) {
                        ProfileActivity.profileIdsForNotify.put(notifyId,timeNow);
                    }

                    // The viewer's id goes in the "id" extra of the intent.
                    intent.putExtra("id", viewerId);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            //showing notification
            showNotification(activityName, title, message, intent, notifyId, msgCount);

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    //the method will show a notification to the device
    public void showNotification(String activityName, String title, String message, Intent intent,Integer notifyId, Integer msgTotalCount) {

        // The notification id doubles as the request code, so each notification gets its own
        // PendingIntent. FLAG_ONE_SHOT lets that PendingIntent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId ,intent,  PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        // setWhen(0) stamps the notification with the epoch rather than the arrival time.
        builder.setTicker(title)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(largeIcon)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_SOUND);

              // A number is set only for a positive count, which only the chat branch supplies;
              // other types pass 0.
              if(msgTotalCount > 0) builder.setNumber(msgTotalCount);

        // The default small icon is replaced by a type-specific one for chat and profile pushes.
        if(activityName.equals("ChatActivity") ){
            builder.setSmallIcon(R.drawable.ic_stat_message);
        } else if(activityName.equals("ProfileActivity")){
            builder.setSmallIcon(R.drawable.ic_stat_user);
        }

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under an id that is already shown replaces that notification; the sender-based
        // ids rely on this.
        notificationManager.notify(notifyId, notification);

    }


    /**
     * Cancels the notification posted under the given id, for example 10000042 for contact 42's
     * chat.
     */
    public void closeNotificationById(Integer notifyId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyId);
    }


}
