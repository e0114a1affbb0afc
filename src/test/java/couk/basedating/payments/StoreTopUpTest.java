/*
 * Tops up the balance through the store screen reached from the services page, with the store's
 * outcome set through a static field on IabHelper. An unpaid purchase credits nothing. A paid
 * token is credited only after the same order is registered on the stub server, and buying again
 * with that token is refused as already credited. The @After method clears the field so that no
 * test inherits a paid token.
 */
package couk.basedating.payments;

import android.app.Activity;
import android.widget.ListView;

import com.example.android.trivialdrivesample.util.IabHelper;

import org.junit.After;
import org.junit.Test;

import couk.basedating.datingpro.modules.payments.GooglePaymentActivity;
import couk.basedating.datingpro.modules.payments.R;
import couk.basedating.datingpro.modules.users_payments.ServicesActivity;
import stubserver.PaymentsApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Topping up the balance through the store. */
public class StoreTopUpTest extends PaymentsTest {

    @After
    public void storeUnpaid() {
        IabHelper.paidPurchaseToken = null;
    }

    /** The products come from the server; the store leaves a purchase unpaid: nothing credited. */
    @Test
    public void aStorePurchaseComesBackUnpaid() {
        signIn("bella@example.com", "pass1234");
        ListView products = openStore();
        // The products come from the server, and the second item's label is checked.
        assertEquals(2, products.getAdapter().getCount());
        assertEquals("25 credits", products.getAdapter().getItem(1));

        products.performItemClick(null, 0, 0);
        settle();
        assertEquals(10, balance("bella@example.com"), 0.001);
    }

    /**
     * The store says paid, but the server credits only an order the store confirms to it, and
     * only once.
     */
    @Test
    public void onlyAConfirmedOrderIsCreditedAndOnce() {
        signIn("bella@example.com", "pass1234");
        ListView products = openStore();
        // The list's context is the store screen, which is used to read its texts and its package
        // name.
        Activity store = (Activity) products.getContext();

        IabHelper.paidPurchaseToken = "forged-order";
        products.performItemClick(null, 0, 0);
        waitForText(store, "could not be verified");
        assertEquals(10, balance("bella@example.com"), 0.001);

        IabHelper.paidPurchaseToken = "order-1";
        // Registers the order on the stub server under the app's package, the product id and the
        // token, so the server can confirm it.
        PaymentsApi.storeOrder(store.getPackageName(), "credits_10", "order-1");
        products.performItemClick(null, 0, 0);
        waitForText(store, "credited with 10");
        // 10 plus the 10 credits gives 20.
        assertEquals(20, balance("bella@example.com"), 0.001);

        // Using the same token again leaves the balance at 20.
        products.performItemClick(null, 0, 0);
        waitForText(store, "credited already");
        assertEquals(20, balance("bella@example.com"), 0.001);
    }

    /** From the services page's "Add money" to the store's product list. */
    private static ListView openStore() {
        ServicesActivity services = launch(ServicesActivity.class);
        services.findViewById(R.id.account_block).performClick();
        final Activity store = follow(services);
        assertTrue(store instanceof GooglePaymentActivity);
        final ListView products = (ListView) store.findViewById(R.id.lvProductList);
        // The products load from the server, so the adapter is set only later.
        waitUntil(() -> products.getAdapter() != null);
        assertNull(startedFrom(store));
        return products;
    }
}
