package couk.basedating.datingpro.modules.payments.models.system;

import java.util.Map;

/**
 * Receives the settings_data map of a payment system once it has loaded, or the reply that had
 * none.
 */
interface SettingsHandler {
    void onSuccess(Map<String, Object> settings);

    void onFailure(Map<String, Object> data);
}
