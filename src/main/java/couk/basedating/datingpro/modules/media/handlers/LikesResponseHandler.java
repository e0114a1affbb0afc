/*
 * Callbacks for like requests with empty defaults, so a subclass overrides only what it needs.
 */
package couk.basedating.datingpro.modules.media.handlers;

public class LikesResponseHandler {
    public void onSuccess() {}
    public void onSuccess(String[] messages) {}
    public void onFailure(String[] errors) {}
}
