/*
 * Lets a logged-in user add money with a card. On create it binds the amount field and currency
 * spinner, asks the payments API for currencies, and wires the submit button to saveCreditCard.
 * saveCreditCard checks the amount, builds a Stripe Card from the form and validates it on the
 * device, then exchanges it for a Stripe token and posts that token to the payments API. After a
 * successful payment the shared Base data is reloaded and History goes back. mCurrencies, filled
 * by setCurrencies, must hold the loaded currencies before a payment can start, and its order
 * matches the spinner's.
 */
package couk.basedating.datingpro.modules.payments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.dialog.ProgressDialogFragment;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.History;
import couk.basedating.datingpro.modules.payments.api.PaymentsApiClient;
import couk.basedating.datingpro.modules.payments.handlers.PaymentsResponseHandler;
import couk.basedating.datingpro.modules.payments.models.CardForm;
import couk.basedating.datingpro.modules.payments.models.Currency;
import couk.basedating.datingpro.modules.payments.models.IPaymentForm;

import java.util.ArrayList;
import java.util.HashMap;

// PaymentActivity
// activity for adding money by card through Stripe

public class PaymentActivity extends BaseActivity
{
    // The publishable API key. Use this to create one-time tokens
    // directly from the client.
    public final static String PUBLISHABLE_KEY = Base.getInstance().getString(R.string.stripe_publishable_key);

    private final boolean backNavigationEnabled = true;

    private EditText mAmountView;
    private Spinner mCurrencyView;

    private ProgressDialogFragment progressFragment;

    /**
     * Lower-cased currency GUIDs in spinner order. It starts empty, so saveCreditCard refuses to
     * pay until setCurrencies has run with at least one currency.
     */
    private String[] mCurrencies = new String[0];

    /**
     * Starts an asynchronous currency request. On success the handler fills the spinner; on
     * failure it shows the server messages and leaves mCurrencies empty.
     */
    private void populateData() {
        PaymentsApiClient.getInstance().getCurrencies(new PaymentsResponseHandler() {
            @Override
            public void onSuccess(Currency[] models) {
                setCurrencies(models);
            }

            @Override
            public void onFailure(String[] messages) {
                showMessages(messages);
            }
        });
    }
    /**
     * Builds both lists in one pass, so index i in each refers to the same currency. The spinner
     * shows the GUID as received, while mCurrencies keeps it lower-cased: "EUR" is shown and "eur"
     * is stored. An empty array gives an empty spinner and keeps payments blocked.
     */
    private void setCurrencies(Currency[] currencies) {
        ArrayList<String> mCurrenciesGUID = new ArrayList<>();
        ArrayList<String> intlCurrencies = new ArrayList<>();
        for (Currency mCurrency : currencies) {
            mCurrenciesGUID.add(mCurrency.getGUID().toLowerCase());
            intlCurrencies.add(mCurrency.getGUID());
        }
        mCurrencies = mCurrenciesGUID.toArray(new String[0]);
        // toArray has already copied the entries into a new array, so clearing the list leaves
        // mCurrencies intact.
        mCurrenciesGUID.clear();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, intlCurrencies);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCurrencyView.setAdapter(adapter);
    }

    @Override
    public boolean isBackNavigation() {
        return backNavigationEnabled;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_add_money;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the login check fails, setup stops here: no views are bound and no currency request
        // is sent.
        if (!checkUserLogin(true)) { return; }

        mAmountView = (EditText) findViewById(R.id.amount);
        mCurrencyView = (Spinner) findViewById(R.id.currency);

        // Created once and reused for every submit; startProgress shows it and finishProgress
        // dismisses it.
        progressFragment = ProgressDialogFragment.newInstance(R.string.progressMessage);

        // Each click builds a new CardForm from this activity and hands it to saveCreditCard.
        findViewById(R.id.card_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCreditCard(new CardForm(PaymentActivity.this));
            }
        });

        populateData();
    }

    /**
     * Returns as soon as it has shown a message or started the first of two asynchronous steps. In
     * those steps Stripe turns the card into a token, and the token is then sent to the payments
     * API.
     */
    public void saveCreditCard(IPaymentForm form) {
        String strAmount = mAmountView.getText().toString();
        // An empty currency list covers both a request still in flight and one that failed.
        // Without this check, the spinner lookup below would index an empty array.
        if (mCurrencies.length == 0 || strAmount.isEmpty()) {
            showMessage(getString(R.string.error_field_empty));
            return;
        }

        final float amount;
        try {
            // Text that is not a number, such as "12,50" or "abc", lands in the catch and gets the
            // same empty-field message.
            amount = Float.parseFloat(strAmount);
        } catch (NumberFormatException e) {
            showMessage(getString(R.string.error_field_empty));
            return;
        }
        // The spinner position indexes mCurrencies directly because both were built in the same
        // order.
        final String currencyGUID = mCurrencies[mCurrencyView.getSelectedItemPosition()];

        Card card = new Card(
                form.getCardNumber(),
                form.getExpMonth(),
                form.getExpYear(),
                form.getCvc()
        );
        card.setCurrency(currencyGUID);

        // Validation runs on the card object itself, so a card that fails never reaches Stripe and
        // no network call is made.
        boolean validation = card.validateCard();

        if (validation) {

            startProgress();

            new Stripe().createToken(
                    card,
                    PUBLISHABLE_KEY,
                    new TokenCallback() {
                        @Override
                        public void onSuccess(Token token) {

                            HashMap<String, String> data = new HashMap<String, String>();
                            data.put("token", token.getId());

                            // The server receives the token id under the "token" key together with
                            // the parsed amount, and the currency argument here is the literal
                            // "USD".
                            PaymentsApiClient.getInstance().pay("stripe", "direct", amount, "USD", data, new PaymentsResponseHandler() {
                                // After a successful payment the shared Base data is reloaded.
                                // Both outcomes of that reload show the payment messages rather
                                // than the reload's and then go back, so a failed reload still
                                // leaves this screen.
                                @Override
                                public void onSuccess(final String[] messages) {
                                    // recreate base data.
                                    Base.getInstance().init(new MobileResponseHandler() {
                                        @Override
                                        public void onSuccess() {
                                            showMessages(messages);
                                            History.getInstance().back(); // back to history of application.
                                        }

                                        @Override
                                        public void onFailure(String[] initMessages) {
                                            showMessages(messages);
                                            History.getInstance().back(); // back to history of application.
                                        }
                                    });
                                }

                                // A refused payment only shows the server messages, so the user
                                // stays on the form and can try again.
                                @Override
                                public void onFailure(String[] messages) {
                                    showMessages(messages);
                                }
                            });
                            // Runs as soon as the pay request is issued, so the dialog closes
                            // before the server answers.
                            finishProgress();
                        }

                        // A tokenization failure shows the exception's message and closes the
                        // dialog; no payment request is made.
                        public void onError(Exception error) {
                            handleError(error.getLocalizedMessage());
                            finishProgress();
                        }
                    }
            );
        } else if (!card.validateNumber()) {
            // When the whole card fails, the checks run in order (number, then expiry date, then
            // CVC), so only the first failing part is reported. The last branch covers a failure
            // that none of these checks names.
            handleError("The card number that you entered is invalid");
        } else if (!card.validateExpiryDate()) {
            handleError("The expiration date that you entered is invalid");
        } else if (!card.validateCVC()) {
            handleError("The CVC code that you entered is invalid");
        } else {
            handleError("The card details that you entered are invalid");
        }
    }

    private void startProgress() {
        progressFragment.show(getSupportFragmentManager(), "progress");
    }

    private void finishProgress() {
        progressFragment.dismiss();
    }

    private void handleError(String error) {
        showMessage(error);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Hides every item each time the menu is prepared, so this screen shows no menu actions.
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getDelegate().onDestroy();
    }

}
