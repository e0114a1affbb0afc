package couk.basedating.datingpro.modules.friendlist.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.datingpro.modules.friendlist.handlers.FriendlistResponseHandler;
import couk.basedating.datingpro.modules.friendlist.models.Friend;
import couk.basedating.datingpro.modules.friendlist.models.Request;

import java.util.ArrayList;
import java.util.Map;

/**
 * Wraps the friendlist endpoints. Each response ends in one handler call, with one exception: when
 * a permissions check fails, neither the handler nor super.onSuccess is called.
 */
public class FriendlistApiClient {

    private static FriendlistApiClient instance;

    /**
     * Pages are numbered from 1.
     */
    private static final int pageDefault = 1;

    private static final String getFriendsMethod = "friendlist/index";
    private static final String getFriendsCountMethod = "friendlist/friendlist_count";
    private static final String deleteFriendsMethod = "friendlist/remove";
    private static final String requestFriendMethod = "friendlist/request";
    private static final String acceptFriendMethod = "friendlist/accept";
    private static final String declineFriendMethod = "friendlist/decline";
    private static final String getStatusesMethod = "friendlist/get_statuses";
    private static final String getRequestsMethod = "friendlist/friends_requests";
    private static final String getRequestsCountMethod = "friendlist/friends_requests_count";

    /**
     * Synchronized so that two threads cannot create two instances.
     */
    public static synchronized FriendlistApiClient getInstance() {
        if (instance == null) {
            instance = new FriendlistApiClient();
        }
        return instance;
    }

    public void getFriendlist(final FriendlistResponseHandler handler) {
        getFriendlist(pageDefault, handler);
    }

    public void getFriendlist(int page, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("page", page);
        params.put("formatted", Boolean.valueOf(true));
        ApiClient.getInstance().post(getFriendsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // When this check fails the method returns early: the handler is not called and
                // super.onSuccess is skipped.
                if (!Base.getInstance().checkPermissions(response)) {
                    return;
                }
                // Error messages that arrive in a successful response become a handler failure
                // carrying each message's text, in the order received.
                if (!errors.isEmpty()) {
                    ArrayList<String> errorsSimple = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        errorsSimple.add(message.getText());
                    }
                    handler.onFailure(errorsSimple.toArray(new String[errorsSimple.size()]));
                    errorsSimple.clear();
                } else if (!response.containsKey("data")) {
                    // A response with no errors and no data is reported as the generic API error.
                    handler.onFailure(Base.getApiError());
                } else {
                    ArrayList<Map<String, Object>> objects = null;

                    try {
                        // A data value that is not a list is reported and treated as empty. A null
                        // value is treated the same way.
                        objects = (ArrayList<Map<String, Object>>) response.get("data");
                    } catch (Exception e) { Base.reportCrash(e); }

                    if (objects == null) {
                        objects = new ArrayList<Map<String, Object>>();
                    }

                    // An empty list is passed on as an empty array, not as a failure.
                    if (objects.isEmpty()) {
                        handler.onSuccess(new Friend[0]);
                    } else {

                        ArrayList<Friend> items = new ArrayList<Friend>();
                        for (Map<String, Object> object : objects) {
                            // A row that fails to load is reported and skipped, so the handler can
                            // receive fewer friends than the server sent.
                            try {
                                Friend friend = new Friend();
                                items.add(friend.load(object));
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                        }
                        handler.onSuccess(items.toArray(new Friend[items.size()]));
                        items.clear();
                    }
                    // When data was a list, this empties the same list stored in response, so
                    // super.onSuccess sees it empty. The handler already holds its own array.
                    objects.clear();
                }
                super.onSuccess(response, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // Transport failures always map to the generic API error; the messages passed in
                // are ignored.
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, warnings);
            }

        });
    }

    public void getFriendlistCount(final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getFriendsCountMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!Base.getInstance().checkPermissions(response)) {
                    return;
                }
                if (!errors.isEmpty()) {
                    ArrayList<String> errorsSimple = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        errorsSimple.add(message.getText());
                    }
                    handler.onFailure(errorsSimple.toArray(new String[errorsSimple.size()]));
                    errorsSimple.clear();
                } else if (!response.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    String responseValue = String.valueOf(response.get("data"));
                    try {
                        // Parsed as a double because the number can arrive in floating form, for
                        // example "12.0". A fraction is truncated, so 12.7 gives 12. A null value
                        // becomes the text "null", fails to parse, and is reported as a failure.
                        int countValue = (int)Double.parseDouble(responseValue);
                        handler.onSuccess(countValue);
                    } catch (Exception exception) {
                        Base.reportCrash(exception);
                        handler.onFailure(Base.getApiError());
                    }
                }
                super.onSuccess(response, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, warnings);
            }

        });
    }

    /**
     * Unlike the list calls, this one has no permissions check and does not require data in the
     * response.
     */
    public void deleteFriend(int id, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_dest_user", id);
        ApiClient.getInstance().post(deleteFriendsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorsSimple = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        errorsSimple.add(message.getText());
                    }
                    handler.onFailure(errorsSimple.toArray(new String[errorsSimple.size()]));
                    errorsSimple.clear();
                } else {
                    handler.onSuccess();
                }
                super.onSuccess(response, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, warnings);
            }

        });
    }

    public void deleteFriendlist(Integer[] id, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        // Uses the same endpoint and the same key as deleteFriend, but passes the whole array of
        // ids in one request.
        params.put("id_dest_user", id);
        ApiClient.getInstance().post(deleteFriendsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorsSimple = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        errorsSimple.add(message.getText());
                    }
                    handler.onFailure(errorsSimple.toArray(new String[errorsSimple.size()]));
                    errorsSimple.clear();
                } else {
                    handler.onSuccess();
                }
                super.onSuccess(response, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, warnings);
            }

        });
    }

    public void requestFriend(int id, String comment, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_dest_user", id);
        params.put("comment", comment);
        ApiClient.getInstance().post(requestFriendMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!Base.getInstance().checkPermissions(response)) {
                    return;
                }
                if (!errors.isEmpty()) {
                    ArrayList<String> errorsSimple = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        errorsSimple.add(message.getText());
                    }
                    handler.onFailure(errorsSimple.toArray(new String[errorsSimple.size()]));
                    errorsSimple.clear();
                } else {
                    handler.onSuccess();
                }
                super.onSuccess(response, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, warnings);
            }

        });
    }

    public void acceptFriend(int id, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_dest_user", id);
        ApiClient.getInstance().post(acceptFriendMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorsSimple = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        errorsSimple.add(message.getText());
                    }
                    handler.onFailure(errorsSimple.toArray(new String[errorsSimple.size()]));
                    errorsSimple.clear();
                } else {
                    handler.onSuccess();
                }
                super.onSuccess(response, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, warnings);
            }

        });
    }

    public void declineFriend(int id, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_dest_user", id);
        ApiClient.getInstance().post(declineFriendMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorsSimple = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        errorsSimple.add(message.getText());
                    }
                    handler.onFailure(errorsSimple.toArray(new String[errorsSimple.size()]));
                    errorsSimple.clear();
                } else {
                    handler.onSuccess();
                }
                super.onSuccess(response, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, warnings);
            }

        });
    }

    /**
     * The handler receives the flags in the order request, accept, decline, remove_friendlist,
     * remove_request, which is not the order they are parsed in.
     */
    public void getStatuses(int id, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_dest_user", id);
        ApiClient.getInstance().post(getStatusesMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorsSimple = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        errorsSimple.add(message.getText());
                    }
                    handler.onFailure(errorsSimple.toArray(new String[errorsSimple.size()]));
                    errorsSimple.clear();
                } else if (!response.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {

                    Map<String, Object> item = null;
                    try {
                        item = (Map<String, Object>) response.get("data");
                    } catch (Exception exception) {
                        Base.reportCrash(exception);
                    }

                    if (item == null) {
                        // Missing or unreadable data becomes an empty map, so every flag ends up
                        // false.
                        item = new LinkedTreeMap<>();
                    }

                    Map<String, Object> buttons = null;
                    try {
                        buttons = (Map<String, Object>) item.get("allowed_btns");
                    } catch (Exception exception) {
                        Base.reportCrash(exception);
                    }

                    // allowed_btns is read before this point, so clearing keeps it. When the cast
                    // succeeded, this map is the one inside response, so super.onSuccess sees empty
                    // data.
                    item.clear();

                    if (buttons == null) {
                        buttons = new LinkedTreeMap<>();
                    }

                    // A missing button gives false. A present button whose "allow" value is absent
                    // gives "null", which also parses as false. Only the text "true", in any case,
                    // gives true.
                    boolean accept = buttons.containsKey("accept")
                        ? Boolean.parseBoolean(String.valueOf(((Map<String, Object>) buttons.get("accept")).get("allow")))
                        : false;

                    boolean decline = buttons.containsKey("decline")
                        ? Boolean.parseBoolean(String.valueOf(((Map<String, Object>) buttons.get("decline")).get("allow")))
                        : false;

                    boolean remove_friendlist = buttons.containsKey("remove_friendlist")
                        ? Boolean.parseBoolean(String.valueOf(((Map<String, Object>) buttons.get("remove_friendlist")).get("allow")))
                        : false;

                    boolean remove_request = buttons.containsKey("remove_request")
                        ? Boolean.parseBoolean(String.valueOf(((Map<String, Object>) buttons.get("remove_request")).get("allow")))
                        : false;

                    boolean request = buttons.containsKey("request")
                        ? Boolean.parseBoolean(String.valueOf(((Map<String, Object>) buttons.get("request")).get("allow")))
                        : false;

                    buttons.clear();

                    handler.onSuccess(request, accept, decline, remove_friendlist, remove_request);
                }
                super.onSuccess(response, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, warnings);
            }

        });
    }

    public void getRequests(final FriendlistResponseHandler handler) {
        getRequests(pageDefault, handler);
    }

    public void getRequests(int page, final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("page", page);
        params.put("formatted", Boolean.valueOf(true));
        ApiClient.getInstance().post(getRequestsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // Unlike getFriendlist, this call has no permissions check.
                if (!errors.isEmpty()) {
                    ArrayList<String> errorsSimple = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        errorsSimple.add(message.getText());
                    }
                    handler.onFailure(errorsSimple.toArray(new String[errorsSimple.size()]));
                    errorsSimple.clear();
                } else if (!response.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {

                    ArrayList<Map<String, Object>> objects = null;

                    try {
                        objects = (ArrayList<Map<String, Object>>) response.get("data");
                    } catch (Exception exception) {
                        Base.reportCrash(exception);
                    }

                    if (objects == null) {
                        objects = new ArrayList<>();
                    }

                    if (objects.isEmpty()) {
                        handler.onSuccess(new Request[0]);
                    } else {

                        ArrayList<Request> items = new ArrayList<Request>();
                        for (Map<String, Object> object : objects) {
                            try {
                                // Rows are built as Request, and the adapter uses that class name
                                // to show the new-friend mark.
                                Request friend = new Request();
                                items.add(friend.load(object));
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                        }
                        handler.onSuccess(items.toArray(new Request[items.size()]));
                        items.clear();
                    }
                    objects.clear();
                }
                super.onSuccess(response, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, warnings);
            }

        });
    }

    public void getRequestsCount(final FriendlistResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getRequestsCountMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorsSimple = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        errorsSimple.add(message.getText());
                    }
                    handler.onFailure(errorsSimple.toArray(new String[errorsSimple.size()]));
                    errorsSimple.clear();
                } else if (!response.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    // -1 marks a failed parse. A server value of -1, or anything that truncates to
                    // -1 such as -1.5, is also reported as a failure. Unlike getFriendlistCount,
                    // parse errors here are not reported as crashes.
                    int data = -1;
                    try {
                        data = (int)Double.parseDouble(String.valueOf(response.get("data")));
                    } catch (Exception exception) { }

                    if (data == -1) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        handler.onSuccess(data);
                    }
                }
                super.onSuccess(response, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, warnings);
            }

        });
    }

}
