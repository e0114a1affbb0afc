/*
 * Callback base for responses that carry a parsed map or a list of errors; every hook does nothing
 * until it is overridden.
 */
package couk.basedating.application.handlers;

import java.util.Map;

public class MobileResponseHandler {

    public void onSuccess() {}

    public void onSuccess(Map<String, Object> response) {}

    public void onFailure(String[] errors) {}
}
