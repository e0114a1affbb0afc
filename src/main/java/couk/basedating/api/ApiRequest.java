/*
 * Holds one call's endpoint path, form parameters and callback, so ApiClient can queue it and
 * resend it later unchanged.
 */
package couk.basedating.api;

import com.loopj.android.http.RequestParams;

import couk.basedating.api.handlers.ApiResponseHandler;

class ApiRequest {
    public String url;
    public RequestParams params;
    public ApiResponseHandler handler;

    public ApiRequest(String url, RequestParams params, ApiResponseHandler handler) {
        this.url = url;
        this.params = params;
        this.handler = handler;
    }
}
