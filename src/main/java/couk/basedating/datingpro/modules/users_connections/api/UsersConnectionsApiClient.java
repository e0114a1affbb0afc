/*
 * Signs a user in or up through an external sign-in service by posting to two server endpoints via
 * the shared ApiClient. Both methods take a Service whose getters supply the ids and tokens, and
 * report back through a UsersConnectionsResponseHandler. On success, the server error list, the
 * "data" map and its "token" key decide which callback fires. A returned token is stored with
 * ApiClient.saveToken before the caller is told of success. Transport failures always collapse to
 * the generic message from Base.getApiError.
 */
package couk.basedating.datingpro.modules.users_connections.api;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.application.models.Messages;
import couk.basedating.datingpro.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import couk.basedating.datingpro.modules.users_connections.models.Service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UsersConnectionsApiClient {

    private static UsersConnectionsApiClient instance;

    private final String ERROR_API_GID = "USERS_CONNECTIONS_API";

    /**
     * Endpoint paths are passed to ApiClient.post, which resolves them against its own base
     * address.
     */
    private final String oauthLoginMethod = "users_connections/oauth_login";
    private final String oauthRegisterMethod = "users_connections/oauth_register";


    /**
     * Lazily built singleton; synchronized so two threads calling it first still share one
     * instance.
     */
    public static synchronized UsersConnectionsApiClient getInstance(){
        if(instance == null){
            instance = new UsersConnectionsApiClient();
        }
        return instance;
    }


    /**
     * Sends only the service gid and user id. With errors, a first error of "connection_not_found"
     * calls onRegister and any other first error calls onFailure with every error text. Without
     * errors, a token in "data" calls onSuccess, a "data" map without a token calls onRegister,
     * and a missing "data" key calls onFailure.
     */
    public void login(Service service, final UsersConnectionsResponseHandler handler){
        RequestParams params = new RequestParams();
        params.put("service_gid",service.getGID());
        params.put("service_user_id",service.getUserId());

        ApiClient.getInstance().post(getInstance().oauthLoginMethod, params, new ApiResponseHandler(){
            @Override
            public void onSuccess(Map<String, Object> result, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if(!errors.isEmpty()){
                    // Only the first error is examined: for errors ["connection_not_found", "x"],
                    // onRegister fires and "x" is dropped.
                    if(errors.get(0).getText().equals("connection_not_found")){
                        handler.onRegister();
                    }else{
                        ArrayList<String> texts = new ArrayList<>();
                        for (ApiMessage error : errors) {
                            texts.add(error.getText());
                        }
                        // Two errors "a" and "b" reach the handler as String[]{"a", "b"}.
                        handler.onFailure(texts.toArray(new String[texts.size()]));
                        texts.clear();
                    }
                }else{
                    if (!result.containsKey("data")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        // If "data" holds something that is not a Map, the cast throws, the crash
                        // is reported, and data stays null. It then becomes an empty map, so the
                        // flow ends in onRegister.
                        Map<String, Object> data = null;
                        try {
                            data = (Map<String, Object>) result.get("data");
                        }catch (Exception ex){
                            Base.reportCrash(ex);
                        }
                        if(data == null){
                            data = new LinkedTreeMap<String, Object>();
                        }
                        if (data.containsKey("token")) {
                            // The token is saved before onSuccess, so work started from the
                            // handler finds it already stored.
                            ApiClient.getInstance().saveToken(data.get("token").toString());
                            handler.onSuccess();
                        }else{
                            handler.onRegister();
                        }
                        // When the cast succeeded, this empties the very map held inside result,
                        // not a copy.
                        data.clear();
                    }
                }
                // The base handler runs only after the caller's callback has been invoked.
                super.onSuccess(result, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> result, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // Server-supplied errors are ignored on this path; the caller always gets the
                // generic API error.
                handler.onFailure(Base.getApiError());
                super.onFailure(result, errors, warnings);
            }
        });
    }

    /**
     * Builds the full sign-up request. The keys fname, sname, email, user_type, birth_date and
     * nickname are always sent, and any of them absent from params goes as null. The keys
     * password, country_code, region_id and city_id are added only when present. Unlike login, a
     * response without a token is a failure here.
     */
    public void register(Service service, HashMap<String, String> params, final UsersConnectionsResponseHandler handler){
        RequestParams request_params = new RequestParams();
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        request_params.put("service_gid", service.getGID());
        // Subclasses such as Facebook and Google override these getters to return "" instead of
        // null.
        request_params.put("access_token", service.getToken());
        request_params.put("access_token_secret", service.getTokenSecret());
        request_params.put("date_end", "0000-00-00 00:00:00");
        request_params.put("service_user_id", service.getUserId());
        request_params.put("service_user_fname", params.get("fname"));
        request_params.put("service_user_sname", params.get("sname"));
        request_params.put("service_user_email", params.get("email"));
        request_params.put("user_type", params.get("user_type"));
        request_params.put("birth_date", params.get("birth_date"));
        request_params.put("nickname", params.get("nickname"));
        if(params.containsKey("password")) {
            request_params.put("password", params.get("password"));
        }
        if(params.containsKey("country_code")){
            request_params.put("country_code",params.get("country_code"));
        }
        if(params.containsKey("region_id")){
            request_params.put("region_id",params.get("region_id"));
        }
        if(params.containsKey("city_id")){
            request_params.put("city_id",params.get("city_id"));
        }

        ApiClient.getInstance().post(getInstance().oauthRegisterMethod, request_params, new ApiResponseHandler(){
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                Log.d("Oauth register", "Oauth register response received");
                if(!errors.isEmpty()){
                    ArrayList<String> texts = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        texts.add(error.getText());
                    }
                    handler.onFailure(texts.toArray(new String[texts.size()]));
                    texts.clear();
                }else {
                    // Server info messages are queued before the "data" check, so they are kept
                    // even when that check fails.
                    if (response.containsKey("messages") && (response.get("messages") instanceof ArrayList)) {
                        for (String info : (ArrayList<String>) response.get("messages")) {
                            Messages.getInstance().add(info);
                        }
                    }
                    if (!response.containsKey("data")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        // The empty map is replaced by the cast result; a null "data" value makes
                        // it null again, hence the later check.
                        Map<String, Object> data = new LinkedTreeMap<String, Object>();
                        try {
                            data = (Map<String, Object>) response.get("data");
                        }catch (Exception ex){
                            Base.reportCrash(ex);
                        }
                        if(data == null){
                            data = new LinkedTreeMap<String, Object>();
                        }
                        if (data.containsKey("token")) {
                            ApiClient.getInstance().saveToken(data.get("token").toString());
                            handler.onSuccess();
                        }else{
                            // A missing token means registration did not complete, so this fails
                            // rather than offering registration again.
                            handler.onFailure(new String[]{"No token"});
                        }
                        data.clear();
                    }
                }
                super.onSuccess(response, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, warnings);
            }
        });

    }

}
