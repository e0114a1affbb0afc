package couk.basedating.api.handlers;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;

import couk.basedating.api.models.ApiMessage;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ApiResponse class.
 * To use this class, override onSuccess and onFailure methods as necessary.
 */
public class ApiResponseHandler {
    /// API Logger
    private static final String ERROR_API_GID = "APIRESONSE";


    /**
     * Read the messages stored under the given key of the response
     * @param response    The parsed response data to read
     * @param errType     The key holding the messages
     *
     * @return      The container containing the list message objects to return.
     */
    private ArrayList<ApiMessage> readMessages(Map<String, Object> response, final String errType) {
        ArrayList<ApiMessage> errs = new ArrayList<ApiMessage>();
        if (response.containsKey(errType)) {
            String msg;
            // A key that is present must map to a non-null value, since getClass() is called on
            // it.
            Class<?> messagesType = response.get(errType).getClass();
            if (messagesType == LinkedTreeMap.class) {
                LinkedTreeMap<String, Object> messages = (LinkedTreeMap<String, Object>) response.get(errType);
                Iterator<Map.Entry<String, Object>> iterator = messages.entrySet().iterator();
                if (iterator.hasNext()) {
                    // Only the type of the first value is checked
                    Map.Entry<String, Object> first = iterator.next();
                    // Gson stores untyped JSON numbers as Double, so numeric and text values are read.
                    // For example, {"email": 3} becomes ApiMessage("email", "3.0").
                    if (first.getValue().getClass().equals(Double.class) || first.getValue().getClass().equals(String.class)) {
                        for (Map.Entry<String, Object> entry : messages.entrySet()) {
                            errs.add(new ApiMessage(entry.getKey(), String.valueOf(entry.getValue())));
                        }
                    } else {
                        Log.e(ERROR_API_GID, "Unhandled result type ("+first.getValue().getClass().getName()+")");
                    }
                }
                // Message containers are emptied after reading, even when the first value was not
                // a Double or a String. Callers see the response with these containers empty.
                messages.clear();
            } else if (response.get(errType).getClass() == HashMap.class) {
                if (((HashMap<String, LinkedTreeMap<String, Object>>) response.get(errType)).size() > 0) {
                    for (Map.Entry<String, LinkedTreeMap<String, Object>> entry : ((HashMap<String, LinkedTreeMap<String, Object>>) response.get(errType)).entrySet()) {
                        // A missing "name" gives the key "null" through String.valueOf, while
                        // "text" must be a String or null.
                        errs.add(new ApiMessage(String.valueOf(entry.getValue().get("name")), (String) entry.getValue().get("text")));
                    }
                    ((HashMap<String, LinkedTreeMap<String, Object>>) response.get(errType)).clear();
                }
            } else if (response.get(errType).getClass() == ArrayList.class) {
                if (((ArrayList<?>) response.get(errType)).size() > 0) {
                    // Only the first element's type picks the branch, so every element must share
                    // that type for the casts below to hold.
                    Class<?> arrValueType = ((ArrayList<?>) response.get(errType)).get(0).getClass();
                    if (arrValueType.equals(LinkedTreeMap.class)) {
                        int msgCount = 0;
                        for (LinkedTreeMap<String, String> entry : ((ArrayList<LinkedTreeMap<String, String>>) response.get(errType))) {
                            if (entry.containsKey("text")) {
                                // Only entries with "text" use and advance the counter. For
                                // example, [{"text":"a"},{"f":"b"},{"text":"c"}] gives keys "0",
                                // "f", "1".
                                errs.add(new ApiMessage(String.valueOf(msgCount), entry.get("text")));
                                msgCount++;
                            } else {
                                for (Map.Entry<String, String> msgEntry : entry.entrySet()) {
                                    errs.add(new ApiMessage(msgEntry.getKey(), msgEntry.getValue()));
                                }
                            }
                        }
                        ((ArrayList<LinkedTreeMap<String, String>>) response.get(errType)).clear();
                    } else if (arrValueType.equals(ArrayList.class)) {
                        int msgCount = 0;
                        for (ArrayList<String> entry : ((ArrayList<ArrayList<String>>) response.get(errType))) {
                            for (String a_msg : entry) {
                                // The counter runs across all inner lists. For example,
                                // [["a","b"],["c"]] gives keys "0", "1", "2".
                                errs.add(new ApiMessage(String.valueOf(msgCount), String.valueOf(a_msg)));
                                msgCount++;
                            }
                        }
                        ((ArrayList<ArrayList<String>>) response.get(errType)).clear();
                    } else if (arrValueType.equals(String.class)) {
                        int msgCount = 0;
                        for (String entry : ((ArrayList<String>) response.get(errType))) {
                            errs.add(new ApiMessage(String.valueOf(msgCount), entry));
                            msgCount++;
                        }
                        ((ArrayList<String>) response.get(errType)).clear();
                    }
                }
            } else if (response.get(errType).getClass() == String.class) {
                msg = ((String) response.get(errType));
                // A non-empty plain string becomes a single message with key "0", and the whole
                // response is logged.
                if (!msg.isEmpty()) Log.e(ERROR_API_GID, response.toString());
                if (!msg.isEmpty()) errs.add(new ApiMessage("0", msg));
            } else {
                // Unknown container types are logged and left in place, not cleared.
                Log.e(ERROR_API_GID, "Wrong message type ("+String.valueOf(response.get(errType).getClass())+"): "+response.toString());
            }
        }

        return errs;
    }

    /**
     * Parse response to an object from the output
     *
     * @param response    The parsed response data to read
     *
     * @return      An array list containing the fields for errors and successes respectively.
     */
    protected ArrayList<ArrayList<ApiMessage>> parseResponseMessages(Map<String, Object> response) {
        ArrayList<ArrayList<ApiMessage>> msgs = new ArrayList<ArrayList<ApiMessage>>();
        // Process errors
        ArrayList<ApiMessage> errs = readMessages(response, "error");
        // Messages under "error" come before those under "errors" in one list.
        errs.addAll(readMessages(response, "errors"));
        // Index 0 holds errors and index 1 holds successes, which is the order the onSuccess and
        // onFailure overloads read.
        msgs.add(0, errs);

        // Process successes
        msgs.add(1, readMessages(response, "success"));

        return msgs;
    }

    /**
     * On successful api request run onSuccess()
     *
     * @param response Parsed json response body
     */
    public void onSuccess(Map<String, Object> response) {
        // Parsing runs before the callback, so the callback gets a response whose message
        // containers are already emptied.
        ArrayList<ArrayList<ApiMessage>> msgs = parseResponseMessages(response);
        onSuccess(response, msgs.get(0), msgs.get(1));
    }

    /**
     * On failure api request run onFailure()
     *
     * @param response Parsed json response body
     */
    public void onFailure(Map<String, Object> response) {
        ArrayList<ArrayList<ApiMessage>> msgs = parseResponseMessages(response);
        onFailure(response, msgs.get(0), msgs.get(1));
    }

    /**
     * Handler invoked when an api request succeeds.
     *
     * @param response    Parsed json response body
     * @param errs      List of error messages
     * @param successes     List of success messages
     */
    public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> successes) {
        // The default handlers clear the response and both lists, so an override should read them
        // before calling super.
        response.clear();
        errs.clear();
        successes.clear();
    }

    /**
     * Handler invoked when an api request fails.
     *
     * @param response  Parsed json response body
     * @param error     List of error messages
     * @param success     List of success messages
     */
    public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
        response.clear();
        error.clear();
        success.clear();
    }

    /*
     * Default no-op callbacks for raw HTTP responses
     */
    public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {}
    public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {}
    public void onSuccess(int statusCode, Header[] headers, String responseString) {}
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray responseArray) {}
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}
    public void onFinish() {}
}
