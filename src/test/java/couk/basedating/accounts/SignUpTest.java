package couk.basedating.accounts;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;

import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.modules.users.R;
import couk.basedating.datingpro.modules.users.RegisterActivity;

import java.util.concurrent.Callable;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SignUpTest extends AccountsAppTest {

    @Test
    public void signsUpInTwoStepsAndOpensMyProfile() {
        final RegisterActivity register = (RegisterActivity) follow(LoginTest.tapped(start(), couk.basedating.datingpro.R.id.sign_up));
        type(register, R.id.username, "newbie");
        type(register, R.id.email, "newbie@example.com");
        type(register, R.id.password, "secret1");
        RadioGroup lookingFor = (RadioGroup) register.findViewById(R.id.looking_user_type);
        lookingFor.getChildAt(0).performClick();
        pickBirthday(register, 1990, 2, 5);
        pickLocation(register, "United Kingdom", "England", "Bristol");

        tap(register, R.id.next_button);
        assertEquals(View.VISIBLE, register.findViewById(R.id.step2).getVisibility());
        RecyclerView fields = (RecyclerView) register.findViewById(R.id.fields);
        waitUntil(rowsShown(fields));
        choose(row(fields, 0), R.id.select, "160-175 cm");
        row(fields, 1).findViewById(R.id.multiselect).performClick();
        checkOptions(register, "Music", "Travel");
        ((Switch) row(fields, 2).findViewById(R.id.checkbox)).setChecked(true);
        ((TextView) row(fields, 3).findViewById(R.id.text)).setText("Baker");
        ((TextView) row(fields, 4).findViewById(R.id.textarea)).setText("I like long walks");
        row(fields, 5).findViewById(R.id.sign_up_button).performClick();

        assertEquals("couk.basedating.datingpro.modules.users.MyProfileActivity", waitForNext(register));
        assertTrue(Settings.isUserLogin());
        Store.User user = store().userByEmail("newbie@example.com");
        System.out.println("USER " + user.nickname + " " + user.birthDate + " " + user.userType + " " + user.lookingUserType + " " + user.idCountry + " " + user.idRegion + " " + user.idCity + " " + user.extra + " " + user.password);
    }

    static void pickBirthday(Activity activity, int year, int month, int day) {
        tap(activity, R.id.ibBirthDay);
        shadowIdle();
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowIdle();
    }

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
        shadowIdle();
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
        shadowIdle();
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
        shadowIdle();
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
        android.app.AlertDialog dialog = (android.app.AlertDialog) fragment.getDialog();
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
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    static void shadowIdle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
