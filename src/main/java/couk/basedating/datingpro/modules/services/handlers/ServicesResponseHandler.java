/*
 * Callback base class whose overloads all do nothing, so callers override only the result shapes
 * they expect; ServicesApiClient picks the overload from the type it delivers.
 */
package couk.basedating.datingpro.modules.services.handlers;

import couk.basedating.datingpro.modules.services.models.Service;
import couk.basedating.datingpro.modules.services.models.UserService;

public class ServicesResponseHandler {

    public void onSuccess() {}

    public void onSuccess(int responseInt) {}

    public void onSuccess(Service responseService) {}

    public void onSuccess(Service[] responseServices) {}

    public void onSuccess(UserService[] responseServices) {}

    public void onSuccess(String[] messages) {}

    public void onFailure(String[] errors) {}

}
