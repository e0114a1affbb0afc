package couk.basedating.application.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Date picker dialog whose dates are bounded by an age range: the latest date is minAge years ago
 * and the earliest maxAge years ago.
 */
public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener onDateSetListener;

    public static DatePickerFragment newInstance(int minAge, int maxAge, DatePickerDialog.OnDateSetListener listener) {
        DatePickerFragment f = new DatePickerFragment();
        f.onDateSetListener = listener;
        Bundle args = new Bundle();
        args.putInt("min_age", minAge);
        args.putInt("max_age", maxAge);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A picker rebuilt after a rotation has no listener to deliver a date to, so it closes.
        if (onDateSetListener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int minAge = getArguments().getInt("min_age", 0);
        int maxAge = getArguments().getInt("max_age", 0);

        Calendar latest = Calendar.getInstance();
        latest.add(Calendar.YEAR, -minAge);
        Calendar earliest = Calendar.getInstance();
        earliest.add(Calendar.YEAR, -maxAge);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), onDateSetListener,
                latest.get(Calendar.YEAR), latest.get(Calendar.MONTH), latest.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(latest.getTimeInMillis());
        dialog.getDatePicker().setMinDate(earliest.getTimeInMillis());
        return dialog;
    }
}
