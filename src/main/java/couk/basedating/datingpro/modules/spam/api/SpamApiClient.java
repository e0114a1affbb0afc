/*
 * Wraps ApiClient for the two spam endpoints and turns their response maps into
 * SpamResponseHandler calls. Each callback sends API errors to onFailure as their texts, sends a
 * response missing the expected key to onFailure with Base.getApiError(), and otherwise builds the
 * result and calls onSuccess. A transport-level failure also maps to Base.getApiError(). Each
 * callback calls the ApiResponseHandler superclass method last, after the handler has been told.
 */
package couk.basedating.datingpro.modules.spam.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.datingpro.modules.spam.handlers.SpamResponseHandler;
import couk.basedating.datingpro.modules.spam.models.Reason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SpamApiClient {
    private static final String ERROR_API_GID = "SPAM_API";

    private static final String markAsSpamMethod = "spam/mark_as_spam";
    private static final String getReasonsMethod = "spam/get_reasons";

    private static SpamApiClient instance = null;

    /**
     * Synchronized so that two threads calling it first at the same time still share one instance.
     */
    public static synchronized SpamApiClient getInstance() {
        if (instance == null) {
            instance = new SpamApiClient();
        }

        return instance;
    }
    /**
     * The request carries type_gid and object_id at the top level and nests the reason id and
     * message under data.
     */
    public void markAsSpam(String typeGid, int objectId, int idReason, String message, final SpamResponseHandler handler) {
        RequestParams params = new RequestParams();

        Map<String, Object> data = new HashMap<>();
        data.put("id_reason", idReason);
        data.put("message", message);

        params.put("type_gid", typeGid);
        params.put("object_id", objectId);
        params.put("data", data);

        ApiClient.getInstance().post(markAsSpamMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(final Map<String, Object> data, final ArrayList<ApiMessage> errors, final ArrayList<ApiMessage> warnings) {
                // Any error in the response wins over the data: all error texts are passed
                // together, e.g. two errors become a two-element array.
                if (!errors.isEmpty()) {
                    ArrayList<String> messages = new ArrayList<>();

                    for (ApiMessage message : errors) {
                        messages.add(message.getText());
                    }

                    handler.onFailure(messages.toArray(new String[messages.size()]));
                    messages.clear();
                } else  if (!data.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    // If the cast throws, the crash is reported and the empty string is kept; in
                    // this branch the handler gets a one-element array.
                    String message = "";
                    try {
                        message = ((String) data.get("messages"));
                    } catch(Exception ex) {
                        Base.reportCrash(ex);
                    }

                    handler.onSuccess(new String[] {message});
                }

                super.onSuccess(data, errors, warnings);
            }

            @Override
            public void onFailure(final Map<String, Object> data, final ArrayList<ApiMessage> errors, final ArrayList<ApiMessage> warnings) {
                handler.onFailure(Base.getApiError());

                super.onFailure(data, errors, warnings);
            }
        });
    }
    /**
     * Expects data.reasons to be a map whose option entry maps reason keys to names; each entry
     * becomes one Reason.
     */
    public void getReasons(final SpamResponseHandler handler) {
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getReasonsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(final Map<String, Object> data, final ArrayList<ApiMessage> errors, final ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    ArrayList<String> messages = new ArrayList<>();

                    for (ApiMessage message : errors) {
                        messages.add(message.getText());
                    }

                    handler.onFailure(messages.toArray(new String[messages.size()]));
                    messages.clear();
                } else  if (!data.containsKey("reasons")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, String> optionList = null;
                    Map<String, Map<String, String>> grouppedList = null;
                    try {
                        grouppedList = (Map<String, Map<String, String>>) data.get("reasons");
                    } catch(Exception ex) {
                        Base.reportCrash(ex);
                    }
                    // Missing parts fall back to empty maps, so a list without options ends in
                    // onSuccess with an empty array rather than in onFailure.
                    if(grouppedList == null) {
                        grouppedList = new LinkedTreeMap<>();
                    }

                    if(grouppedList.containsKey("option")) {
                        try {
                            optionList = (Map<String, String>) grouppedList.get("option");
                        } catch (Exception ex) {
                            Base.reportCrash(ex);
                        }
                    }

                    if(optionList == null) {
                        optionList = new LinkedTreeMap<>();
                    }

                    ArrayList<Reason> reasons = new ArrayList<>();
                    // An entry that Reason.load throws on is reported and skipped, so the array
                    // can be shorter than the option map; order follows the map's iteration.
                    for (Map.Entry<String, String> entry : optionList.entrySet()) {
                        try {
                            reasons.add(new Reason().load(entry.getKey(), entry.getValue()));
                        } catch(Exception ex) {
                            Base.reportCrash(ex);
                        }
                    }
                    grouppedList.clear();
                    optionList.clear();

                    handler.onSuccess(reasons.toArray(new Reason[reasons.size()]));

                    reasons.clear();
                }

                super.onSuccess(data, errors, warnings);
            }

            @Override
            public void onFailure(final Map<String, Object> data, final ArrayList<ApiMessage> errors, final ArrayList<ApiMessage> warnings) {
                // Network or server failures give the caller only the generic API error; the
                // original errors go on to the superclass.
                handler.onFailure(Base.getApiError());

                super.onFailure(data, errors, warnings);
            }
        });
    }
}
