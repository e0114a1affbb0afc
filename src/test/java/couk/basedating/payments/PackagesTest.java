/*
 * Buys a package from the balance through the services screen and its payment form. It also checks
 * what happens when the package fails to load. The second test routes packages/get on the stub
 * server to an error reply before launching, so the form never receives the package's details.
 */
package couk.basedating.payments;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import couk.basedating.datingpro.modules.packages.R;
import couk.basedating.datingpro.modules.users_payments.ServicesActivity;
import stubserver.Reply;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Buying a package from the balance, from the services page. */
public class PackagesTest extends PaymentsTest {

    /** Alex (25) buys the premium pack (12) and is sent on to the main screen. */
    @Test
    public void buysAPackageFromTheBalance() {
        signIn("alex@example.com", "pass1234");
        ServicesActivity services = launch(ServicesActivity.class);
        RecyclerView list = (RecyclerView) services.findViewById(R.id.services);
        row(list, R.id.name, "Premium pack").findViewById(R.id.package_box).performClick();

        final Activity payment = follow(services);
        RecyclerView form = (RecyclerView) payment.findViewById(R.id.payment_form);
        row(form, R.id.name, "Featured profile");
        // The price appearing shows that the package has loaded, so the write-off below acts on
        // it.
        waitForText(payment, "$12");
        row(form, R.id.write_off, "Write off").findViewById(R.id.write_off).performClick();

        waitForText(payment, "You have bought \"Premium pack\"");
        // 25 minus the package price of 12 leaves 13.
        assertEquals(13, balance("alex@example.com"), 0.001);
        assertTrue(startedFrom(payment).endsWith("MainActivity"));
    }

    /** A package that doesn't load leaves its rows waiting, and Write off then does nothing. */
    @Test
    public void aPackageThatDoesNotLoadShowsTheError() {
        signIn("alex@example.com", "pass1234");
        StubServer.get().route("packages/get", r -> Reply.errors("There is no such package."));
        ServicesActivity services = launch(ServicesActivity.class);
        RecyclerView list = (RecyclerView) services.findViewById(R.id.services);
        row(list, R.id.name, "Premium pack").findViewById(R.id.package_box).performClick();

        Activity payment = follow(services);
        waitForText(payment, "There is no such package.");
        RecyclerView form = (RecyclerView) payment.findViewById(R.id.payment_form);
        // A package that did not load leaves its rows with the placeholder name.
        row(form, R.id.name, "...");
        row(form, R.id.write_off, "Write off").findViewById(R.id.write_off).performClick();
        // settle lets any request started by the click finish, so an unchanged balance of 25 means
        // nothing was written off.
        settle();
        assertEquals(25, balance("alex@example.com"), 0.001);
    }
}
