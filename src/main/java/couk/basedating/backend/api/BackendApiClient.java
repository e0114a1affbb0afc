/*
 * Lazily created singleton that sends the backend start request through ApiClient and adapts its
 * generic response callbacks to a BackendResponseHandler. The caller's parameters are posted under
 * a single "data" field to the start/backend method. On success the response's "data" object is
 * handed back as a map, and on failure the error messages are flattened to strings. In each
 * callback the caller's handler runs before the ApiResponseHandler base implementation.
 */
package couk.basedating.backend.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.backend.handlers.BackendResponseHandler;

import java.util.ArrayList;
import java.util.Map;

public class BackendApiClient {

    private static final String backendMethod = "start/backend";

    private static BackendApiClient instance;
    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized BackendApiClient getInstance()
    {
        if(instance == null)
        {
            instance = new BackendApiClient();
        }

        return instance;
    }


    public void backend(Map<String, Object> params, final BackendResponseHandler responseHandler)
    {
        RequestParams p = new RequestParams();
        p.put("data", params);

        ApiClient.getInstance().post(backendMethod, p, new ApiResponseHandler()
        {
            @Override
            public void onSuccess(Map<String, Object> response)
            {
                if(response.containsKey("data"))
                {

                    // A non-map value makes the cast throw, which is reported and then treated
                    // like a null or empty map. In all these cases the caller receives onFailure
                    // with the generic API error instead of onSuccess.
                    Map d = null;
                    try {
                        d = (Map) response.get("data");
                    }
                    catch (Exception e)
                    {
                        Base.reportCrash(e);
                    }
                    if(d == null)
                    {
                        d = new LinkedTreeMap();
                    }

                    if(!d.isEmpty())
                    {
                        responseHandler.onSuccess(d);
                    }
                    else responseHandler.onFailure(Base.getApiError());
                }
                else {
                    // A response with no "data" key at all counts as success without a payload.
                    responseHandler.onSuccess();
                }

                super.onSuccess(response);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {

                ArrayList<String> errs = new ArrayList<>();

                // Only error texts are forwarded, keeping their order, e.g. two errors become a
                // two-element String array. Notices reach only the base handler.
                for(ApiMessage err : errors)
                {
                    errs.add(err.getText());
                }

                responseHandler.onFailure(errs.toArray(new String[errs.size()]));

                errs.clear();

                super.onFailure(response, errors, notices);
            }



            @Override
            public void onFinish() {
                responseHandler.onFinish();
                super.onFinish();
            }
        });
    }
}
