/*
 * Wraps the packages endpoints of the shared ApiClient: fetching one package, the package list and
 * the user's own packages, and paying for a package from the account balance. Each method posts
 * form parameters with a response handler that turns the reply into a PackagesResponseHandler
 * callback. Success replies are handled in a fixed order. API errors become onFailure with their
 * texts; otherwise the "data" entry is cast, a failed cast is reported and replaced by an empty
 * container, and parsed models or messages go to onSuccess. Transport failures always become
 * onFailure with the generic API error, and the base handler's own callback runs after the
 * caller's.
 */
package couk.basedating.datingpro.modules.packages.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.datingpro.modules.packages.handlers.PackagesResponseHandler;
import couk.basedating.datingpro.modules.packages.models.Package;
import couk.basedating.datingpro.modules.packages.models.PackageFabric;
import couk.basedating.datingpro.modules.packages.models.UserPackage;
import couk.basedating.datingpro.modules.users.models.AuthUser;

import java.util.ArrayList;
import java.util.Map;

public class PackagesApiClient {
    private static final String ERROR_API_GID = "PACKAGES_API";

    /**
     * Lazily created single instance; getInstance is synchronized so that concurrent first calls
     * share one object.
     */
    private static PackagesApiClient instance;
    /**
     * Endpoint paths passed to ApiClient.post.
     */
    private static final String paymentMethod = "packages/package";
    private static final String getPackageMethod = "packages/get";
    private static final String getMyPackagesMethod = "packages/my";
    private static final String getPackagesMethod = "packages/index";

    public static synchronized PackagesApiClient getInstance() {
        if (instance == null) instance = new PackagesApiClient();

        return instance;
    }

    public void getPackage(String gid, final PackagesResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The package is requested by its gid.
        params.put("gid", gid);

        ApiClient.getInstance().post(getPackageMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Server-side errors win over any data: every error text is passed on in one array
                // and no model is parsed.
                if (!errors.isEmpty()) {
                    ArrayList<String> errorText = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        errorText.add(error.getText());
                    }
                    handler.onFailure(errorText.toArray(new String[errorText.size()]));
                    errorText.clear();
                } else if (!data.containsKey("data")) {
                    // A single package is required, so a missing "data" entry is a failure here,
                    // while the list calls report an empty result instead.
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> rawData = null;
                    try {
                        // If "data" is not a map the cast throws; the crash is reported and an
                        // empty map is handed to PackageFabric instead.
                        rawData = (Map<String, Object>) data.get("data");
                    } catch (Exception error) {
                        Base.reportCrash(error);
                    }
                    if (rawData == null) rawData = new LinkedTreeMap<>();
                    try {
                        // A parsing exception is reported and turned into a failure carrying its
                        // message, or the first generic API error text when the message is null.
                        handler.onSuccess(PackageFabric.loadPackage(rawData));
                    } catch (Exception error) {
                        Base.reportCrash(error);
                        handler.onFailure(new String[]{error.getMessage() != null ? error.getMessage() : Base.getApiError()[0]});
                    }
                    // The raw map is cleared only after the handler has been called.
                    rawData.clear();
                }
                // The base handler runs last in every branch.
                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // A failed request always reaches the caller as the generic API error, whatever
                // the reply held.
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }

    public void getPackages(final PackagesResponseHandler handler) {
        final RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getPackagesMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorText = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        errorText.add(error.getText());
                    }
                    handler.onFailure(errorText.toArray(new String[errorText.size()]));
                    errorText.clear();
                } else if (!data.containsKey("data")) {
                    // No "data" entry means no packages: success with an empty array.
                    handler.onSuccess(new Package[0]);
                } else {
                    ArrayList<Map<String, Object>> rawData = null;
                    try {
                        // The list reply must be an ArrayList; anything else is reported and
                        // treated as an empty list.
                        rawData = (ArrayList<Map<String, Object>>) data.get("data");
                    } catch (Exception error) {
                        Base.reportCrash(error);
                    }
                    if (rawData == null) rawData = new ArrayList<>();
                    try {
                        handler.onSuccess(PackageFabric.loadPackages(rawData));
                    } catch (Exception error) {
                        Base.reportCrash(error);
                        handler.onFailure(new String[]{error.getMessage() != null ? error.getMessage() : Base.getApiError()[0]});
                    }
                    rawData.clear();
                }
                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }

    public void getMyPackages(final PackagesResponseHandler handler) {
        final RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getMyPackagesMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorsText = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        errorsText.add(error.getText());
                    }
                    handler.onFailure(errorsText.toArray(new String[errorsText.size()]));
                    errorsText.clear();
                } else if (!data.containsKey("data")) {
                    handler.onSuccess(new UserPackage[0]);
                } else {
                    Map<String, Object> rawData = null;
                    try {
                        rawData = (Map<String, Object>) data.get("data");
                    }catch (Exception error){
                        Base.reportCrash(error);
                    }
                    if (rawData == null) rawData = new LinkedTreeMap<>();
                    // An empty or unreadable map yields success with no packages.
                    if (rawData.isEmpty()) {
                        handler.onSuccess(new UserPackage[0]);
                    } else {
                        ArrayList<UserPackage> userPackages = new ArrayList<>();
                        // Each value of the data map is one user package. An entry that fails to
                        // load is reported and skipped, so three entries with one bad one yield
                        // two packages.
                        for (Map.Entry<String, Object> rp : rawData.entrySet()) {
                            try {
                                userPackages.add(new UserPackage().load((Map<String, Object>) rp.getValue()));
                            }catch (Exception error){
                                Base.reportCrash(error);
                            }
                        }
                        handler.onSuccess(userPackages.toArray(new UserPackage[userPackages.size()]));
                        userPackages.clear();
                    }
                    rawData.clear();
                }
                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }

    public void payment(String gid, final PackagesResponseHandler handler) {
        RequestParams params = new RequestParams();

        // Payment always uses the account balance as its payment type.
        params.put("package_gid", gid);
        params.put("payment_type", "account");

        ApiClient.getInstance().post(paymentMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorText = new ArrayList<>();
                    for (ApiMessage error : errors) {
                        errorText.add(error.getText());
                    }
                    handler.onFailure(errorText.toArray(new String[errorText.size()]));
                    errorText.clear();
                } else if (!data.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> rawData = null;
                    try {
                        rawData = (Map<String, Object>) data.get("data");
                    } catch (Exception error) {
                        Base.reportCrash(error);
                    }
                    if (rawData == null) rawData = new LinkedTreeMap<>();
                    // A successful payment reply must report the charged price; without it the
                    // call fails.
                    if (!rawData.containsKey("price")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        Double price = null;
                        try {
                            // Going through String.valueOf accepts the price as either a number or
                            // a numeric string, e.g. 9.99 or "9.99". A null value becomes "null"
                            // and fails to parse, which leaves price null.
                            price = Double.parseDouble(String.valueOf(rawData.get("price")));
                        } catch (Exception error) {
                            Base.reportCrash(error);
                        }
                        if (price == null) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            // The price is deducted from the locally held user balance as soon as
                            // it parses, before the nested "messages" check, so both outcomes
                            // below follow the deduction.
                            AuthUser.getInstance().writeOff(price);
                            if (rawData.containsKey("messages")) {
                                // A "messages" entry inside data is reported as a failure.
                                handler.onFailure(Base.getApiError());
                            } else {
                                ArrayList<String> messagesText = new ArrayList<>();
                                // Top-level messages are passed on as a single string, so
                                // onSuccess gets an array of zero or one element.
                                if (data.containsKey("messages")) {
                                    try {
                                        messagesText.add(String.valueOf(data.get("messages")));
                                    } catch (Exception error) {
                                        Base.reportCrash(error);
                                    }
                                }
                                handler.onSuccess(messagesText.toArray(new String[messagesText.size()]));
                                messagesText.clear();
                            }
                        }
                    }
                    rawData.clear();
                }
                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errors, messages);
            }
        });
    }
}
