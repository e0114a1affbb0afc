/*
 * Walks the two-step registration screen against the stub server. Step one takes nickname, email,
 * password, the two gender radio groups, the birthday picker and the location pickers. Next
 * reveals step two, whose fields come from the server as rows of a RecyclerView ending in the Sign
 * up button. Tests read the created record from the store to check how each input is sent. They
 * also cover the confirmation path, a taken email, step one's local checks, back navigation, a
 * locale with other digits and the country, region and city pickers.
 */
package couk.basedating.accounts;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;

import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.StartActivity;
import couk.basedating.datingpro.modules.countries.SelectCountryFragment;
import couk.basedating.datingpro.modules.users.ConfirmActivity;
import couk.basedating.datingpro.modules.users.R;
import couk.basedating.datingpro.modules.users.RegisterActivity;

import java.util.Locale;

import stubserver.AccountsApi;
import stubserver.Reply;
import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SignUpTest extends AccountsAppTest {

    @Test
    public void signsUpInTwoStepsAndOpensMyProfile() {
        RegisterActivity register = (RegisterActivity) follow(tapped(start(), couk.basedating.datingpro.R.id.sign_up));
        fillStepOne(register, "newbie@example.com");
        pickLocation(register, "United Kingdom", "England", "Bristol");
        tap(register, R.id.next_button);
        // Step two being visible shows that Next accepted step one.
        assertEquals(View.VISIBLE, register.findViewById(R.id.step2).getVisibility());

        RecyclerView fields = (RecyclerView) register.findViewById(R.id.fields);
        waitUntil(rowsShown(fields));
        // Row 0 is a select field, and the label chosen here is sent as the option's id, "2"
        // below, not as its text.
        choose(row(fields, 0), R.id.select, "160-175 cm");
        row(fields, 1).findViewById(R.id.multiselect).performClick();
        checkOptions(register, "Music", "Travel");
        // The multiselect shows the ticked labels joined by a comma and a space, while the store
        // gets their ids joined by a bare comma, "1,3".
        assertEquals("Music, Travel", ((TextView) row(fields, 1).findViewById(R.id.multiselect)).getText().toString());
        ((Switch) row(fields, 2).findViewById(R.id.checkbox)).setChecked(true);
        ((TextView) row(fields, 3).findViewById(R.id.text)).setText("Baker");
        ((TextView) row(fields, 4).findViewById(R.id.textarea)).setText("I like long walks");
        // The last row, position 5 after the five field rows, holds the Sign up button.
        row(fields, 5).findViewById(R.id.sign_up_button).performClick();

        assertEquals("couk.basedating.datingpro.modules.users.MyProfileActivity", waitForNext(register));
        assertTrue(Settings.isUserLogin());
        Store.User user = store().userByEmail("newbie@example.com");
        assertEquals("newbie", user.nickname);
        assertEquals("secret1", user.password);
        // The radio labels Man and Woman arrive as "male" and "female".
        assertEquals("male", user.userType);
        assertEquals("female", user.lookingUserType);
        // pickBirthday counts months from 0, so 1990, 2, 5 becomes 5 March, which is sent as
        // 1990-03-05.
        assertEquals("1990-03-05", user.birthDate);
        assertEquals("GB", user.idCountry);
        // England came out as region 1 and Bristol as city 3 in the location data.
        assertEquals(1, user.idRegion);
        assertEquals(3, user.idCity);
        assertEquals("2", user.extra.get("fe_height"));
        assertEquals("1,3", user.extra.get("fe_interests"));
        assertEquals("true", user.extra.get("fe_smoker"));
        assertEquals("Baker", user.extra.get("fe_job"));
        assertEquals("I like long walks", user.extra.get("fe_about"));
        // With confirmation not switched on in this test, the new account is confirmed at once.
        assertTrue(user.confirmed);
    }

    @Test
    public void withConfirmationOnTheServerItOpensConfirm() {
        // A static switch on the stub accounts API makes sign-up require a confirmation code.
        AccountsApi.confirmation = true;
        RegisterActivity register = launch(RegisterActivity.class);
        fillStepOne(register, "newbie@example.com");
        tap(register, R.id.next_button);
        signUp(register);
        assertEquals(ConfirmActivity.class.getName(), waitForNext(register));
        assertFalse(store().userByEmail("newbie@example.com").confirmed);
        // The user is not logged in until the code is entered.
        assertFalse(Settings.isUserLogin());
    }

    @Test
    public void aTakenEmailShowsTheServersErrorOnStepTwo() {
        // The member count is taken first, so the end can show that no record was added for the
        // taken address.
        int members = store().users().size();
        RegisterActivity register = launch(RegisterActivity.class);
        fillStepOne(register, "bella@example.com");
        tap(register, R.id.next_button);
        signUp(register);
        waitForText(register, "This email is already in use");
        assertEquals(View.VISIBLE, register.findViewById(R.id.step2).getVisibility());
        assertEquals(members, store().users().size());
    }

    @Test
    public void stepOneNeedsNicknameEmailAndBirthday() {
        RegisterActivity register = launch(RegisterActivity.class);
        // Only a three-character password is typed, so nickname, email and birthday are all empty.
        type(register, R.id.password, "abc");
        tap(register, R.id.next_button);
        assertEquals(View.VISIBLE, register.findViewById(R.id.step1).getVisibility());
        assertEquals(View.GONE, register.findViewById(R.id.step2).getVisibility());
        String required = register.getString(R.string.error_field_required);
        assertEquals(required, ((EditText) register.findViewById(R.id.username)).getError().toString());
        assertEquals(required, ((EditText) register.findViewById(R.id.email)).getError().toString());
        assertEquals(required, ((EditText) register.findViewById(R.id.birth_day)).getError().toString());
        // The short password gets the invalid-password error rather than the required-field one.
        assertEquals(register.getString(R.string.error_invalid_password), ((EditText) register.findViewById(R.id.password)).getError().toString());
    }

    /** Back from a step one that Next refused leaves the screen, as from a fresh one. */
    @Test
    public void backFromARefusedStepOneLeavesTheScreen() {
        RegisterActivity register = (RegisterActivity) follow(tapped(start(), couk.basedating.datingpro.R.id.sign_up));
        tap(register, R.id.next_button);
        register.onBackPressed();
        assertEquals(StartActivity.class.getName(), startedFrom(register));
    }

    /** On a phone whose language writes other digits, the birthday still goes out as the server reads it. */
    @Test
    public void aBirthdayPickedUnderArabicDigitsIsSentInTheServersFormat() {
        RegisterActivity register = launch(RegisterActivity.class);
        Locale phone = Locale.getDefault();
        // The Arabic locale is set only while step one is filled, which is where the birthday is
        // picked. The finally block restores the previous default even if filling fails, so the
        // code that follows runs under it.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            fillStepOne(register, "newbie@example.com");
        } finally {
            Locale.setDefault(phone);
        }
        tap(register, R.id.next_button);
        signUp(register);
        waitForNext(register);
        // The stored date uses the same digits and order as under the default locale.
        assertEquals("1990-03-05", store().userByEmail("newbie@example.com").birthDate);
    }

    @Test
    public void anotherCountryClearsTheRegionAndCity() {
        RegisterActivity register = launch(RegisterActivity.class);
        pickLocation(register, "United Kingdom", "Scotland", "Glasgow");
        SelectCountryFragment location = (SelectCountryFragment) register.getSupportFragmentManager().findFragmentByTag("select_country_box");
        // Glasgow is city 5, read from the fragment that holds the location pickers.
        assertEquals(5, location.getCityId());

        choose(register, R.id.spCountry, "Germany");
        choose(register, R.id.spRegion, "Bavaria");
        assertEquals("DE", location.getCountryCode());
        // A new country resets the city to 0 until one is picked, while the region now holds
        // Bavaria's id, 4.
        assertEquals(0, location.getCityId());
        assertEquals(4, location.getRegionId());
    }

    /** When a region's cities fail to load, the country and region can be chosen again. */
    @Test
    public void aRegionWhoseCitiesFailCanBeChangedAgain() {
        // Every get_cities call fails in this test, so choosing a region never loads its cities.
        StubServer.get().route("countries/get_cities", r -> Reply.errors("Service unavailable"));
        RegisterActivity register = launch(RegisterActivity.class);
        choose(register, R.id.spCountry, "United Kingdom");
        choose(register, R.id.spRegion, "Scotland");
        choose(register, R.id.spRegion, "England");
        SelectCountryFragment location = (SelectCountryFragment) register.getSupportFragmentManager().findFragmentByTag("select_country_box");
        // Region id 1 is England, as in the first test, so the second choice took effect after the
        // failure.
        assertEquals(1, location.getRegionId());
    }

    /** Taps Sign up at the end of step 2, once its fields have come. */
    static void signUp(RegisterActivity register) {
        RecyclerView fields = (RecyclerView) register.findViewById(R.id.fields);
        waitUntil(rowsShown(fields));
        // The button row is found from the adapter's count, so this works for any number of fields
        // the server sends.
        row(fields, fields.getAdapter().getItemCount() - 1).findViewById(R.id.sign_up_button).performClick();
    }

    /** Nickname, email, password, "I am" a man looking for a woman, born 5 March 1990. */
    static void fillStepOne(RegisterActivity register, String email) {
        type(register, R.id.username, "newbie");
        type(register, R.id.email, email);
        type(register, R.id.password, "secret1");
        // checkLabel clicks only the radio whose text equals the label exactly.
        checkLabel(register, R.id.user_type, "Man");
        checkLabel(register, R.id.looking_user_type, "Woman");
        pickBirthday(register, 1990, 2, 5);
    }
}
