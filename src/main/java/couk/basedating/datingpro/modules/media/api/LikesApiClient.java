/*
 * Sends like and unlike requests for a like id through the shared API client and turns each reply
 * into calls on a LikesResponseHandler. Both methods post to the same endpoint and differ only in
 * the "action" value. A reply with no errors calls onSuccess(). A reply with errors calls
 * onFailure with their texts. A transport failure calls onFailure with the generic API error from
 * Base. The single instance is created lazily on first request.
 */
package couk.basedating.datingpro.modules.media.api;

import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.datingpro.modules.media.handlers.LikesResponseHandler;

import java.util.ArrayList;
import java.util.Map;

public class LikesApiClient {
    private static LikesApiClient instance = null;
    /**
     * Endpoint shared by like() and unlike(). The "action" parameter alone selects the operation.
     */
    private static final String likeMethod = "likes/like";

    /**
     * Synchronized so that two threads making the first call at the same moment cannot each build
     * an instance.
     */
    public static synchronized LikesApiClient getInstance() {
        if (instance == null) {
            instance = new LikesApiClient();
        }
        return instance;
    }

    public void like(String likeId, final LikesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("like_id", likeId);
        // unlike() posts the same like_id with "unlike" instead, so the server tells the two calls
        // apart only by this value.
        params.put("action", "like");
        ApiClient.getInstance().post(likeMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                // A transport success still fails when the server returns errors. The handler
                // then receives their texts in server order.
                if (errors.isEmpty()) {
                    handler.onSuccess();
                } else {
                    ArrayList<String> errorTexts = new ArrayList();
                    for (ApiMessage error : errors) {
                        errorTexts.add(error.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    // toArray has already copied the texts into a new array, so clearing the list
                    // does not empty what the handler received.
                    errorTexts.clear();
                }
                // The base handler runs after the caller's handler, whichever branch was taken.
                super.onSuccess(data, errors, successes);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                // At the transport level the server's error list is ignored, and the caller gets
                // only the one generic error text.
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, successes);
            }
        });
    }

    /**
     * Mirrors like() except for the action value, including the same split between server errors
     * and transport failure.
     */
    public void unlike(String likeId, final LikesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("like_id", likeId);
        params.put("action", "unlike");
        ApiClient.getInstance().post(likeMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                // Same handling as like(): any error turns the reply into onFailure.
                if (errors.isEmpty()) {
                    handler.onSuccess();
                } else {
                    ArrayList<String> errorTexts = new ArrayList();
                    for (ApiMessage error : errors) {
                        errorTexts.add(error.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                }
                super.onSuccess(data, errors, successes);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, successes);
            }
        });
    }
}
