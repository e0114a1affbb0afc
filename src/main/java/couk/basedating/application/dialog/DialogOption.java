package couk.basedating.application.dialog;

import android.content.DialogInterface;

/**
 * One entry of a Dialog. Callers subclass it and override onClick.
 */
public class DialogOption implements DialogInterface.OnClickListener {

    private String mText = "";

    public DialogOption setText(String text) {
        mText = text;
        return this;
    }

    public String getText() {
        return mText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
