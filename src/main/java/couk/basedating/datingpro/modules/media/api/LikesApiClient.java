package couk.basedating.datingpro.modules.media.api;

import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.datingpro.modules.media.handlers.LikesResponseHandler;

import java.util.ArrayList;
import java.util.Map;

/**
 * Singleton client for like and unlike. Both post to likes/like and differ only in the action
 * parameter.
 */
public class LikesApiClient {
    private static LikesApiClient instance = null;
    private static final String likeMethod = "likes/like";

    /**
     * Synchronized so concurrent first calls still create a single instance.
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
        params.put("action", "like");
        ApiClient.getInstance().post(likeMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> auth_errors, ArrayList<ApiMessage> auth_success) {
                // A transport success still fails when the server returns auth errors. The handler
                // then receives their texts in server order.
                if (auth_errors.isEmpty()) {
                    handler.onSuccess();
                } else {
                    ArrayList<String> auth_errors_list = new ArrayList();
                    for (ApiMessage auth_error : auth_errors) {
                        auth_errors_list.add(auth_error.getText());
                    }
                    handler.onFailure(auth_errors_list.toArray(new String[auth_errors_list.size()]));
                    auth_errors_list.clear();
                }
                // The base handler runs after the caller's callback in every branch.
                super.onSuccess(data, auth_errors, auth_success);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> auth_errors, ArrayList<ApiMessage> auth_success) {
                // Transport failures give the caller only the generic API error, not the server's
                // messages.
                handler.onFailure(Base.getApiError());
                super.onFailure(data, auth_errors, auth_success);
            }
        });
    }

    public void unlike(String likeId, final LikesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("like_id", likeId);
        params.put("action", "unlike");
        ApiClient.getInstance().post(likeMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> auth_errors, ArrayList<ApiMessage> auth_success) {
                // Same handling as like(): any auth error turns the reply into onFailure.
                if (auth_errors.isEmpty()) {
                    handler.onSuccess();
                } else {
                    ArrayList<String> auth_errors_list = new ArrayList();
                    for (ApiMessage auth_error : auth_errors) {
                        auth_errors_list.add(auth_error.getText());
                    }
                    handler.onFailure(auth_errors_list.toArray(new String[auth_errors_list.size()]));
                    auth_errors_list.clear();
                }
                super.onSuccess(data, auth_errors, auth_success);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> auth_errors, ArrayList<ApiMessage> auth_success) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, auth_errors, auth_success);
            }
        });
    }
}
