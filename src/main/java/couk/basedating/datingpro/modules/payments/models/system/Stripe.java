/*
 * Turns the app's own card model into a Stripe SDK card, checks it locally, and then exchanges it
 * for a Stripe token. A failed local check goes straight to PaymentsHandler.onInitFailure with a
 * Payments error code. Otherwise getSettings fetches this system's settings, the publish_word
 * entry becomes the key for the Stripe client, and the token id reaches onInitSuccess in a map
 * under "token". Everything after validation runs in callbacks, so pay returns before the outcome
 * is known.
 */
package couk.basedating.datingpro.modules.payments.models.system;

import android.content.Context;

import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import couk.basedating.application.Base;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Notifications;
import couk.basedating.datingpro.modules.payments.handlers.PaymentsHandler;
import couk.basedating.datingpro.modules.payments.models.Payments;

import java.util.HashMap;
import java.util.Map;

public class Stripe extends iSystem {
    /**
     * Key that getSettings sends with the payment-system request; it selects the settings returned
     * for Stripe.
     */
    public static String GUID = "stripe";

    private Card card;

    @Override
    public String getGUID() {
        return GUID;
    }

    /**
     * Runs the SDK checks in a fixed order and stops at the first one that fails, showing that
     * error and returning its code; 0 means every check passed. Because of the else-if chain at
     * most one code is added, so a card with both a bad number and a bad CVC reports only
     * ERROR_CARD_NUMBER.
     */
    public int validateCard(Card card) {
        int validate = 0;

        if (!card.validateNumber()) {
            Notifications.show(Payments.ERROR_CARD_NUMBER, Payments.error);
            validate += Payments.ERROR_CARD_NUMBER;

        } else if (!card.validateCVC()) {
            Notifications.show(Payments.ERROR_CVC, Payments.error);
            validate += Payments.ERROR_CVC;

        } else if (!card.validateExpMonth()) {
            Notifications.show(Payments.ERROR_MONTH, Payments.error);
            validate += Payments.ERROR_MONTH;

        } else if (!card.validateExpYear()) {
            Notifications.show(Payments.ERROR_YEAR, Payments.error);
            validate += Payments.ERROR_YEAR;

        } else if (!card.validateExpiryDate()) {
            Notifications.show(Payments.ERROR_EXPIRY_DATE, Payments.error);
            validate += Payments.ERROR_EXPIRY_DATE;

        } else if (!card.validateCard()) {
            Notifications.show(Payments.ERROR_CARD, Payments.error);
            validate += Payments.ERROR_CARD;
        }

        return validate;
    }

    @Override
    public void pay(final couk.basedating.datingpro.modules.payments.models.Card paymentCard, float amount, Context context, final PaymentsHandler handler) {
        final Card card = new Card(paymentCard.number, Integer.valueOf(paymentCard.expMonth), Integer.valueOf(paymentCard.expYear), paymentCard.cvc);

        int validateError = validateCard(card);

        // Any nonzero code stops the payment before the settings request is sent.
        if (validateError != 0) {
            handler.onInitFailure(this, validateError);
            return;
        }

        getSettings(new SettingsHandler() {
            @Override
            public void onSuccess(Map<String, Object> settings) {
                // Without publish_word there is no key for the Stripe client, so a toast carrying
                // ERROR_PUBLISH_WORD is shown and no token is requested.
                if (!settings.containsKey("publish_word")) {
                    Notifications.getInstance().toast(LanguagePages.getInstance().get("payments_error") + " #" + Payments.ERROR_PUBLISH_WORD);
                    return;
                }

                String publishWord = (String) settings.get("publish_word");

                try {
                    com.stripe.android.Stripe stripe = new com.stripe.android.Stripe(publishWord);

                    stripe.createToken(card, new TokenCallback() {
                        public void onSuccess(Token token) {
                            Map<String, Object> data = new HashMap<>();
                            data.put("token", token.getId());
                            // Stripe.this is needed because inside the callback this refers to the
                            // TokenCallback.
                            handler.onInitSuccess(Stripe.this, data);
                        }

                        public void onError(Exception error) {
                            Notifications.getInstance().toast(error.getLocalizedMessage());
                            // A token failure shows the SDK's message and is reported as
                            // ERROR_CARD.
                            handler.onInitFailure(Stripe.this, Payments.ERROR_CARD);
                        }
                    });

                } catch (AuthenticationException exception) {
                    // An AuthenticationException raised while building the client or requesting
                    // the token is shown as a toast and passed to Base.reportCrash.
                    Notifications.getInstance().toast(exception.getLocalizedMessage());
                    Base.reportCrash(exception);
                }
            }

            @Override
            public void onFailure(Map<String, Object> data) {
                // A failed settings request, or one without settings_data, ends the payment with
                // the generic ERROR code.
                handler.onInitFailure(Stripe.this, Payments.ERROR);
            }
        });
    }

}
