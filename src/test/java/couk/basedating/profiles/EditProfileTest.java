/*
 * Drives the My profile edit screens end to end against the stub server: it opens My profile, taps
 * one of its Edit links, changes fields on the edit screen, saves, and then checks both the member
 * the server stores and the profile screen that comes back. The first test shows that a too-short
 * nickname is refused with a message and leaves the stored nickname unchanged, and that a valid
 * save stores the nickname, surname and maximum age. The second edits one field of a section's
 * list and checks that the section's other field keeps its value.
 */
package couk.basedating.profiles;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.users.EditActivity;
import couk.basedating.datingpro.modules.users.MyProfileActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class EditProfileTest extends ProfilesTest {

    @Test
    public void generalFormRefusesAShortNicknameThenSaves() {
        MyProfileActivity my = openMyProfile("alex@example.com");
        tapText(my, "Edit", 0);
        // follow returns the screen the tap started; the cast only holds if Edit opened the edit
        // activity.
        EditActivity edit = (EditActivity) follow(my);
        EditText nickname = (EditText) edit.findViewById(R.id.username);
        assertEquals("alex", nickname.getText().toString());

        // "alx" has three characters, under the five the refusal message asks for.
        nickname.setText("alx");
        edit.findViewById(R.id.bt_save).performClick();
        waitForText(edit, "The nickname must be at least 5 characters long");
        // Waiting for pending work before reading the store means a save that went through anyway
        // would show up here.
        settle();
        assertEquals("alex", member(1).nickname);

        nickname.setText("alexander");
        ((EditText) edit.findViewById(R.id.sname)).setText("Moran");
        ((EditText) edit.findViewById(R.id.etAgeTo)).setText("45");
        edit.findViewById(R.id.bt_save).performClick();
        // The save answers asynchronously, so the test waits for the stored nickname before
        // reading the fields saved with it.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return member(1).nickname.equals("alexander");
            }
        });
        assertEquals("Moran", member(1).sname);
        // The text "45" typed into etAgeTo is stored as the integer ageMax 45.
        assertEquals(45, member(1).ageMax);

        // The profile screen starts only after the server has answered the save, hence followLater
        // rather than follow.
        MyProfileActivity back = (MyProfileActivity) followLater(edit);
        waitForText(back, "alexander");
    }

    @Test
    public void oneSectionsFieldsAreSaved() {
        MyProfileActivity my = openMyProfile("alex@example.com");
        // The first Edit is the general form's, the second the first section's.
        tapText(my, "Edit", 1);
        EditActivity edit = (EditActivity) follow(my);
        final RecyclerView fields = (RecyclerView) edit.findViewById(R.id.sections);
        waitForText(edit, "Job");
        // Only rows the RecyclerView has laid out are its children, so the Job row must be on
        // screen; rows without a name view are skipped by the null check.
        for (int i = 0; i < fields.getChildCount(); i++) {
            View row = fields.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.name);
            if (name != null && name.getText().toString().equals("Job")) {
                ((EditText) row.findViewById(R.id.text)).setText("Engineer");
            }
        }
        tapText(edit, "Save", 0);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Engineer".equals(field(1, "fe_job"));
            }
        });
        // The untouched About field keeps its stored text after the section is saved.
        assertEquals("Coffee, long walks and old films.", field(1, "fe_about"));
        MyProfileActivity back = (MyProfileActivity) followLater(edit);
        waitForText(back, "Engineer");
    }
}
