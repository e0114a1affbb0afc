/*
 * Keeps a process-wide, insertion-ordered map from activity name to the Bundle that activity was
 * opened with, and uses it as an in-app back stack. add appends a new name, or truncates back to a
 * name that is opened again. The back methods drop the last entry and ask Base to start the one
 * before it. At the root they do nothing, except the Activity overload, which offers to exit.
 */
package couk.basedating.application.models;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import couk.basedating.application.Base;
import couk.basedating.application.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class History {

    private static History sInstance;
    /**
     * Key order is the navigation order, and a name appears at most once, so opening a screen
     * again cannot stack duplicates.
     */
    public LinkedHashMap<String, Bundle> history = new LinkedHashMap<>();

    public static synchronized History getInstance() {
        if (sInstance == null) {
            sInstance = new History();
        }
        return sInstance;
    }

    /**
     * With [Main, Search, Profile], this removes Profile and starts Search with the Bundle saved
     * for it; with one entry or none it does nothing.
     */
    public void back() {
        int s = history.size();

        if (s <= 1) return;

        String[] names = history.keySet().toArray(new String[]{});
        history.remove(names[s - 1]);
        Base.getInstance().startActivity(names[s - 2], history.get(names[s - 2]));
    }

    /**
     * Works like back(), but starts the previous screen with args; the Bundle stored for that
     * screen is left unchanged.
     */
    public void back(Bundle args) {
        int s = history.size();

        if (s <= 1) return;

        String[] names = history.keySet().toArray(new String[]{});
        history.remove(names[s - 1]);

        Base.getInstance().startActivity(names[s - 2], args);
    }

    /**
     * At the root, this shows the exit confirmation instead of navigating.
     */
    public void back(final Activity activity) {
        int s = history.size();

        if (s <= 1) {
            onExitDialog(activity);
            return;
        }

        String[] names = history.keySet().toArray(new String[]{});
        history.remove(names[s - 1]);
        Base.getInstance().startActivity(names[s - 2], history.get(names[s - 2]));
    }

    /**
     * Never removes the only remaining entry.
     */
    public void removeLastActivityFromHistory() {
        int s = history.size();

        if (s <= 1) return;

        String[] names = history.keySet().toArray(new String[]{});
        history.remove(names[s - 1]);
    }

    /**
     * Returns "" when there is no earlier screen.
     */
    public String getPreviousActivityName() {
        int s = history.size();

        if (s <= 1) return "";

        return new ArrayList<>(history.keySet()).get(s - 2);
    }

    /**
     * With [A, B, C], add(B, x) keeps [A] and then appends B with x, giving [A, B]; a name not yet
     * present is simply appended.
     */
    public void add(String activityName, Bundle bundle) {

        if (history.containsKey(activityName)) {

            // Drop the existing entry and everything opened after it
            LinkedHashMap<String, Bundle> kept = new LinkedHashMap();

            for (Map.Entry<String, Bundle> entry : history.entrySet()) {
                if (entry.getKey().equals(activityName)) {
                    break;
                }
                kept.put(entry.getKey(), entry.getValue());
            }

            history = kept;
        }
        history.put(activityName, bundle);
    }

    public void clear() {
        this.history.clear();
    }

    /**
     * Texts come from LanguagePages, with the bundled strings as fallback. Confirming finishes the
     * task, through finishAndRemoveTask on Lollipop and later and through finishAffinity before
     * that.
     */
    private void onExitDialog(final Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        dialogBuilder.setMessage(LanguagePages.getInstance().get(
                "text_confirm_exit",
                activity.getString(R.string.text_confirm_exit)
        ));

        String btnOk = LanguagePages.getInstance().get(
                "btn_ok",
                activity.getString(R.string.ok)
        );

        String btnCancel = LanguagePages.getInstance().get(
                "action_cancel",
                activity.getString(R.string.action_cancel)
        );

        dialogBuilder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.finishAndRemoveTask();
                } else {
                    activity.finishAffinity();
                }
            }
        });

        dialogBuilder.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        dialogBuilder.setCancelable(true);

        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });

        dialogBuilder.show();
    }
}
