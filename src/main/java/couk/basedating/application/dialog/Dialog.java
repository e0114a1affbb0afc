/*
 * Builds an alert dialog whose list items are the texts of the added options, in the order they
 * were added; a tap calls onClick on the option at the tapped position. The setters return this,
 * so calls chain before show.
 */
package couk.basedating.application.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

/**
 * A titled list of options; tapping one runs its onClick.
 */
public class Dialog {

    private Context mContext;
    private String mTitle;
    private ArrayList<DialogOption> mOptions = new ArrayList<>();

    public Dialog(Context context) {
        mContext = context;
    }

    public Dialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public Dialog addOption(DialogOption option) {
        mOptions.add(option);
        return this;
    }

    public AlertDialog show() {
        // Texts are copied when show runs, while the click handler indexes the live list, so the
        // option order must not change after show.
        String[] texts = new String[mOptions.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = mOptions.get(i).getText();
        }

        return new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setItems(texts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOptions.get(which).onClick(dialog, which);
                    }
                })
                .show();
    }
}
