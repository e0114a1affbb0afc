/*
 * Base for payment systems: each subclass names itself through getGUID and implements pay, and can
 * call getSettings to load its server-side configuration. getSettings asks ApiClient for the
 * payment system matching getGUID and hands its settings_data map to the SettingsHandler.
 */
package couk.basedating.datingpro.modules.payments.models.system;

import android.content.Context;
import android.util.Log;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.datingpro.modules.payments.handlers.PaymentsHandler;
import couk.basedating.datingpro.modules.payments.models.Card;

import java.util.Map;

public abstract class iSystem {

    public abstract String getGUID();

    public abstract void pay(Card card, float amount, Context context, PaymentsHandler handler);

    protected void getSettings(final SettingsHandler handler) {
        ApiClient.getInstance().getPaymentSystem(getGUID(), new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                // A reply without settings_data goes to onFailure, as a failed request does.
                if (!data.containsKey("settings_data")) {
                    onFailure(data);
                    return;
                }

                // Unchecked cast: settings_data is taken to be a string-keyed map.
                Map<String, Object> settings = (Map<String, Object>) data.get("settings_data");
                handler.onSuccess(settings);
            }

            @Override
            public void onFailure(Map<String, Object> data) {
                // The whole reply is logged before the failure is forwarded.
                Log.e("getSettings() fail", data.toString());
                handler.onFailure(data);
            }
        });
    }
}
