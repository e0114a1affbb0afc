/*
 * Buys services from the balance through the payment form opened from the services screen. It
 * covers a normal purchase, a balance the app sees as too short, a balance the server finds short,
 * and a service listed with an empty parameter array. openService taps a service's row and follows
 * to the screen it opened. submitRow finds the form row labelled Activate immediately, which also
 * holds the Write off button. Balances are read from the stub server's store, so each check sees
 * the server's side.
 */
package couk.basedating.payments;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;

import couk.basedating.datingpro.modules.services.R;
import couk.basedating.datingpro.modules.users_payments.ServicesActivity;
import stubserver.PaymentsApi;
import stubserver.Reply;
import stubserver.StubServer;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Buying a service from the balance, from the services page. */
public class ServicesTest extends PaymentsTest {

    /** Bella (10) buys "Highlight in search" (5) to activate later. */
    @Test
    public void buysAServiceFromTheBalance() {
        signIn("bella@example.com", "pass1234");
        final Activity payment = openService("Highlight in search");
        View submit = submitRow(payment);
        ((Switch) submit.findViewById(R.id.activate_immediately)).setChecked(false);
        // With the switch off, the service is bought but not activated; the write-off then asks
        // for confirmation.
        submit.findViewById(R.id.write_off).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        waitUntil(() -> ServicesActivity.class.getName().equals(startedFrom(payment)));
        // 10 minus the price of 5 leaves 5.
        assertEquals(5, balance("bella@example.com"), 0.001);
        assertFalse(PaymentsApi.hasActiveService(2, "highlight_in_search"));
        waitForText(follow(payment), "You have bought \"Highlight in search\"");
    }

    /** Jack (2) cannot pay for "Featured profile" (8): the button leads to the top-up screen. */
    @Test
    public void aShortBalanceLeadsToTopUp() {
        signIn("jack@example.com", "pass1234");
        Activity payment = openService("Featured profile");
        // With a balance below the price no dialog comes up, and the click goes straight to the
        // top-up screen.
        submitRow(payment).findViewById(R.id.write_off).performClick();

        assertEquals("couk.basedating.datingpro.modules.payments.GooglePaymentActivity", startedFrom(payment));
        assertEquals(2, balance("jack@example.com"), 0.001);
    }

    /** The app thinks 10 is enough, but the server holds 3 by now: it refuses and keeps the 3. */
    @Test
    public void theServerRefusesWhenTheBalanceIsShort() {
        signIn("bella@example.com", "pass1234");
        Activity payment = openService("Featured profile");
        // The balance is lowered after the form has loaded, so the app still offers payment with
        // the old balance while the server checks the new one.
        StubServer.get().store().userByEmail("bella@example.com").account = 3;
        submitRow(payment).findViewById(R.id.write_off).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        waitForText(payment, "There is not enough money on your account.");
        assertEquals(3, balance("bella@example.com"), 0.001);
        assertFalse(PaymentsApi.hasActiveService(2, "users_featured"));
        // A refused purchase starts no other screen.
        assertNull(startedFrom(payment));
    }

    /** A service whose parameter has no value yet comes with "data_admin": [] and is listed all the same. */
    @Test
    public void aServiceWithoutParameterValuesIsListed() {
        // The route is set before the screen launches, so the list request receives this reply
        // with an empty data_admin array.
        StubServer.get().route("services/buy_list", r -> Reply.data(new Gson().fromJson("[{'id': '9', 'gid': 'boost',"
                + " 'name': 'Boost', 'price': '4', 'status': '1', 'template': {'id': '4', 'gid': 'boost', 'name': 'Boost',"
                + " 'alert_activate': '0', 'data_admin_array': {'period': {'gid': 'period', 'name': 'Period, days',"
                + " 'type': 'int'}}}, 'data_admin': []}]", List.class)));
        signIn("bella@example.com", "pass1234");
        ServicesActivity services = launch(ServicesActivity.class);
        View boost = row((RecyclerView) services.findViewById(R.id.services), R.id.name, "Boost");

        // A parameter without a value is shown as its name followed by a dash.
        assertEquals("Period, days: -", ((TextView) boost.findViewById(R.id.options)).getText().toString());
    }

    /** Opens a service's payment screen from the services page, as a member does. */
    static Activity openService(String name) {
        ServicesActivity services = launch(ServicesActivity.class);
        RecyclerView list = (RecyclerView) services.findViewById(R.id.services);
        // Tapping the row's box opens the service's payment screen, which follow then returns.
        row(list, R.id.name, name).findViewById(R.id.service_box).performClick();
        return follow(services);
    }

    private static View submitRow(Activity payment) {
        RecyclerView form = (RecyclerView) payment.findViewById(R.id.payment_form);
        return row(form, R.id.text_activate_immediately, "Activate immediately");
    }
}
