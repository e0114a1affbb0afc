/*
 * Wraps the users-related server calls. Each public method fills a loopj RequestParams and posts
 * it to one of the fixed endpoint paths through the shared ApiClient; login instead goes through
 * requestToken. An anonymous ApiResponseHandler then turns the reply into calls on the caller's
 * UsersResponseHandler. Reply handling follows one pattern: a non-empty error list becomes
 * onFailure with the error texts, a missing expected key becomes onFailure with
 * Base.getApiError(), and otherwise nested maps are cast and loaded into User, Section or
 * BaseField objects, with cast failures reported through Base.reportCrash and replaced by empties.
 * Each wrapping handler finishes by calling its superclass callback with the original response.
 */
package couk.basedating.datingpro.modules.users.api;

import android.graphics.Bitmap;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.application.fieldeditor.BaseField;
import couk.basedating.application.fieldeditor.FieldFabric;
import couk.basedating.application.fieldeditor.Section;
import couk.basedating.application.models.Language;
import couk.basedating.application.models.Settings;
import couk.basedating.application.util.Utils;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;
import couk.basedating.datingpro.modules.users.models.User;
import couk.basedating.datingpro.modules.users.models.UserType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only constants and the singleton reference, so no state is kept between calls; all
 * per-request data lives in the RequestParams and the anonymous handler each method creates.
 */
public class UsersApiClient {
    private static final String ERROR_API_GID = "USERS_API";
    /**
     * Defaults for the getUsers overloads, sent as "page" and "items_on_page": with no arguments
     * the first page of 12 users is requested.
     */
    private static final int pageDefault = 1;
    private static final int perPageDefault = 12;

    /**
     * Endpoint paths passed as the first argument to ApiClient.post. saveMethod serves both save
     * and saveSection, and settingsMethod serves both changeEmail and changePassword; the flag
     * parameter each of those methods adds is what tells the two requests apart.
     */
    private static final String viewMethod = "users/view";
    private static final String searchMethod = "users/search";
    private static final String saveMethod = "users/save";
    private static final String registerMethod = "users/registration";
    private static final String logoutMethod = "users/logout";
    private static final String settingsMethod = "users/settings";
    private static final String confirmMethod = "users/confirm";
    private static final String profileMethod = "users/profile";
    private static final String availableUserActivateInSearchMethod = "users/available_user_activate_in_search";
    private static final String activateUserActivateInSearchMethod = "users/activate_user_activate_in_search";
    private static final String featuredMethod = "users/featured";
    private static final String newRegisteredMethod = "users/new_registered";
    private static final String getMapMethod = "users/getMap";

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static UsersApiClient instance = null;
    /**
     * The synchronized modifier makes the null check and the assignment one step, so two threads
     * calling this at the same moment cannot each build their own instance.
     */
    public static synchronized UsersApiClient getInstance() {
        if (instance == null) {
            instance = new UsersApiClient();
        }
        return instance;
    }

    /**
     * Sends "user_id" to getMapMethod and leaves the whole response to the caller's handler.
     */
    public void getMap(int userId, ApiResponseHandler handler) {
        RequestParams p = new RequestParams();
        p.put("user_id", userId);

        ApiClient.getInstance().post(getMapMethod, p, handler);
    }

    /**
     * Posts "id" to the view endpoint and expects a reply whose "data" map holds a "user" map and,
     * optionally, a "sections" map. Three different failures are possible: server errors give
     * their texts, a missing "data" gives the generic API error, and a missing "user" or a user
     * whose id loads as 0 gives an empty message array. On success the handler receives the user
     * and then the user with its sections.
     */
    public void getUser(int id, final UsersResponseHandler handler) {
        RequestParams p = new RequestParams();
        p.put("id", id);
        ApiClient.getInstance().post(viewMethod, p, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                // Errors are checked first, so any reported error wins even when the reply also
                // carries a user.
                if (!errs.isEmpty()) {
                    ArrayList<String> s = new ArrayList<>();
                    for (ApiMessage item : errs) {
                        s.add(item.getText());
                    }
                    handler.onFailure(s.toArray(new String[s.size()]));
                    s.clear();
                } else if (!data.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> d = null;
                    try {
                        // A value under "data" that is not a map fails the cast here; the failure
                        // is reported and then treated like an absent map by the fallback below.
                        d = (Map<String, Object>)data.get("data");
                    } catch(Exception ex) {
                        Base.reportCrash(ex);
                    }
                    if (d == null) {
                        // An empty map instead of null lets the containsKey check below fail
                        // normally rather than throw, so a bad "data" value ends in onFailure with
                        // no messages.
                        d = new LinkedTreeMap();
                    }

                    if (!d.containsKey("user")) {
                        handler.onFailure(new String[0]);
                    } else {
                        // If load throws part way, u keeps whatever was set before the failure;
                        // the id check that follows is what decides whether the user is usable.
                        User u = new User();
                        try {
                            u.load((Map<String, Object>)d.get("user"));
                        } catch(Exception ex) {
                            Base.reportCrash(ex);
                        }
                        // An id of 0 is rejected with an empty message array rather than the
                        // generic API error, so the caller sees a failure with no text to show.
                        if (u.getId() == 0) {
                            handler.onFailure(new String[0]);
                        } else {
                            Map<String, Object> sections = null;
                            try {
                                sections = (Map<String, Object>)d.get("sections");
                            } catch(Exception ex) {
                                Base.reportCrash(ex);
                            }
                            if (sections == null) {
                                sections = new LinkedTreeMap();
                            }
                            ArrayList<Section> sectionList = new ArrayList<Section>();
                            // One Section per entry of the sections map, in the map's iteration
                            // order; the keys themselves are not used. An entry that fails to load
                            // is reported and skipped, so the array can be shorter than the map.
                            for(Map.Entry<String, Object> entry : sections.entrySet()) {
                                try {
                                    sectionList.add(new Section().load((Map<String, Object>)entry.getValue()));
                                } catch (Exception ex) {
                                    Base.reportCrash(ex);
                                }
                            }
                            // This empties the sections map inside the response before
                            // super.onSuccess sees it. The Section objects are already built and
                            // kept in sectionList.
                            sections.clear();
                            // Both overloads are called one after the other, so a handler that
                            // implements both sees the same user twice; the plain one always comes
                            // first.
                            handler.onSuccess(u);
                            handler.onSuccess(u, sectionList.toArray(new Section[sectionList.size()]));
                            // toArray has already copied the references into a new array, so
                            // clearing the list does not empty what the handler received.
                            sectionList.clear();
                        }
                    }

                    // Empties the nested "data" map inside the response before super.onSuccess is
                    // called with it; when d is the fallback map this has no effect on the
                    // response.
                    d.clear();
                }
                // Reached on every branch, error or not, and always after the caller's handler has
                // been told the outcome.
                super.onSuccess(data, errs, infos);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                // The error list passed in is ignored here; the caller always gets the generic API
                // error text on this path.
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errs, infos);
            }
        });
    }

    /**
     * Searches with no filter, the first page and 12 users per page.
     */
    public void getUsers(final UsersResponseHandler handler) {
        getUsers(new HashMap<String, String>(), pageDefault, perPageDefault, handler);
    }

    /**
     * Like the no-argument form but for the given page, still with no filter and 12 per page.
     */
    public void getUsers(int page, final UsersResponseHandler handler) {
        getUsers(new HashMap<String, String>(), page, perPageDefault, handler);
    }

    public void getUsers(HashMap<String, String> filter, int page, final UsersResponseHandler handler) {
        getUsers(filter, page, perPageDefault, handler);
    }

    /**
     * Copies every filter entry into the request, then adds "page" and "items_on_page"; because
     * those two are put after the filter, they take the place of any filter entries with the same
     * keys. The reply is read from data.page_data.total_rows for the count and data.users for the
     * list.
     */
    public void getUsers(HashMap<String, String> filter, int page, int perPage, final UsersResponseHandler handler) {
        RequestParams p = new RequestParams();
        for(Map.Entry<String, String> i : filter.entrySet()) {
            p.put(i.getKey(), i.getValue());
        }
        p.put("page", page);
        p.put("items_on_page", perPage);

        ApiClient.getInstance().post(searchMethod, p, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                if (!errs.isEmpty()) {
                    ArrayList<String> s = new ArrayList<>();
                    for (ApiMessage item : errs) {
                        s.add(item.getText());
                    }
                    handler.onFailure(s.toArray(new String[s.size()]));
                    s.clear();
                } else if (!data.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> d = null;
                    try {
                        d = (Map<String, Object>)data.get("data");
                    } catch(Exception ex) {
                        Base.reportCrash(ex);
                    }
                    if (d == null) {
                        d = new LinkedTreeMap();
                    }

                    // total starts at 0 so that a missing page_data, a missing total_rows or an
                    // unparsable value all end in the empty-result branch below.
                    int total = 0;
                    try {
                        Map<String, Object> pageData = (Map<String, Object>)d.get("page_data");
                        // The value is parsed from its string form as a float and then truncated,
                        // so both 37 and 37.0 give 37. A missing page_data throws inside this try
                        // and leaves total at 0.
                        float totalFl = Float.parseFloat(String.valueOf(pageData.get("total_rows")));
                        total = (int)totalFl;
                    } catch(Exception ex) {
                        Base.reportCrash(ex);
                    }

                    // A total of 0 short-circuits: the users list is not read even if present, and
                    // both overloads receive an empty array, the second with a count of 0.
                    if (total == 0) {
                        handler.onSuccess(new User[0]);
                        handler.onSuccess(new User[0], 0);
                    } else {
                        ArrayList<Map<String, Object>> usersData = null;
                        try {
                            // A value under "users" that is not a list fails this cast; the
                            // failure is reported and the empty fallback below produces an empty
                            // array despite a non-zero total.
                            usersData = (ArrayList<Map<String, Object>>)d.get("users");
                        } catch(Exception ex) {
                            Base.reportCrash(ex);
                        }
                        if (usersData == null) {
                            usersData = new ArrayList<>();
                        }
                        ArrayList<User> users = new ArrayList<User>();
                        for(Map<String, Object> ud : usersData) {
                            User u = new User();
                            try {
                                // A user is added only when load returns without throwing, so
                                // entries that fail to load are dropped and the array can be
                                // shorter than the reply's list.
                                users.add(u.load(ud));
                            } catch(Exception ex) {
                                Base.reportCrash(ex);
                            }
                        }
                        // Empties the users list inside the response once each entry has been
                        // loaded, before super.onSuccess receives that response.
                        usersData.clear();
                        // Each overload gets its own array from a separate toArray call. total is
                        // passed through from total_rows unchanged, so it need not match the array
                        // length: a reply with 12 users and total_rows 30.0 gives onSuccess(12
                        // users, 30).
                        handler.onSuccess(users.toArray(new User[users.size()]));
                        handler.onSuccess(users.toArray(new User[users.size()]), total);
                        users.clear();
                    }

                    d.clear();
                }
                super.onSuccess(data, errs, infos);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errs, infos);
            }
        });
    }


    /**
     * Saves the "personal" section of a user profile. Each value is sent only when set: id, region
     * and city and the two ages when above 0, looking-for type, nickname and country when
     * non-empty, while first name and surname are sent whenever they are non-null, so an empty
     * string is still sent for them. Success reports nothing but the absence of errors.
     */
    public void save(User u, final UsersResponseHandler handler) {
        RequestParams p = new RequestParams();
        p.put("section", "personal");

        int id = u.getId();
        if (id > 0) {
            p.put("id", id);
        }
        UserType lookingFor = u.getLookingFor();
        if (lookingFor != null && !lookingFor.getCode().isEmpty()) {
            p.put("looking_user_type", lookingFor.getCode());
        }
        String nickname = u.getNickname();
        if (nickname != null && !nickname.isEmpty()) {
            p.put("nickname", nickname);
        }
        String fname = u.getFirstName();
        if (fname != null) {
            p.put("fname", fname);
        }
        String sname = u.getSurname();
        if (sname != null) {
            p.put("sname", sname);
        }
        int ageMin = u.getAgeMin();
        if (ageMin > 0) {
            p.put("age_min", ageMin);
        }
        int ageMax = u.getAgeMax();
        if (ageMax > 0) {
            p.put("age_max", ageMax);
        }
        String idCountry = u.getCountryCode();
        if (idCountry != null && !idCountry.isEmpty()) {
            p.put("id_country", idCountry);
        }
        int idRegion = u.getRegionId();
        if (idRegion > 0) {
            p.put("id_region", idRegion);
        }
        int idCity = u.getCityId();
        if (idCity > 0) {
            p.put("id_city", idCity);
        }

        // Unboxing with booleanValue requires getIconDelete to return a non-null Boolean; a null
        // would throw before any request is made.
        Boolean userIconDelete = u.getIconDelete();
        if (userIconDelete.booleanValue()) {
            // The delete flag is sent as the string "1".
            p.put("user_icon_delete", "1");
        }

        // getIcon() must not return null here; only the image it holds may be null.
        Bitmap img = u.getIcon().getImage();

        // An upload needs an image, no delete request and needSaveUserLogo set, so asking for
        // deletion always wins over uploading a new icon.
        if (img != null && !userIconDelete.booleanValue() && u.needSaveUserLogo) {
            // The bitmap is encoded as PNG bytes and attached as a file named image.png with MIME
            // type image/png.
            p.put("user_icon", Base.asByteArray(img, Bitmap.CompressFormat.PNG), "image.png", "image/png");
        }

        ApiClient.getInstance().post(saveMethod, p, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                if (!errs.isEmpty()) {
                    ArrayList<String> s = new ArrayList<>();
                    for (ApiMessage item : errs) {
                        s.add(item.getText());
                    }
                    handler.onFailure(s.toArray(new String[s.size()]));
                    s.clear();
                } else {
                    // Nothing from the reply's data is passed on; success only means the error
                    // list was empty.
                    handler.onSuccess();
                }
                super.onSuccess(data, errs, infos);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errs, infos);
            }
        });
    }

    /**
     * Sends every registration field as given, then returns the confirmation code from
     * data.data.confirm_code, or an empty string when absent, together with the texts in the
     * top-level "messages" list.
     */
    public void register(HashMap<String, String> registerFields, final UsersResponseHandler handler) {
        RequestParams p = new RequestParams();
        for(Map.Entry<String, String> i : registerFields.entrySet()) {
            p.put(i.getKey(), i.getValue());
        }
        // The confirmation password is always copied from "password", so the request carries two
        // matching values and any "repassword" already in the map is replaced.
        p.put("repassword", registerFields.get("password"));

        ApiClient.getInstance().post(registerMethod, p, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                if (!errs.isEmpty()) {
                    ArrayList<String> s = new ArrayList<>();
                    for (ApiMessage item : errs) {
                        s.add(item.getText());
                    }
                    handler.onFailure(s.toArray(new String[s.size()]));
                    s.clear();
                } else if (!data.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> d = null;
                    try {
                        d = (Map<String, Object>)data.get("data");
                    } catch(Exception ex) { }

                    // Defaults to an empty string so the handler always gets a non-null code, even
                    // when data carries no "confirm_code".
                    String confirmCode = "";
                    if (d != null && d.containsKey("confirm_code")) {
                        try {
                            confirmCode = Utils.toString(d.get("confirm_code"));
                        } catch (Exception ex) {
                            Base.reportCrash(ex);
                        }
                    }

                    ArrayList<String> s = new ArrayList<>();
                    try {
                        // Messages are read from the top level of the reply, not from the nested
                        // "data" map; a non-list value is left uncaught and null becomes an empty
                        // list.
                        s = (ArrayList<String>)data.get("messages");
                    } catch(Exception ex) { }
                    if (s == null) {
                        s = new ArrayList<>();
                    }

                    // The code and the messages are delivered in one call.
                    handler.onSuccess(confirmCode, s.toArray(new String[s.size()]));
                    s.clear();
                }
                super.onSuccess(data, errs, infos);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errs, infos);
            }
        });
    }


    /**
     * Requests a token through ApiClient with the given credentials instead of posting to an
     * endpoint constant. Success only reports the absence of errors.
     */
    public void login(String username, String password, final UsersResponseHandler handler) {
        ApiClient.getInstance().requestToken(username, password, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                if (!errs.isEmpty()) {
                    // Only the presence of the "need_confirm" key is checked, not its value; when
                    // it is present the error texts are dropped and onNeedConfirm is called
                    // instead of onFailure.
                    if (data.containsKey("need_confirm")) {
                        handler.onNeedConfirm();
                    } else {
                        ArrayList<String> s = new ArrayList<>();
                        for (ApiMessage item : errs) {
                            s.add(item.getText());
                        }
                        handler.onFailure(s.toArray(new String[s.size()]));
                        s.clear();
                    }
                } else {
                    handler.onSuccess();
                }
                super.onSuccess(data, errs, infos);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errs, infos);
            }
        });
    }

    /**
     * Posts an empty request to the logout endpoint.
     */
    public void logout(final UsersResponseHandler handler) {
        RequestParams p = new RequestParams();

        ApiClient.getInstance().post(logoutMethod, p, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                if (!errs.isEmpty()) {
                    ArrayList<String> s = new ArrayList<>();
                    for (ApiMessage item : errs) {
                        s.add(item.getText());
                    }
                    handler.onFailure(s.toArray(new String[s.size()]));
                    s.clear();
                } else {
                    // Stored logins are reset only after the server has accepted the logout
                    // without errors, and before the handler is told; on errors or on failure they
                    // are kept.
                    ApiClient.resetLogins();
                    handler.onSuccess();
                }
                super.onSuccess(data, errs, infos);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errs, infos);
            }
        });
    }

    /**
     * Posts the new email with the contact_save flag to the settings endpoint and, on success,
     * hands over the texts in the top-level "messages" list.
     */
    public void changeEmail(String email, final UsersResponseHandler handler) {
        RequestParams p = new RequestParams();
        p.put("email", email);
        p.put("contact_save", true);

        ApiClient.getInstance().post(settingsMethod, p, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                if (!errs.isEmpty()) {
                    ArrayList<String> s = new ArrayList<>();
                    for (ApiMessage item : errs) {
                        s.add(item.getText());
                    }
                    handler.onFailure(s.toArray(new String[s.size()]));
                    s.clear();
                } else if (!data.containsKey("messages")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    ArrayList<String> messages = null;
                    try {
                        messages = (ArrayList<String>) data.get("messages");
                    } catch(Exception ex) {
                        Base.reportCrash(ex);
                    }
                    if (messages == null) {
                        messages = new ArrayList<>();
                    }
                    handler.onSuccess(messages.toArray(new String[messages.size()]));
                    messages.clear();
                }
                super.onSuccess(data, errs, infos);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errs, infos);
            }
        });
    }

    /**
     * Posts the new password and its repeat with the password_save flag to the settings endpoint.
     * Unlike register, the repeat is taken from the caller, so a mismatch is left for the server
     * to report through the error list.
     */
    public void changePassword(String newPassword, String repassword, final UsersResponseHandler handler) {
        RequestParams p = new RequestParams();
        p.put("password", newPassword);
        p.put("repassword", repassword);
        p.put("password_save", true);

        ApiClient.getInstance().post(settingsMethod, p, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                if (!errs.isEmpty()) {
                    ArrayList<String> s = new ArrayList<>();
                    for (ApiMessage item : errs) {
                        s.add(item.getText());
                    }
                    handler.onFailure(s.toArray(new String[s.size()]));
                    s.clear();
                } else if (!data.containsKey("messages")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    ArrayList<String> messages = null;
                    try {
                        messages = (ArrayList<String>) data.get("messages");
                    } catch(Exception ex) {
                        Base.reportCrash(ex);
                    }
                    if (messages == null) {
                        messages = new ArrayList<>();
                    }
                    handler.onSuccess(messages.toArray(new String[messages.size()]));
                    messages.clear();
                }
                super.onSuccess(data, errs, infos);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errs, infos);
            }
        });
    }

    /**
     * Posts the confirmation code under "code"; success needs a top-level "messages" list, whose
     * texts are passed to the handler.
     */
    public void confirm(String confirmCode, final UsersResponseHandler handler) {
        RequestParams p = new RequestParams();
        p.put("code", confirmCode);

        ApiClient.getInstance().post(confirmMethod, p, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                if (!errs.isEmpty()) {
                    ArrayList<String> s = new ArrayList<>();
                    for (ApiMessage item : errs) {
                        s.add(item.getText());
                    }
                    handler.onFailure(s.toArray(new String[s.size()]));
                } else if (!data.containsKey("messages")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    ArrayList<String> messages = null;
                    try {
                        messages = (ArrayList<String>) data.get("messages");
                    } catch(Exception ex) {
                        Base.reportCrash(ex);
                    }
                    if (messages == null) {
                        messages = new ArrayList<>();
                    }
                    handler.onSuccess(messages.toArray(new String[messages.size()]));
                    messages.clear();
                }
                super.onSuccess(data, errs, infos);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errs, infos);
            }
        });
    }

    /**
     * Loads the field definitions of one profile section for the current user, in the current
     * language, from data.data.fields_data. Each field map is turned into a BaseField by
     * FieldFabric.loadField.
     */
    public void getSection(String sectionGid, final UsersResponseHandler handler) {
        RequestParams p = new RequestParams();
        // The current user's id is read from the settings' user data and converted by parsing its
        // string form as a double and then truncating, so 15 and 15.0 both give 15. A missing id
        // gives the string "null", whose parse throws here before any request is sent.
        p.put("id", Double.valueOf(Double.parseDouble(String.valueOf(Settings.getInstance().getUserData().get("id")))).intValue());
        p.put("section", sectionGid);
        // The language id must be stored as a String: any other type fails the cast, and a null
        // fails the parse, both before the request is sent.
        p.put("lang_id", Double.valueOf(Double.parseDouble((String)Language.getInstance().get().get("id"))).intValue());

        ApiClient.getInstance().post(profileMethod, p, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                if (!errs.isEmpty()) {
                    ArrayList<String> s = new ArrayList<>();
                    for (ApiMessage item : errs) {
                        s.add(item.getText());
                    }
                    handler.onFailure(s.toArray(new String[s.size()]));
                    s.clear();
                } else if (!data.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> d = null;
                    try {
                        d = (Map<String, Object>)data.get("data");
                    } catch(Exception ex) {
                        Base.reportCrash(ex);
                    }
                    if (d == null) {
                        d = new LinkedTreeMap<>();
                    }

                    // A reply whose data lacks "fields_data" fails with the generic error, while a
                    // "fields_data" value that is not a map ends in onSuccess with an empty array.
                    if (!d.containsKey("fields_data")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        Map<String, Object> fieldsData = null;
                        try {
                            fieldsData = (Map<String, Object>) d.get("fields_data");
                        } catch(Exception ex) {
                            Base.reportCrash(ex);
                        }
                        if (fieldsData == null) {
                            fieldsData = new LinkedTreeMap<>();
                        }
                        ArrayList<BaseField> fields = new ArrayList<BaseField>();
                        // One field per entry, in the map's iteration order; the keys are not
                        // used. Entries that fail to load are reported and skipped, so fewer
                        // fields than entries can be returned.
                        for (Map.Entry<String, Object> entry : fieldsData.entrySet()) {
                            try {
                                fields.add(FieldFabric.loadField((Map<String, Object>) entry.getValue()));
                            } catch (Exception ex) {
                                Base.reportCrash(ex);
                            }
                        }
                        // Empties the fields map inside the response after the fields have been
                        // built and before super.onSuccess receives it.
                        fieldsData.clear();
                        handler.onSuccess(fields.toArray(new BaseField[fields.size()]));
                        fields.clear();
                    }

                    d.clear();
                }
                super.onSuccess(data, errs, infos);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errs, infos);
            }
        });
    }

    /**
     * Saves one profile section through the same endpoint as save, naming the section by its gid.
     * The user id is sent only when above 0, and each field is sent with getField() as the key and
     * getCodeValue() as the value.
     */
    public void saveSection(int userId, String sectionGid, BaseField[] fields, final UsersResponseHandler handler) {
        RequestParams p = new RequestParams();
        p.put("section", sectionGid);
        if (userId > 0) {
            p.put("id", userId);
        }
        for(BaseField bf : fields) {
            p.put(bf.getField(), bf.getCodeValue());
        }

        ApiClient.getInstance().post(saveMethod, p, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                if (!errs.isEmpty()) {
                    ArrayList<String> s = new ArrayList<>();
                    for (ApiMessage item : errs) {
                        s.add(item.getText());
                    }
                    handler.onFailure(s.toArray(new String[s.size()]));
                    s.clear();
                } else {
                    // As with save, success only means the error list was empty.
                    handler.onSuccess();
                }
                super.onSuccess(data, errs, infos);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errs, infos);
            }
        });
    }

    /**
     * Asks whether activation in search is available. The answer is true only when "available"
     * parses to 1 and "content_buy_block" parses to false; for example available 1.0 with
     * content_buy_block false gives true, and available 0 gives false.
     */
    public void availableUserActivateInSearch(final UsersResponseHandler handler) {
        RequestParams p = new RequestParams();

        ApiClient.getInstance().post(availableUserActivateInSearchMethod, p, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                if (!errs.isEmpty()) {
                    ArrayList<String> s = new ArrayList<>();
                    for (ApiMessage item : errs) {
                        s.add(item.getText());
                    }
                    handler.onFailure(s.toArray(new String[s.size()]));
                    s.clear();
                } else {
                    // There is no separate check for a missing "data" key: get returns null, the
                    // fallback below turns it into an empty map, and the key check then fails with
                    // the generic error.
                    Map<String, Object> d = null;
                    try {
                        d = (Map<String, Object>)data.get("data");
                    } catch(Exception ex) {
                        Base.reportCrash(ex);
                    }
                    if (d == null) {
                        d = new LinkedTreeMap<>();
                    }
                    if (!d.containsKey("content_buy_block") || !d.containsKey("available")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        // parseBoolean is true only for the text "true" in any letter case, so a
                        // flag sent as 1 counts as false here.
                        boolean contentBuyBlock = Boolean.parseBoolean(String.valueOf(d.get("content_buy_block")));
                        double availableValue = Double.parseDouble(String.valueOf(d.get("available")));
                        // The number is truncated before the comparison, so 1 and 1.0 both count
                        // as available.
                        boolean available = (int)availableValue == 1;

                        handler.onSuccess(available && !contentBuyBlock);
                    }
                }
                super.onSuccess(data, errs, infos);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errs, infos);
            }
        });
    }

    /**
     * Asks the server to activate the user in search and reads the same two flags as
     * availableUserActivateInSearch, with the same rules, only from a different endpoint.
     */
    public void activateUserActivateInSearch(final UsersResponseHandler handler) {
        RequestParams p = new RequestParams();

        ApiClient.getInstance().post(activateUserActivateInSearchMethod, p, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                if (!errs.isEmpty()) {
                    ArrayList<String> s = new ArrayList<>();
                    for (ApiMessage item : errs) {
                        s.add(item.getText());
                    }
                    handler.onFailure(s.toArray(new String[s.size()]));
                    s.clear();
                } else {
                    Map<String, Object> d = null;
                    try {
                        d = (Map<String, Object>)data.get("data");
                    } catch(Exception ex) {
                        Base.reportCrash(ex);
                    }

                    if (d == null) {
                        d = new LinkedTreeMap<>();
                    }
                    if (!d.containsKey("content_buy_block") || !d.containsKey("available")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        boolean contentBuyBlock = Boolean.parseBoolean(String.valueOf(d.get("content_buy_block")));
                        double availableValue = Double.parseDouble(String.valueOf(d.get("available")));
                        boolean available = (int)availableValue == 1;

                        handler.onSuccess(available && !contentBuyBlock);
                    }
                }
                super.onSuccess(data, errs, infos);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errs, infos);
            }
        });
    }

    /**
     * Fetches the featured users; the list is read from the top-level "users" key, not from a
     * nested "data" map, and no total count is returned.
     */
    public void getFeatured(final UsersResponseHandler handler) {
        RequestParams p = new RequestParams();

        ApiClient.getInstance().post(featuredMethod, p, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                if (!errs.isEmpty()) {
                    ArrayList<String> s = new ArrayList<>();
                    for (ApiMessage item : errs) {
                        s.add(item.getText());
                    }
                    handler.onFailure(s.toArray(new String[s.size()]));
                    s.clear();
                } else {
                    // The instanceof test guards the cast below, so a missing or non-list "users"
                    // value gives the generic error, while an empty list gives onSuccess with an
                    // empty array.
                    if (!data.containsKey("users") || !(data.get("users") instanceof ArrayList)) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        ArrayList<Map<String, Object>> usersData = (ArrayList<Map<String, Object>>)data.get("users");
                        ArrayList<User> users = new ArrayList<User>();

                        for(Map<String, Object> ud : usersData) {
                            User u = new User();
                            try {
                                users.add(u.load(ud));
                            } catch (Exception ex) {
                                Base.reportCrash(ex);
                            }
                        }
                        // Empties the list inside the response after loading, before
                        // super.onSuccess sees it.
                        usersData.clear();
                        handler.onSuccess(users.toArray(new User[users.size()]));
                    }
                }
                super.onSuccess(data, errs, infos);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errs, infos);
            }
        });
    }

    /**
     * Fetches newly registered users; the reply is read exactly as in getFeatured, from the
     * top-level "users" list, with the same error rules.
     */
    public void getNewRegistered(final UsersResponseHandler handler) {
        RequestParams p = new RequestParams();

        ApiClient.getInstance().post(newRegisteredMethod, p, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                if (!errs.isEmpty()) {
                    ArrayList<String> s = new ArrayList<>();
                    for (ApiMessage item : errs) {
                        s.add(item.getText());
                    }
                    handler.onFailure(s.toArray(new String[s.size()]));
                    s.clear();
                } else {
                    if (!data.containsKey("users") || !(data.get("users") instanceof ArrayList)) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        ArrayList<Map<String, Object>> usersData = (ArrayList<Map<String, Object>>)data.get("users");
                        ArrayList<User> users = new ArrayList<User>();

                        for(Map<String, Object> ud : usersData) {
                            User u = new User();
                            try {
                                users.add(u.load(ud));
                            } catch (Exception ex) {
                                Base.reportCrash(ex);
                            }
                        }
                        // Empties the list inside the response after loading, before
                        // super.onSuccess sees it.
                        usersData.clear();
                        handler.onSuccess(users.toArray(new User[users.size()]));
                    }
                }
                super.onSuccess(data, errs, infos);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errs, ArrayList<ApiMessage> infos) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errs, infos);
            }
        });
    }
}
