/*
 * Base callback for like-me results whose overloads all do nothing; callers override only the
 * variants they need, and any overload left alone ignores its arguments.
 */
package couk.basedating.datingpro.modules.like_me.handlers;

import couk.basedating.datingpro.modules.users.models.User;

public class LikeMeResponseHandler {
    public void onSuccess(boolean isMatch) {
    }

    public void onSuccess() {
    }

    public void onSuccess(String[] respMessages) {
    }

    public void onFailure(String[] respMessages) {
    }

    public void onSuccess(User[] users) {
    }

    public void onSuccess(User[] users, int total) {
    }
}
