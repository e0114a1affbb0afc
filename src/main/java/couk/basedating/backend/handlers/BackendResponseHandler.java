/*
 * Base callback with empty hooks for success with or without data, failure with error strings, and
 * finish; a caller overrides only the cases it needs.
 */
package couk.basedating.backend.handlers;

import java.util.Map;

public class BackendResponseHandler {

    public void onSuccess() {
    }

    public void onSuccess(Map<String, Object> data) {
    }

    public void onFailure(String[] errors) {
    }

    public void onFinish() {
    }
}
