/*
 * Dialog fragment that shows a list of check boxes, starts with the given indexes checked, and on
 * OK passes the checked positions to a listener. Options and selections travel in the fragment
 * arguments, while the listener lives only in a field.
 */
package couk.basedating.application.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Dialog with one check box per option. OK passes the 0-based indexes of the checked options to
 * the listener.
 */
public class MultiselectFragment extends DialogFragment {

    /**
     * Not kept in the arguments, so after the system recreates the fragment it is null and OK
     * reports nothing.
     */
    private OnSetListener onSetListener;

    public static MultiselectFragment newInstance(String[] options, String[] selected, OnSetListener listener) {
        MultiselectFragment f = new MultiselectFragment();
        f.onSetListener = listener;
        Bundle args = new Bundle();
        args.putStringArray("options", options);
        args.putStringArray("selected", selected);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] options = getArguments().getStringArray("options");
        // selected holds indexes as decimal strings, for example {"0","2"}; a non-number throws
        // NumberFormatException, an index past the end of options throws
        // ArrayIndexOutOfBoundsException, and a null array throws NullPointerException in the
        // loop.
        String[] selected = getArguments().getStringArray("selected");
        final boolean[] checked = new boolean[options.length];
        for (String index : selected) {
            checked[Integer.parseInt(index)] = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMultiChoiceItems(options, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // The same array is read by the OK handler, so every tap changes what OK reports.
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<Integer> result = new ArrayList<>();
                // Positions are gathered in ascending order: checked {true, false, true} gives the
                // listener [0, 2], and nothing checked gives an empty array.
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) {
                        result.add(i);
                    }
                }
                if (onSetListener != null) {
                    onSetListener.onSet(result.toArray(new Integer[result.size()]));
                }
            }
        });
        // Cancel only closes the dialog; the listener is not called.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    public interface OnSetListener {
        void onSet(Integer[] selected);
    }
}
