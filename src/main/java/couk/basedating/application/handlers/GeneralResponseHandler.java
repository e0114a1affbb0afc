/*
 * Callback base with empty success and failure hooks; callers override only the overloads they
 * need.
 */
package couk.basedating.application.handlers;

public class GeneralResponseHandler {

    public void onSuccess() {}

    public void onSuccess(String[] message) {}

    public void onSuccess(boolean[] data) {}

    public void onFailure(String[] message) {}
}
