package couk.basedating.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import couk.basedating.AppTest;
import couk.basedating.datingpro.StartActivity;
import couk.basedating.datingpro.modules.users.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;
import stubserver.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the account tests: the start screen, typing, tapping, the pickers and dialogs of the
 * account screens and the texts a screen shows.
 */
public abstract class AccountsAppTest extends AppTest {

    /** The launcher screen, as a guest sees it. */
    static StartActivity start() {
        return launch(StartActivity.class);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits until the screen has started the next one, and returns its class name. */
    static String waitForNext(final Activity activity) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return startedFrom(activity) != null;
            }
        });
        return startedFrom(activity);
    }

    /** Checks the radio button with that label. */
    static void checkLabel(Activity activity, int groupId, String label) {
        RadioGroup group = (RadioGroup) activity.findViewById(groupId);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (label.equals(((TextView) group.getChildAt(i)).getText().toString())) {
                group.getChildAt(i).performClick();
            }
        }
    }

    /** Picks the date (month from 0) in the birthday picker and taps OK. */
    static void pickBirthday(Activity activity, int year, int month, int day) {
        tap(activity, R.id.ibBirthDay);
        frame();
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();
    }

    /** Chooses the country and region and taps the city in the city list. */
    static void pickLocation(final Activity activity, String country, String region, String city) {
        choose(activity, R.id.spCountry, country);
        choose(activity, R.id.spRegion, region);
        final TextView tvCity = (TextView) activity.findViewById(R.id.tvCity);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tvCity.isEnabled() && "Please select".equals(tvCity.getText().toString());
            }
        });
        tvCity.performClick();
        frame();
        DialogFragment cities = (DialogFragment) activity.getFragmentManager().findFragmentByTag("select_city");
        final ListView list = (ListView) cities.getDialog().findViewById(R.id.cities);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE && list.getAdapter() != null;
            }
        });
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (city.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        frame();
    }

    /** Waits until the spinner is shown with the option, then selects it. */
    static void choose(Activity activity, int id, String option) {
        choose(activity.getWindow().getDecorView(), id, option);
    }

    static void choose(View parent, int id, final String option) {
        final Spinner spinner = (Spinner) parent.findViewById(id);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return spinner.getVisibility() == View.VISIBLE && spinner.isEnabled() && position(spinner, option) >= 0;
            }
        });
        spinner.setSelection(position(spinner, option));
        frame();
    }

    static int position(Spinner spinner, String option) {
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            if (option.equals(spinner.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The row at that position, scrolled into view as a user would. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        frame();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static Callable<Boolean> rowsShown(final RecyclerView list) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                frame();
                return list.getAdapter().getItemCount() > 1 && list.getChildCount() > 1;
            }
        };
    }

    /** Ticks the multiselect dialog's options with those labels and taps OK. */
    static void checkOptions(Activity activity, String... labels) {
        frame();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("multiselect");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ListView list = dialog.getListView();
        for (String label : labels) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (label.equals(list.getAdapter().getItem(i))) {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();
    }

    /** Lets the main looper run a frame (layout included). */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the view and returns the screen, for follow(). */
    static Activity tapped(Activity activity, int id) {
        tap(activity, id);
        return activity;
    }

    static Store store() {
        return StubServer.get().store();
    }
}
