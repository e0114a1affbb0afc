/*
 * Callback base for spam API calls; every method is an empty default, so callers override only the
 * overloads they need.
 */
package couk.basedating.datingpro.modules.spam.handlers;

import couk.basedating.datingpro.modules.spam.models.Reason;

public class SpamResponseHandler {

    public SpamResponseHandler() {

    }

    public void onSuccess() {

    }
    public void onSuccess(final String[] messages) {

    }
    public void onSuccess(final Reason[] reasons) {

    }
    public void onFailure(final String[] messages) {

    }
}
