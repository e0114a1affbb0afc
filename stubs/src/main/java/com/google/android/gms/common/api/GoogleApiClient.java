// Stand-in for Play services' GoogleApiClient (not served): keeps the APIs it was built with and its
// connected state; no Play services process is reached.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
    private final Map<Api, Object> apis;
    private boolean connected;

    private GoogleApiClient(Map<Api, Object> apis) {
        this.apis = apis;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasApi(Api api) {
        return apis.containsKey(api);
    }

    public Object getOptions(Api api) {
        return apis.get(api);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }

    public static class Builder {
        private final Map<Api, Object> apis = new HashMap<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apis.put(api, null);
            return this;
        }

        public Builder addApi(Api api, Object options) {
            apis.put(api, options);
            return this;
        }

        /**
         * Ignores both arguments, unlike Google's builder, which ties the connection to the
         * activity's lifecycle.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * Connected as soon as built, synchronously; Google's build() does not connect unless
         * auto-managed.
         */
        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(apis);
            client.connect();
            return client;
        }
    }
}
