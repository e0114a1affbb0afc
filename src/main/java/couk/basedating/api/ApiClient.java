/*
 * Singleton client that posts form requests to the API base URL with a token parameter, and
 * fetches that token itself when none is stored. post checks connectivity, adds the token, and
 * wraps the caller's handler in a text handler that parses the JSON body into a map. While a
 * get_token call is in flight, requestingToken is true and other posts wait in pendingRequests.
 * requestToken goes through auth to get_token, saves the token to shared preferences and memory,
 * and then calls onTokenUpdate, which replays or fails the queued requests. On a 401,
 * handleStatusCode refreshes the token and reposts the request at most once.
 */
package couk.basedating.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.application.database.SettingsDatabaseAdapter;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.Notifications;
import couk.basedating.application.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Name of the shared preferences file that holds the token, and the key it is stored under;
     * saveToken clears the whole file before writing this key.
     */
    protected static final String SHARED_REFERENCE_API = "api";
    protected static final String REFERENCE_KEY_TOKEN = "token";

    /**
     * True from the moment a get_token post starts until onTokenUpdate runs after its reply; while
     * it is true, post queues every other request instead of sending it.
     */
    private boolean requestingToken = false;

    /**
     * Set by getInstance only after the constructor returns, so during that first construction it
     * is still null and the constructor's token fetch is skipped.
     */
    private static ApiClient instance;
    private AsyncHttpClient asyncClient;
    private SyncHttpClient syncClient;

    /**
     * Token cached in memory; an empty string means none is known yet, and getToken then looks in
     * shared preferences.
     */
    private String token = "";

    /**
     * Requests held back while a token is being fetched; onTokenUpdate empties it and either
     * reposts each entry or fails it.
     */
    private ArrayList<ApiRequest> pendingRequests;

    /**
     * TYPE_SYNC sends through syncClient and blocks the calling thread until the handler has run;
     * TYPE_ASYNC uses asyncClient; post logs any other value as an error and sends nothing.
     */
    public static final int TYPE_SYNC = 1;
    public static final int TYPE_ASYNC = 2;

    /**
     * Used only by writeToFile to open the log file, so it must be set before logging is switched
     * on.
     */
    public static Context context;
    private static OutputStreamWriter outputStreamWriter;
    /**
     * While false, writeToFile returns at once and no request or response text is written.
     */
    private boolean writeLog = false;

    protected ApiClient(){
        // A permit-all thread policy stops StrictMode from flagging network I/O on the calling
        // thread, which TYPE_SYNC requests do when they are posted from the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        pendingRequests = new ArrayList<>();
        asyncClient = new AsyncHttpClient(false, 80, 443) {
            // Each request gets a context of its own: on the shared one, a request could read
            // the connection another request had just released and fail as shut down.
            @Override
            protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                                String contentType, ResponseHandlerInterface responseHandler, Context context) {
                return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
            }
        };
        // Both clients share the same settings: 4 s to connect and 60 s for a response. With 0
        // retries, a failed request goes straight to onFailure, and the 5000 ms pause between
        // retries never comes into play.
        syncClient = new SyncHttpClient(false, 80, 443);
        syncClient.addHeader("Accept", "text/html");
        syncClient.setConnectTimeout(4000);
        syncClient.setMaxRetriesAndTimeout(0, 5000);
        syncClient.setResponseTimeout(60000);
        asyncClient.addHeader("Accept", "text/html");
        asyncClient.setConnectTimeout(4000);
        asyncClient.setMaxRetriesAndTimeout(0, 5000);
        asyncClient.setResponseTimeout(60000);

        // A token fetch at construction happens only when no token is stored and a singleton
        // already exists.
        if (getToken().isEmpty() && instance != null) {
            final SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
            final ApiResponseHandler handlerToken = new ApiResponseHandler();

            // Social logins request a token with empty credentials, so auth sends no email or
            // password parameters. Once the token is saved, the stored social ids are replayed
            // through loginBySocial.
            if (settings.getByGid("auth_type").equals("social")) {
                requestToken("", "", new ApiResponseHandler(){
                    @Override
                    public void onSuccess(Map<String, Object> map, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                        handlerToken.onSuccess(map, errors, messages);
                        String serviceGid = settings.getByGid("social_service_gid");
                        String userId = settings.getByGid("social_user_id");

                        // requestToken saves the token before it calls this handler, so the social
                        // login below already runs with the new token.
                        loginBySocial(serviceGid, userId);

                        super.onSuccess(map, errors, messages);
                    }
                    @Override
                    public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                        handlerToken.onSuccess(i, headers, jsonObject);
                        super.onSuccess(i, headers, jsonObject);
                    }
                });
            } else {
                // Email logins reuse the credentials that saveAuth stored after the last
                // successful get_token.
                requestToken(settings.getByGid("email"), settings.getByGid("password"), handlerToken);
            }
        }
    }

    /**
     * Returns quietly when either id is empty or the users_connections module is not active.
     * Otherwise it calls the static login(String, String) of that module's class. Passing null as
     * the target works only because the method is static.
     */
    private void loginBySocial(String serviceGid, String userId) {
        if (serviceGid.isEmpty() || userId.isEmpty()) {
            return;
        }
        List<String> moduleList = Arrays.asList(Base.getActiveModules());
        if (!moduleList.contains("users_connections")) {
            return;
        }

        // The users_connections module is optional, so it is called by reflection
        try {
            Class<?> usersConnectionsClass = Class.forName("couk.basedating.datingpro.modules.users_connections.models.UsersConnections");
            Method login = usersConnectionsClass.getDeclaredMethod("login", String.class, String.class);
            login.invoke(null, serviceGid, userId);
        } catch (ClassNotFoundException e) {
            // Each reflection failure goes to the crash reporter instead of being thrown. That
            // includes an exception thrown inside login, which arrives wrapped in
            // InvocationTargetException.
            Base.reportCrash(e);
        } catch (NoSuchMethodException e) {
            Base.reportCrash(e);
        } catch (IllegalAccessException e) {
            Base.reportCrash(e);
        } catch (InvocationTargetException e) {
            Base.reportCrash(e);
        }
    }

    /**
     * Lazy creation is synchronized, so concurrent first calls build only one client.
     */
    public static synchronized ApiClient getInstance(){
        if (instance==null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * The context argument is ignored; it returns the same singleton as the no-argument form.
     */
    public static ApiClient getInstance(Context context){
        return getInstance();
    }

    /**
     * Converts a response body to a key-sorted map; a null or empty body is logged and yields an
     * empty map. An "error" array is rewritten as a map keyed by position, and each message is
     * shown as a toast. For example, {"error":["a","b"]} becomes error = {"0":"a","1":"b"} and
     * shows two toasts. Malformed JSON is reported and yields an empty map.
     */
    protected Map<String, Object> parseJSON(String strResult){
        if(strResult == null || strResult.isEmpty()){
            Log.e("DATINGAPI", "Empty response (check api output for error)");
            return new HashMap<>();
        }
        // A TreeMap type makes Gson return keys in sorted order; values it reads into Object come
        // back as Gson's generic types, so numbers arrive as Double.
        Type type = new TypeToken<TreeMap<String, Object>>(){}.getType();
        try {
            Map<String, Object> map = new Gson().fromJson(strResult, type);

            if (map.containsKey("error") && (map.get("error") instanceof ArrayList)) {
                Map<String, Object> errorMap = new HashMap<>();
                int i = 0;
                for (Object message : (ArrayList<Object>)map.get("error")) {
                    errorMap.put(String.valueOf(i), message);
                    Notifications.getInstance().toast(String.valueOf(message));

                    i++;
                }
                map.put("error", errorMap);
            }

            return map;
        } catch (IllegalStateException e) {
            Base.reportCrash(e);
        } catch (Exception e) {
            Base.reportCrash(e);
        }
        return new HashMap<>();
    }

    /**
     * Clears the fetching flag, then handles every queued request. The list is copied and cleared
     * first because post can add entries back to pendingRequests while the loop runs, and changing
     * the list being iterated would throw ConcurrentModificationException.
     */
    private void onTokenUpdate(){
        requestingToken = false;
        if(pendingRequests.size() > 0){
            ArrayList<ApiRequest> requests = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
            for (ApiRequest request : requests) {
                // Without a token a repost would ask for one again, so the caller hears of the failure.
                if (getToken().isEmpty()) {
                    // A failed request gets an empty error map and then onFinish, the same pair of
                    // calls a finished request gets.
                    request.handler.onFailure(new HashMap<String, Object>());
                    request.handler.onFinish();
                } else {
                    post(request);
                }
            }
        }
    }

    /**
     * ApiRequest does not override equals, so this check drops only the same object queued twice;
     * the new ApiRequest objects built in handleStatusCode are always added.
     */
    private void addPendingRequest(ApiRequest request){
        if(!pendingRequests.contains(request)){
            pendingRequests.add(request);
        }
    }

    /**
     * Drops every queued request without calling any of their handlers.
     */
    private void clearPendingRequests(){
        pendingRequests.clear();
    }

    public void post(String url, RequestParams params, ApiResponseHandler handler){
        post(url, params, handler, TYPE_ASYNC, false);
    }

    /**
     * The request is logged before it is sent, so params must not be null here.
     */
    public void post(String url, RequestParams params, ApiResponseHandler handler, int type, boolean repeat){
        writeToFile("Request: " + url);
        writeToFile("Params: " + params.toString());
        post(new ApiRequest(url, params, handler), type, repeat);
    }

    protected void post(final ApiRequest request) {
        post(request, TYPE_ASYNC, false);
    }

    protected void post(final ApiRequest request, int httpType, final boolean repeat){
        // With no connection the request is dropped after the connect screen opens, and its
        // handler gets no callback, not even onFinish.
        if(!Utils.isConnectedToInternet()){
            Base.getInstance().startBaseActivity("ConnectActivity");
            return;
        }
        // Marking the flag here makes every post that follows the get_token call wait in the queue
        // until onTokenUpdate runs.
        if("get_token".equals(request.url)){
            requestingToken = true;
        } else {
            if(requestingToken){
                addPendingRequest(request);
                return;
            } else {
                // getToken(request) returns empty when it had to start a fetch. In that case it
                // has already queued this request, which onTokenUpdate sends later, so returning
                // here does not lose it.
                String token = getToken(request);
                if(token.isEmpty()){
                    Log.e("DATINGAPI", "Can't get token");
                    return;
                }
                request.params.put("token", getToken());
            }
        }

        // The token in use at send time is captured so that a 401 can tell whether another request
        // has already refreshed it since.
        final String token = getToken();
        AsyncHttpResponseHandler handler = new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, String strResult) {
                writeToFile("Response (" + strResult.getBytes().length + " bytes): " + strResult);
                Map<String, Object> responseJSON = parseJSON(strResult);
                // The parsed map is delivered first, then the raw status, headers and body, so a
                // handler may use either form.
                request.handler.onSuccess(responseJSON);
                request.handler.onSuccess(i, headers, strResult);
            }
            @Override
            public void onFailure(int i, Header[] headers, String strResult, Throwable throwable) {
                // Only failures that carry a body go on to status handling, so a 401 with an empty
                // body never triggers a token refresh or a repost.
                if(strResult != null && !strResult.isEmpty()){
                    Map<String, Object> result = new HashMap<>();
                    // The error text joins the throwable's message with the body in parentheses,
                    // as "message(body)".
                    result.put("error", throwable.getMessage()+"("+strResult+")");
                    request.handler.onFailure(result);
                    handleStatusCode(i, request.url, request.params, token, request.handler, repeat);
                } else {
                    Log.e("DATINGAPI", "Fail. null response (" + request.url + ")");
                    Map<String, Object> result = new HashMap<>();
                    result.put("error", String.valueOf(throwable));
                    request.handler.onFailure(result);
                }
            }

            @Override
            public void onFinish() {
                request.handler.onFinish();
            }
        };
        try {
            if (TYPE_SYNC == httpType) {
                // In synchronous mode the callbacks run on the calling thread before post returns.
                handler.setUseSynchronousMode(true);
                syncClient.post(Base.getInstance().getApiUrl() + request.url, request.params, handler);
            } else if (TYPE_ASYNC == httpType) {
                Log.d("REQUEST", Base.getInstance().getApiUrl() + request.url);
                handler.setUseSynchronousMode(false);
                asyncClient.post(Base.getInstance().getApiUrl() + request.url, request.params, handler);
            } else {
                Log.e("DATINGAPI", "Wrong request type");
            }
        } catch (Exception ex) {
            // If sending throws, the crash is reported and the caller's handler is not called.
            Base.reportCrash(ex);
        }
    }

    /**
     * On a 401 there are three cases. If a token fetch is running, the request is queued for
     * onTokenUpdate. If the token has changed since the request was sent, it is reposted with the
     * newer token. Otherwise a new token is fetched, Base.init runs, and then the request is
     * reposted. Each repost sets repeat, so one request is resent at most once. For example, a
     * request sent with token A gets a 401 after another call saved token B: it is resent with B,
     * and if that also returns 401, a fresh token is fetched but no further repost is made.
     */
    private void handleStatusCode(int statusCode, final String url, final RequestParams params, final String tokenUsed, final ApiResponseHandler handler, final boolean repeat){
        switch (statusCode){
            case 401:
                Log.e("DATINGAPI", "401: " + url);

                if(requestingToken){
                    addPendingRequest(new ApiRequest(url, params, handler));
                } else if (!tokenUsed.equals(getToken())) {
                    if (!repeat) {
                        post(new ApiRequest(url, params, handler), TYPE_ASYNC, true);
                    }
                } else {
                    // Every success overload waits for Base.init and reposts whether init succeeds
                    // or fails. Every failure overload gives the original handler the error twice:
                    // once raw and once as a parsed map.
                    final ApiResponseHandler handlerToken = new ApiResponseHandler() {

                        @Override
                        public void onSuccess(Map<String, Object> map, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                            super.onSuccess(map, errors, messages);
                            Base.getInstance().init(new MobileResponseHandler() {

                                @Override
                                public void onSuccess() {
                                    if (!repeat) {
                                        post(new ApiRequest(url, params, handler), TYPE_ASYNC, true);
                                    }
                                }

                                @Override
                                public void onFailure(String[] messages) {
                                    if (!repeat) {
                                        post(new ApiRequest(url, params, handler), TYPE_ASYNC, true);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                            super.onSuccess(i, headers, jsonObject);
                            Base.getInstance().init(new MobileResponseHandler() {

                                @Override
                                public void onSuccess() {
                                    if (!repeat) {
                                        post(new ApiRequest(url, params, handler), TYPE_ASYNC, true);
                                    }
                                }

                                @Override
                                public void onFailure(String[] messages) {
                                    if (!repeat) {
                                        post(new ApiRequest(url, params, handler), TYPE_ASYNC, true);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSuccess(int i, Header[] headers, JSONArray jsonArray) {
                            super.onSuccess(i, headers, jsonArray);
                            Base.getInstance().init(new MobileResponseHandler() {

                                @Override
                                public void onSuccess() {
                                    if (!repeat) {
                                        post(new ApiRequest(url, params, handler), TYPE_ASYNC, true);
                                    }
                                }

                                @Override
                                public void onFailure(String[] messages) {
                                    if (!repeat) {
                                        post(new ApiRequest(url, params, handler), TYPE_ASYNC, true);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSuccess(int i, Header[] headers, String response) {
                            super.onSuccess(i, headers, response);
                            Base.getInstance().init(new MobileResponseHandler() {

                                @Override
                                public void onSuccess() {
                                    if (!repeat) {
                                        post(new ApiRequest(url, params, handler), TYPE_ASYNC, true);
                                    }
                                }

                                @Override
                                public void onFailure(String[] messages) {
                                    if (!repeat) {
                                        post(new ApiRequest(url, params, handler), TYPE_ASYNC, true);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(
                                int statusCode,
                                Header[] headers,
                                Throwable throwable,
                                JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            handler.onFailure(statusCode, headers, throwable, errorResponse);
                            handler.onFailure(
                                    parseJSON(
                                            errorResponse.toString()
                                    )
                            );
                        }

                        @Override
                        public void onFailure(
                                int statusCode,
                                Header[] headers,
                                Throwable throwable,
                                JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            handler.onFailure(statusCode, headers, throwable, errorResponse);
                            handler.onFailure(parseJSON(errorResponse.toString()));
                        }

                        @Override
                        public void onFailure(
                                int statusCode,
                                Header[] headers,
                                String response,
                                Throwable throwable) {
                            super.onFailure(statusCode, headers, response, throwable);
                            handler.onFailure(statusCode, headers, response, throwable);
                            handler.onFailure(parseJSON(response));
                        }
                    };
                    // Chooses between social and email token requests the same way the constructor
                    // does.
                    final SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();

                    if (settings.getByGid("auth_type").equals("social")) {
                        requestToken("", "", new ApiResponseHandler(){
                            @Override
                            public void onSuccess(Map<String, Object> map, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                                handlerToken.onSuccess(map, errors, messages);
                                String serviceGid = settings.getByGid("social_service_gid");
                                String userId = settings.getByGid("social_user_id");

                                loginBySocial(serviceGid, userId);

                                super.onSuccess(map, errors, messages);
                            }
                            @Override
                            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                                handlerToken.onSuccess(i, headers, jsonObject);
                                super.onSuccess(i, headers, jsonObject);
                            }
                        });
                    } else {
                        requestToken(settings.getByGid("email"), settings.getByGid("password"), handlerToken);
                    }
                }
                break;
            case 403:
                Log.e("DATINGAPI", "403: " + url);
                // A 403 sends the user to the users module's login screen and the request is not
                // retried.
                Base.getInstance().startModuleActivity("users", "LoginActivity");
                break;
            case 503:
                Log.e("DATINGAPI", "503: " + url);
                // On 503, 404 and any status other than 401 and 403, the caller has already
                // received onFailure and only a screen change, or nothing at all, follows.
                Base.getInstance().startBaseActivity("ConnectActivity");
                break;
            case 404:
                Log.e("DATINGAPI", "404: " + url);
                Base.getInstance().startBaseActivity("ErrorActivity");
                break;
        }
    }

    /**
     * Checks memory first, then shared preferences, and caches a stored value only when it is
     * non-empty; it returns "" when neither source has a token.
     */
    public String getToken() {
        if (token.isEmpty()) {
            String apiToken = Base.getApplicationSharedPreferences(SHARED_REFERENCE_API, Context.MODE_PRIVATE)
                    .getString(REFERENCE_KEY_TOKEN, "");
            if (!apiToken.isEmpty()) {
                token = apiToken;
            }
        }
        return token;
    }

    /**
     * With no token, this marks a fetch as running, queues the request, starts the token request
     * and returns the still-empty token. A caller must treat "" as meaning the request is already
     * queued, as post does.
     */
    public String getToken(ApiRequest request) {
        String token = getToken();
        if(!token.isEmpty()){
            return token;
        } else {
            requestingToken = true;
            addPendingRequest(request);
            // This handler adds nothing to the base class; the queued request is resent by
            // onTokenUpdate, not from here.
            ApiResponseHandler handler = new ApiResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                    super.onSuccess(i, headers, jsonObject);
                }
            };
            final SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
            final ApiResponseHandler handlerToken = handler;

            if (settings.getByGid("auth_type").equals("social")) {
                requestToken("", "", new ApiResponseHandler(){
                    @Override
                    public void onSuccess(Map<String, Object> map, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                        handlerToken.onSuccess(map, errors, messages);
                        String serviceGid = settings.getByGid("social_service_gid");
                        String userId = settings.getByGid("social_user_id");

                        loginBySocial(serviceGid, userId);

                        super.onSuccess(map, errors, messages);
                    }
                    @Override
                    public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                        handlerToken.onSuccess(i, headers, jsonObject);
                        super.onSuccess(i, headers, jsonObject);
                    }
                });
            } else {
                requestToken(settings.getByGid("email"), settings.getByGid("password"), handlerToken);
            }

            return token;
        }
    }

    /**
     * Changes only the in-memory copy; saveToken also stores the value in shared preferences.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Reads the token from data.token in either the map or the JSONObject form of the reply, and
     * saves it before calling the caller's handler. Every success and failure path ends with
     * onTokenUpdate, so the queue is always drained. If no token could be read and none was stored
     * before, the queued requests are failed rather than resent.
     */
    public void requestToken(String email, String password, final ApiResponseHandler handler) {
        auth(email, password, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> map, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (map.containsKey("data")) {
                    Map<String, Object> mapData = null;
                    try {
                        // If data is not an object, the cast throws; the error is reported and
                        // mapData stays null, so the missing-token log runs.
                        mapData = (Map<String, Object>) map.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                    if (mapData != null && mapData.containsKey("token")) {
                        saveToken(String.valueOf(mapData.get("token")));
                    } else {
                        Log.e("DATINGAPI", "Can not fetch api token from response");
                    }
                } else {
                    Log.e("DATINGAPI", "Can not fetch api token from response");
                }
                handler.onSuccess(map, errors, messages);
                super.onSuccess(map, errors, messages);
                onTokenUpdate();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    saveToken(response.getJSONObject("data").getString("token"));
                } catch (JSONException e) {
                    Base.reportCrash(e);
                }
                handler.onSuccess(statusCode, headers, response);
                super.onSuccess(statusCode, headers, response);
                onTokenUpdate();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.onFailure(statusCode, headers, throwable, errorResponse);
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onTokenUpdate();
            }

            @Override
            public void onFailure(Map<String, Object> map, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(map, errors, messages);
                super.onFailure(map, errors, messages);
                onTokenUpdate();
            }
        });
    }

    /**
     * clear() wipes every key in the api preferences file, not just the token. apply() writes to
     * disk in the background, while the in-memory copy updates at once.
     */
    public void saveToken(String token) {
        SharedPreferences.Editor editor = Base.getApplicationSharedPreferences(SHARED_REFERENCE_API, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.putString(REFERENCE_KEY_TOKEN, token);
        editor.apply();
        setToken(token);
    }

    /**
     * Does nothing unless both values are non-empty, so the failure paths in auth, which pass "",
     * leave the stored login untouched. A stored empty value counts as absent, so that row is
     * inserted again rather than updated.
     */
    private void saveAuth(String email, String password) {
        if (email.isEmpty() || password.isEmpty()) {
            return;
        }
        SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();

        if (!settings.getByGid("auth_type").isEmpty()) {
            settings.update("auth_type", "email");
        } else {
            settings.insert("auth_type", "email");
        }

        if (!settings.getByGid("email").isEmpty()) {
            settings.update("email", email);
        } else {
            settings.insert("email", email);
        }

        if (!settings.getByGid("password").isEmpty()) {
            settings.update("password", password);
        } else {
            settings.insert("password", password);
        }
    }

    /**
     * Credentials are sent only when both are non-empty; the social path passes "" for both and
     * gets a token without them. A successful reply stores the credentials and sets auth_type to
     * email before the caller's handler runs.
     */
    public void auth(final String email, final String password, final ApiResponseHandler handler) {
        RequestParams params = new RequestParams();
        if (!email.isEmpty() && !password.isEmpty()) {
            params.add("email", email);
            params.add("password", password);
        }
        post(new ApiRequest("get_token", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> map, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                saveAuth(email, password);

                handler.onSuccess(map, errors, messages);
                super.onSuccess(map, errors, messages);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                saveAuth(email, password);

                handler.onSuccess(statusCode, headers, response);
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                saveAuth("", "");

                handler.onFailure(statusCode, headers, throwable, errorResponse);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(Map<String, Object> map, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                saveAuth("", "");

                handler.onFailure(map, errors, messages);
                super.onFailure(map, errors, messages);
            }
        }), ApiClient.TYPE_ASYNC, false);
    }

    /**
     * Sent asynchronously with no repost flag, like every single-argument post.
     */
    public void getProperty(String gid, final ApiResponseHandler handler){
        RequestParams params = new RequestParams();
        params.put("gid", gid);
        post(new ApiRequest("properties/get_property", params, handler));
    }

    /**
     * On success the handler receives only the object under data; a reply without data is passed
     * whole to onFailure instead.
     */
    public void getPaymentSystem(String systemGid, final ApiResponseHandler handler){
        RequestParams params = new RequestParams();
        params.put("system_gid", systemGid);
        post(new ApiRequest("payments/get_system", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                if(response.containsKey("data")){
                    // The unchecked cast assumes data is a JSON object; any other value would
                    // throw ClassCastException here.
                    handler.onSuccess((Map<String, Object>) response.get("data"));
                } else {
                    handler.onFailure(response);
                }
                super.onSuccess(response);
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                handler.onFailure(response);
                super.onFailure(response);
            }
        }));
    }

    /**
     * The request carries no parameters of its own, only the token that post adds.
     */
    public void getCurrencies(final ApiResponseHandler handler){
        RequestParams params = new RequestParams();
        post(new ApiRequest("payments/get_currencies", params, handler), TYPE_ASYNC, false);
    }

    /**
     * Sets auth_type back to email and blanks the stored email, password and social ids. The saved
     * API token is left in place. Being static, it works without an ApiClient instance.
     */
    public static void resetLogins() {
        SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();

        if (!settings.getByGid("auth_type").isEmpty()) {
            settings.update("auth_type", "email");
        } else {
            settings.insert("auth_type", "email");
        }

        if (!settings.getByGid("email").isEmpty()) {
            settings.update("email", "");
        } else {
            settings.insert("email", "");
        }

        if (!settings.getByGid("password").isEmpty()) {
            settings.update("password", "");
        } else {
            settings.insert("password", "");
        }

        if (!settings.getByGid("social_service_gid").isEmpty()) {
            settings.update("social_service_gid", "");
        } else {
            settings.insert("social_service_gid", "");
        }

        if (!settings.getByGid("social_user_id").isEmpty()) {
            settings.update("social_user_id", "");
        } else {
            settings.insert("social_user_id", "");
        }

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * On first use it opens response_log.txt in app-private storage and keeps that writer for
     * later calls; MODE_PRIVATE replaces any file left from an earlier run. A write failure is
     * reported instead of thrown.
     */
    private void writeToFile(String data) {
        if (!writeLog) {
            return;
        }
        try {
            if (outputStreamWriter == null)
                outputStreamWriter = new OutputStreamWriter(context.openFileOutput("response_log.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(data + "\n\n");
        }
        catch (IOException e) {
            Base.reportCrash(e);
        }
    }
}
