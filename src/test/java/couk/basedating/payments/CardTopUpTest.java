package couk.basedating.payments;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.stripe.android.Stripe;

import org.junit.After;
import org.junit.Test;

import couk.basedating.datingpro.modules.payments.PaymentActivity;
import couk.basedating.datingpro.modules.payments.PaymentSystemsActivity;
import couk.basedating.datingpro.modules.payments.R;
import stubserver.PaymentsApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Topping up the balance by card, from the payment method screen. */
public class CardTopUpTest extends PaymentsTest {

    @After
    public void cardServiceUnpaid() {
        Stripe.paidTokenId = null;
    }

    /**
     * The method screen leads to the store or to the card form; the form refuses an amount that is
     * no number, the card checks refuse a bad number and a past expiry, and the card service leaves a valid card unpaid.
     */
    @Test
    public void aCardIsCheckedAndComesBackUnpaid() {
        signIn("bella@example.com", "pass1234");
        PaymentSystemsActivity systems = launch(PaymentSystemsActivity.class);
        systems.findViewById(R.id.stripe).performClick();
        Activity card = follow(systems);
        assertTrue(card instanceof PaymentActivity);
        systems.findViewById(R.id.google_payments).performClick();
        assertEquals("couk.basedating.datingpro.modules.payments.GooglePaymentActivity", startedFrom(systems));

        fill(card, ".", "4242424242424242", "12", "2099", "123");
        waitForText(card, "Please fill in the amount.");
        fill(card, "15", "4242424242424241", "12", "2099", "123");
        waitForText(card, "The card number that you entered is invalid");
        fill(card, "15", "4242424242424242", "1", "2001", "123");
        waitForText(card, "The expiration date that you entered is invalid");
        fill(card, "15", "4242424242424242", "12", "2099", "123");
        waitForText(card, "The card service could not be reached.");
        settle();
        assertEquals(10, balance("bella@example.com"), 0.001);
    }

    /** Even a token from the card service is charged only when the card service settled it. */
    @Test
    public void onlyASettledCardTokenIsCredited() {
        signIn("bella@example.com", "pass1234");
        PaymentSystemsActivity systems = launch(PaymentSystemsActivity.class);
        systems.findViewById(R.id.stripe).performClick();
        Activity card = follow(systems);

        Stripe.paidTokenId = "tok_forged";
        fill(card, "15", "4242424242424242", "12", "2099", "123");
        waitForText(card, "The card was declined; nothing was charged.");
        assertEquals(10, balance("bella@example.com"), 0.001);

        Stripe.paidTokenId = "tok_settled";
        PaymentsApi.cardToken("tok_settled");
        fill(card, "15", "4242424242424242", "12", "2099", "123");
        waitUntil(() -> balance("bella@example.com") == 25);
    }

    /** Types the amount and the card, once the currencies are in, and submits the form. */
    private static void fill(Activity card, String amount, String number, String month, String year, String cvc) {
        final Spinner currency = (Spinner) card.findViewById(R.id.currency);
        waitUntil(() -> currency.getAdapter() != null && currency.getAdapter().getCount() == 2);
        ((EditText) card.findViewById(R.id.amount)).setText(amount);
        ((EditText) card.findViewById(R.id.card_number)).setText(number);
        ((EditText) card.findViewById(R.id.exp_month)).setText(month);
        ((EditText) card.findViewById(R.id.exp_year)).setText(year);
        ((EditText) card.findViewById(R.id.cvc)).setText(cvc);
        card.findViewById(R.id.card_submit).performClick();
    }
}
