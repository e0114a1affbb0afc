/*
 * Callback base whose methods all do nothing, so callers override just the onSuccess variant their
 * request uses plus onFailure.
 */
package couk.basedating.datingpro.modules.kisses.handlers;

import java.util.ArrayList;
import java.util.Map;

public class KissesResponseHandler {
    public void onSuccess(ArrayList<Map<String, Object>> kissesList) {}

    public void onSuccess (ArrayList<Map<String, Object>> kissesList, int total) {}

    public void onSuccess () {}

    public void onSuccess(String message) {}

    public void onFailure (String[] errors) {}
}
