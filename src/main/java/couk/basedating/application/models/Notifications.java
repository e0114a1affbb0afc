/*
 * Shows toast messages and status-bar notifications, and suppresses repeats on each named channel.
 * A lazily built singleton holds the system notification manager and two maps. Each map links a
 * channel name (the "broadcast" string) to the last id shown on it: one map for pushes, one for
 * toasts. Each display call compares its id with the stored one, shows nothing unless the new id
 * is larger, and then records it. The static show helpers go through the singleton on the default
 * channel, optionally translating a key through LanguagePages first.
 */
package couk.basedating.application.models;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import couk.basedating.application.Base;

import java.util.HashMap;

public class Notifications {
    private NotificationManager manager;
    /**
     * Per-channel id of the last posted notification; read through getOldId and written only after
     * push has posted.
     */
    private HashMap<String, Integer> lastPushIds = new HashMap<String, Integer>();
    private HashMap<String, Integer> lastToastIds = new HashMap<String, Integer>();
    private final static String DEFAULT_TYPE = "default";
    public enum Position {DEFAULT, CENTER}

    private Notifications() {
        manager = (NotificationManager) Base.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notifications instance;

    public static synchronized Notifications getInstance() {
        if (instance == null) {
            instance = new Notifications();
        }
        return instance;
    }

    public static void show(String message) {
        Notifications.getInstance().toast(message);
    }

    public static void show(String message, Position position) {
        Notifications.getInstance().toast(message, position);
    }

    /**
     * Maps the numeric code to a language key; an unknown code is only logged and nothing is
     * shown.
     */
    public static void show(int code, HashMap<Integer, String> langMessages) {
        if (langMessages.containsKey(code)) {
            Notifications.showLang(langMessages.get(code));
        } else {
            Log.e(Notifications.class.getName(), ("Wrong show code (" + String.valueOf(code) + ")"));
        }
    }

    public static void showLang(String langMessage) {
        String lang = LanguagePages.getInstance().get(langMessage);
        // An empty translation is logged, but the toast is still shown with the empty text.
        if (lang.isEmpty()) {
            Log.e(Notifications.class.getName(), ("Wrong lang (" + langMessage + ")"));
        }
        Notifications.getInstance().toast(lang);
    }

    public int push(String text, String broadcast, int last) {
        int lastId = this.getOldId(this.lastPushIds, broadcast);
        // A repeated or older id on this channel returns the stored id without posting. For
        // example, with 3 stored, last 3 returns 3 and posts nothing; last 4 posts and stores 4.
        if (lastId >= last) {
            return lastId;
        }
        NotificationCompat.Builder notify;
        Intent intent = new Intent();
        Context context = Base.getInstance().getApplicationContext();
        notify = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setTicker(text)
                .setContentText(text)
                .setContentTitle(Base.getInstance().getApplicationName())
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis());

        // The caller's id is also the manager's notification id, so two channels that use the same
        // number share one system notification slot.
        manager.notify(last, notify.build());

        this.lastPushIds.put(broadcast, last);

        return last;
    }

    public int toast(String text) {
        return this.toast(text, Notifications.DEFAULT_TYPE);
    }

    public int toast(String text, Position position) {
        return this.toast(text, Notifications.DEFAULT_TYPE, position);
    }

    public int toast(String text, String broadcast) {
        // getLastId yields the stored id plus one, or 1 for a new channel, which is always above
        // getOldId's stored id or 0, so these overloads always show the toast.
        return this.toast(text, broadcast, this.getLastId(this.lastToastIds, broadcast), Position.DEFAULT);
    }

    public int toast(String text, String broadcast, Position position) {
        return this.toast(text, broadcast, this.getLastId(this.lastToastIds, broadcast), position);
    }

    public int toast(String text, String broadcast, int last) {
        return this.toast(text, broadcast, last, Position.DEFAULT);
    }

    public int toast(String text, String broadcast, int last, Position position) {
        int lastId = this.getOldId(this.lastToastIds, broadcast);
        if (lastId >= last) {
            return lastId;
        }
        Context context = Base.getInstance().getApplicationContext();
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        // Only CENTER changes gravity; DEFAULT keeps the system's usual toast placement.
        if (position.equals(Position.CENTER)) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();

        this.lastToastIds.put(broadcast, last);

        return last;
    }

    private int getLastId(HashMap<String, Integer> lastIds, String broadcast) {
        int lastId = 1;
        if (lastIds.containsKey(broadcast)) {
            lastId = lastIds.get(broadcast) + 1;
        }
        return lastId;
    }

    /**
     * Returns 0 for an unseen channel, so any positive id passes the check in push and toast.
     */
    private int getOldId(HashMap<String, Integer> lastIds, String broadcast) {
        int lastId = 0;
        if (lastIds.containsKey(broadcast)) {
            lastId = lastIds.get(broadcast);
        }
        return lastId;
    }
}
