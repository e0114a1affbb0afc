/*
 * Wraps each services endpoint in one method that builds request parameters, posts them through
 * the shared ApiClient and turns the parsed reply into a call on the caller's
 * ServicesResponseHandler. Every reply is handled in the same order: server error texts go to
 * onFailure first, then a missing payload key is handled, then the payload is cast and mapped into
 * models through ServiceFabric or UserService, with cast and parse exceptions passed to
 * Base.reportCrash. A transport-level failure always reaches the caller as onFailure with
 * Base.getApiError(). The payment path also passes the returned price to the AuthUser singleton's
 * writeOff before reporting success.
 */
package couk.basedating.datingpro.modules.services.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.datingpro.modules.services.handlers.ServicesResponseHandler;
import couk.basedating.datingpro.modules.services.models.Service;
import couk.basedating.datingpro.modules.services.models.ServiceFabric;
import couk.basedating.datingpro.modules.services.models.UserService;
import couk.basedating.datingpro.modules.users.models.AuthUser;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lazily created singleton with no instance fields, so one object can serve every request.
 */
public class ServicesApiClient {

    private static final String ERROR_API_GID 					= "SERVICES_API";
    private static ServicesApiClient instance                   = null;
    /**
     * Endpoint paths handed to ApiClient.post, one for each public request method below.
     */
    private static final String getServicesMethod 	            = "services/buy_list";
    private static final String getServiceMethod 	            = "services/get";
    private static final String getMyServicesMethod             = "services/my";
    private static final String paymentMethod                 	= "services/form";
    private static final String activateServiceMethod           = "services/user_service_activate";

    /**
     * Synchronized so two threads calling this for the first time still end up sharing a single
     * instance.
     */
    public static synchronized ServicesApiClient getInstance() {
        if (instance == null) {
            instance = new ServicesApiClient();
        }
        return instance;
    }

    /**
     * Fetches one service by gid and delivers it through onSuccess(Service). Unlike the list
     * calls, a reply without a "data" key counts as a failure here.
     */
    public void getService(String gid, final ServicesResponseHandler responseHandler) {

        RequestParams params = new RequestParams();
        params.put("gid", gid);

        ApiClient.getInstance().post(getServiceMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {

                // Server errors take precedence over any payload; each ApiMessage text becomes one
                // array entry, so two errors give a two-element array.
                if (!errors.isEmpty()) {
                    ArrayList<String> errorList = new ArrayList<>();
                    for (ApiMessage errorMessage: errors) {
                        errorList.add(errorMessage.getText());
                    }
                    responseHandler.onFailure(errorList.toArray(new String[errorList.size()]));
                    errorList.clear();

                } else if (!data.containsKey("data")) {
                    responseHandler.onFailure(Base.getApiError());

                } else {
                    Map<String, Object> serviceData = null;

                    try {
                        // A payload that is not a Map fails this cast; the exception is reported
                        // and serviceData stays null.
                        serviceData = (Map<String, Object>) data.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }

                    // A null or uncastable payload becomes an empty map, which loadService rejects
                    // with "Invalid service data", so the caller gets onFailure with that message.
                    if (serviceData == null) {
                        serviceData = new LinkedTreeMap<>();
                    }

                    try {
                        responseHandler.onSuccess(ServiceFabric.loadService(serviceData));
                    } catch (Exception e) {
                        Base.reportCrash(e);
                        // The failure text prefers the exception's message and falls back to the
                        // first generic API error string.
                        responseHandler.onFailure(new String[]{e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]});
                    }
                }

                // The base handler runs after the caller's callback, whichever branch was taken.
                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                responseHandler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }

        });

    }


    /**
     * Lists services available to buy. A reply without a "data" key gives an empty array through
     * onSuccess rather than a failure.
     */
    public void getServices(final ServicesResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getServicesMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {

                if (!errors.isEmpty()) {
                    ArrayList<String> errorList = new ArrayList<>();
                    for (ApiMessage errorMessage: errors) {
                        errorList.add(errorMessage.getText());
                    }
                    responseHandler.onFailure(errorList.toArray(new String[errorList.size()]));
                    errorList.clear();

                } else if (!data.containsKey("data")) {
                    responseHandler.onSuccess(new Service[]{});

                } else {
                    ArrayList<Object> servicesData = null;

                    try {
                        // A non-list value fails this cast; it is reported and then treated as an
                        // empty list.
                        servicesData = (ArrayList<Object>) data.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }

                    if (servicesData == null) {
                        servicesData = new ArrayList<>();
                    }

                    try {
                        // One malformed element makes loadServices throw, so the whole list is
                        // reported as a failure rather than partially delivered.
                        responseHandler.onSuccess(ServiceFabric.loadServices(servicesData));
                    } catch (Exception e) {
                        Base.reportCrash(e);
                        responseHandler.onFailure(new String[]{e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]});
                    }

                    // This list is the same object still held in data, so the super.onSuccess call
                    // below sees it empty.
                    servicesData.clear();
                }

                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                responseHandler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }

        });

    }

    /**
     * Fetches the services the user holds. The payload is a map whose keys are ignored and whose
     * values are each loaded as a UserService.
     */
    public void getMyServices(final ServicesResponseHandler responseHandler) {

        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getMyServicesMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {

                if (!errors.isEmpty()) {
                    ArrayList<String> errorList = new ArrayList<>();
                    for (ApiMessage errorMessage: errors) {
                        errorList.add(errorMessage.getText());
                    }
                    responseHandler.onFailure(errorList.toArray(new String[errorList.size()]));
                    errorList.clear();

                } else if (!data.containsKey("data")) {
                    responseHandler.onSuccess(new UserService[]{});

                } else {
                    Map<String, Object> myServicesData = null;

                    try {
                        myServicesData = (Map<String, Object>) data.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }

                    if (myServicesData == null) {
                        myServicesData = new LinkedTreeMap<>();
                    }

                    // An empty map and a missing "data" key both produce an empty array through
                    // onSuccess.
                    if (myServicesData.isEmpty()) {
                        responseHandler.onSuccess(new UserService[]{});

                    } else {
                        ArrayList<UserService> services = new ArrayList<>();

                        // Each entry is loaded on its own, so a bad entry is reported and skipped
                        // while the rest are still delivered; three entries with one non-map value
                        // yield two UserService objects.
                        for (Map.Entry<String, Object> service: myServicesData.entrySet()) {
                            try {
                                services.add(new UserService().load((Map<String, Object>) service.getValue()));
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                        }

                        responseHandler.onSuccess(services.toArray(new UserService[services.size()]));

                        services.clear();
                    }

                    myServicesData.clear();
                }

                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                responseHandler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }

        });

    }

    /**
     * Activates a held service by sending its id and gid, and reports the server's "messages"
     * value back through onSuccess(String[]).
     */
    public void activateService(UserService service, final ServicesResponseHandler responseHandler) {

        RequestParams params = new RequestParams();
        params.put("id_user_service", service.getId());
        params.put("get", service.getGid());

        ApiClient.getInstance().post(activateServiceMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {

                if (!errors.isEmpty()) {
                    ArrayList<String> errorList = new ArrayList<>();
                    for (ApiMessage errorMessage: errors) {
                        errorList.add(errorMessage.getText());
                    }
                    responseHandler.onFailure(errorList.toArray(new String[errorList.size()]));
                    errorList.clear();

                } else if (!data.containsKey("messages")) {
                    responseHandler.onFailure(Base.getApiError());

                } else {
                    ArrayList<String> responseMessages = new ArrayList<>();

                    try {
                        // String.valueOf turns the whole value into a single string, so a list
                        // such as ["Activated"] arrives as the one entry "[Activated]".
                        responseMessages.add(String.valueOf(data.get("messages")));
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }

                    responseHandler.onSuccess(responseMessages.toArray(new String[responseMessages.size()]));

                    responseMessages.clear();
                }

                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                responseHandler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }

        });

    }

    /**
     * Buys a service with payment type fixed to "account", optionally activating it at once.
     */
    public void payment(String serviceGid, boolean activateImmediately, final ServicesResponseHandler responseHandler) {

        RequestParams params = new RequestParams();
        params.put("service_gid", serviceGid);
        params.put("activate_immediately", activateImmediately);
        params.put("payment_type", "account");

        ApiClient.getInstance().post(paymentMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {

                if (!errors.isEmpty()) {
                    ArrayList<String> errorList = new ArrayList<>();
                    for (ApiMessage errorMessage: errors) {
                        errorList.add(errorMessage.getText());
                    }
                    responseHandler.onFailure(errorList.toArray(new String[errorList.size()]));
                    errorList.clear();

                } else if (!data.containsKey("data")) {
                    responseHandler.onFailure(Base.getApiError());

                } else {
                    Map<String, Object> returnData = null;

                    try {
                        returnData = (Map<String, Object>) data.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }

                    if (returnData == null) {
                        returnData = new LinkedTreeMap<>();
                    }

                    // A reply without "price" goes to onFailure; the check further down then keeps
                    // onSuccess from also firing, so each reply produces exactly one callback.
                    if (!returnData.containsKey("price")) {
                        responseHandler.onFailure(Base.getApiError());

                    } else {
                        // If the price cannot be parsed it stays 0.0 and that value is still
                        // passed to writeOff; "12.5" would be passed as 12.5.
                        Double price = 0.0;
                        try {
                            price = Double.parseDouble(String.valueOf(returnData.get("price")));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }

                        // Runs before the caller's onSuccess, so the caller is notified only after
                        // writeOff has been called.
                        AuthUser.getInstance().writeOff(price);
                    }

                    ArrayList<String> responseMessages = null;

                    if (data.containsKey("messages")) {
                        try {
                            // A non-list "messages" value is reported and replaced with an empty
                            // list, so success then carries no messages.
                            responseMessages = (ArrayList<String>) data.get("messages");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                    }

                    if (responseMessages == null) {
                        responseMessages = new ArrayList<>();
                    }

                    // Repeats the price check so onSuccess fires only on the branch where writeOff
                    // ran.
                    if (returnData.containsKey("price")) {
                        responseHandler.onSuccess(responseMessages.toArray(new String[responseMessages.size()]));
                    }

                    responseMessages.clear();
                    returnData.clear();
                }

                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                responseHandler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }

        });

    }

}
