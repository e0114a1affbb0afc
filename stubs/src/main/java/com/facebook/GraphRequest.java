// Stand-in for the Facebook SDK's Graph API request (com.facebook.GraphRequest), for the /me
// request alone: it answers, on the main thread, with the fields asked for ("fields" parameter)
// of the one account the settings name (facebook_account_id, _name, _email), and only for that
// account's token; any other token gets an error reply with no object.
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the /me reply locally from the app's facebook_account_* string resources, not from Graph
 * API servers. first_name and last_name split the name at its last space, so "Ann Lee Ray" gives
 * "Ann Lee" and "Ray". Empty settings are left out.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Unlike the SDK's executeAsync, which sends a network request and returns a
     * GraphRequestAsyncTask, this one answers on the main looper and returns nothing.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = executeMe();
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    private GraphResponse executeMe() {
        Context context = FacebookSdk.getApplicationContext();
        String id = setting(context, "facebook_account_id");
        String token = setting(context, "facebook_account_token");
        if (accessToken == null || id.isEmpty() || !token.equals(accessToken.getToken())) {
            return new GraphResponse(null, "Invalid OAuth access token.");
        }
        String name = setting(context, "facebook_account_name").trim();
        int space = name.lastIndexOf(' ');
        JSONObject me = new JSONObject();
        try {
            put(me, "id", id);
            put(me, "name", name);
            put(me, "first_name", space > 0 ? name.substring(0, space) : name);
            put(me, "last_name", space > 0 ? name.substring(space + 1) : "");
            put(me, "email", setting(context, "facebook_account_email"));
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
        return new GraphResponse(me, null);
    }

    private void put(JSONObject me, String field, String value) throws JSONException {
        if (value.isEmpty() || !requested(field)) {
            return;
        }
        me.put(field, value);
    }

    private boolean requested(String field) {
        String fields = parameters == null ? null : parameters.getString("fields");
        if (fields == null || fields.isEmpty()) {
            return field.equals("id") || field.equals("name");
        }
        for (String f : fields.split(",")) {
            if (f.trim().equals(field)) {
                return true;
            }
        }
        return false;
    }

    static String setting(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
