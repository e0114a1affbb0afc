/*
 * Dialog fragment that shows an indeterminate spinner with a message taken from a string resource
 * id.
 */
package couk.basedating.application.dialog;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A progress spinner with a message, shown while a payment is being processed.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String MESSAGE = "message";

    public static ProgressDialogFragment newInstance(int msgResId) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        // The resource id goes in the arguments, so a recreated fragment still finds its message.
        args.putInt(MESSAGE, msgResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(getArguments().getInt(MESSAGE)));
        dialog.setIndeterminate(true);
        // Back and outside taps cannot close it, so whoever shows it must dismiss it.
        setCancelable(false);
        return dialog;
    }
}
