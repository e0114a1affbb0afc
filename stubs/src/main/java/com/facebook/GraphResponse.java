// Stand-in for the Facebook SDK's Graph API reply (com.facebook.GraphResponse): the object that
// GraphRequest hands to its callback beside the parsed JSON, with the error text when there is one.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject object;
    final String error;

    GraphResponse(JSONObject object, String error) {
        this.object = object;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return object;
    }
}
