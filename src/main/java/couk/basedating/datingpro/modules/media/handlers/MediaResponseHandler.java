/*
 * Callbacks for media requests with empty defaults. The gallery fetch calls both Media[]
 * overloads, while saving and deleting use the String[] one.
 */
package couk.basedating.datingpro.modules.media.handlers;

import couk.basedating.datingpro.modules.media.models.Media;

public class MediaResponseHandler {
    public void onSuccess() {}
    public void onSuccess(Media[] medias) {}
    public void onSuccess(Media[] medias, int count) {}
    public void onSuccess(String[] messages) {}
    public void onFailure(String[] errors) {}
}
