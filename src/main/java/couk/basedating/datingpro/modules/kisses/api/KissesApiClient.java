/*
 * Wraps three kisses endpoints over the shared ApiClient singleton and turns each response map
 * into calls on a KissesResponseHandler. Each request posts to a path built from a constant,
 * sometimes with URL segments appended. Its anonymous ApiResponseHandler checks the outcome in a
 * fixed order. API errors become onFailure with their texts, and a false permission check becomes
 * the no-argument onSuccess. Otherwise the expected payload is pulled out with type checks,
 * falling back to empty lists or a generic API error.
 */
package couk.basedating.datingpro.modules.kisses.api;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.datingpro.modules.kisses.handlers.KissesResponseHandler;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * API client for the kisses module
 */
public class KissesApiClient {
    private final static String ERROR_API_GID = "KISSES_API";

    /**
     * Lazily created by the synchronized getInstance; the public constructor still lets callers
     * build separate instances.
     */
    private static KissesApiClient instance;
    /**
     * The get calls append URL segments to their paths, while setKisses posts to its path
     * unchanged and sends its values as request parameters.
     */
    private static final String getKissesListMethod = "kisses/index/";
    private static final String getKissesMethod = "kisses/getKisses/";
    private static final String setKissesMethod = "kisses/setKisses/";

    public KissesApiClient () {}

    public static synchronized KissesApiClient getInstance () {
        if (instance == null) {
            instance = new KissesApiClient();
        }
        return instance;
    }

    /**
     * Puts the id in the path, e.g. userId 15 posts to kisses/getKisses/15 with no parameters, and
     * answers through onSuccess(list), the no-argument onSuccess or onFailure.
     */
    public void getKisses (int userId, final KissesResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getKissesMethod + userId, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    String[] errorStrings;
                    ArrayList<String> errorStringsList = new ArrayList<String>();
                    for (ApiMessage err : errors) {
                        errorStringsList.add(err.getText());
                    }
                    // The array is sized to the list, so toArray fills it and the later clear does
                    // not empty what the handler received.
                    errorStrings = errorStringsList.toArray(new String[errorStringsList.size()]);
                    handler.onFailure(errorStrings);
                    errorStringsList.clear();
                } else if (!Base.getInstance().checkPermissions(response)) {
                    handler.onSuccess();
                } else if (response.containsKey("data") && response.get("data") instanceof LinkedTreeMap) {
                    Map data = (Map) response.get("data");
                    if (data.containsKey("kisses") && data.get("kisses") instanceof ArrayList) {
                        ArrayList kisses = (ArrayList) data.get("kisses");
                        handler.onSuccess(kisses);
                    } else {
                        Log.e(ERROR_API_GID, "Empty kisses");
                        handler.onSuccess(new ArrayList<Map<String, Object>>());
                    }
                } else {
                    Log.e(ERROR_API_GID, "Empty data");
                    handler.onSuccess(new ArrayList<Map<String, Object>>());
                }
                super.onSuccess(response, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // Transport-level failures leave the response unread and pass the generic
                // Base.getApiError() array.
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, warnings);
            }
        });
    }

    /**
     * Sends a kiss of type kissType with a message to userId; the success reply must carry a
     * String message, which reaches onSuccess(String).
     */
    public void setKisses (int userId, int kissType, String msg, final KissesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("kiss", kissType);
        params.put("object_id", userId);
        // escapeJava rewrites quotes and control characters as backslash escapes, so a typed line
        // break is sent as a backslash followed by n.
        params.put("message", StringEscapeUtils.escapeJava(msg));
        ApiClient.getInstance().post(setKissesMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorStrings = new ArrayList<String>();
                    for (ApiMessage msg : errors) {
                        errorStrings.add(msg.getText());
                    }
                    handler.onFailure(errorStrings.toArray(new String[errorStrings.size()]));
                    errorStrings.clear();
                } else if (!Base.getInstance().checkPermissions(response)) {
                    handler.onSuccess();
                } else {
                    // A reply with no errors and a passing permission check that lacks a String
                    // message is reported as the generic API error, not as success.
                    if ( ! response.containsKey("message") || ! (response.get("message") instanceof String)) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        handler.onSuccess((String) response.get("message"));
                    }
                }
                super.onSuccess(response, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // The server's own message, when it is a String, is forwarded as a one-element
                // array; otherwise the generic API error is used.
                if ( ! response.containsKey("message") || ! (response.get("message") instanceof String)) {
                    handler.onFailure(Base.getApiError());
                } else {
                    handler.onFailure(new String[] {(String) response.get("message")});
                }
                super.onFailure(response, errors, warnings);
            }
        });
    }




    /**
     * Loads one page of a kisses list, e.g. type t and page 2 post to kisses/index/t/2, and
     * reports the rows with the total through onSuccess(list, total).
     */
    public void getKissesList (String type, int page, final KissesResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getKissesListMethod + type + "/" + page, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    String[] errorStrings;
                    ArrayList<String> errorStringsList = new ArrayList<String>();
                    for (ApiMessage err : errors) {
                        errorStringsList.add(err.getText());
                    }
                    errorStrings = errorStringsList.toArray(new String[errorStringsList.size()]);
                    handler.onFailure(errorStrings);
                    errorStringsList.clear();
                } else if (!Base.getInstance().checkPermissions(response)) {
                    handler.onSuccess();
                } else if (response.containsKey("info") && response.get("info") instanceof ArrayList && !((ArrayList) response.get("info")).isEmpty()) {
                    String[] errorStrings = (String[]) ((ArrayList) response.get("info")).toArray(new String[0]);
                    handler.onFailure(errorStrings);
                } else {
                    if (response.containsKey("data") && response.get("data") instanceof LinkedTreeMap) {
                        Map data = (Map) response.get("data");
                        // count arrives as a String and is parsed, e.g. "25" becomes total 25; a
                        // missing or non-String count, missing list or missing data each yield an
                        // empty list with total 0.
                        if (data.containsKey("count") && data.get("count") instanceof String) {
                            if (data.containsKey("list") && data.get("list") instanceof ArrayList) {
                                handler.onSuccess((ArrayList) data.get("list"), Integer.parseInt(String.valueOf(data.get("count"))));
                            } else {
                                handler.onSuccess(new ArrayList<Map<String, Object>>(), 0);
                            }
                        } else {
                            handler.onSuccess(new ArrayList<Map<String, Object>>(), 0);
                        }
                    } else {
                        handler.onSuccess(new ArrayList<Map<String, Object>>(), 0);
                    }
                }
                super.onSuccess(response, errors, warnings);
            }

            // This overload logs the response and reports the generic API error to the kisses handler.
            @Override
            public void onFailure(Map<String, Object> response) {
                Log.d("Kisses", "failure response = " + response);
                handler.onFailure(Base.getApiError());
            }
        });
    }
}
