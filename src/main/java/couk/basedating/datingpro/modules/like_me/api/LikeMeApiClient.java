/*
 * Wraps three like_me endpoints: fetching users to play with, sending a like, and loading a page
 * of matches. Each method posts through the shared ApiClient and translates the reply for a
 * LikeMeResponseHandler. Server error messages reach onFailure as their texts. Missing keys or a
 * failed request reach onFailure with Base.getApiError(). Otherwise each user map is loaded into a
 * User and the results go to onSuccess. Every reply handler notifies the caller first and then
 * calls the ApiResponseHandler superclass method.
 */
package couk.basedating.datingpro.modules.like_me.api;

import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.datingpro.modules.like_me.handlers.LikeMeResponseHandler;
import couk.basedating.datingpro.modules.like_me.models.PlayType;
import couk.basedating.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Map;

public class LikeMeApiClient {
	
	private static LikeMeApiClient instance;
	private static final String getUsersMethod = "like_me/play";
	private static final String likeUserMethod = "like_me/like";
	private static final String matchesMethod = "like_me/matches";
	
	/**
	 * The instance is lazily created, and synchronized so that concurrent first calls share one
	 * instance.
	 */
	public synchronized static LikeMeApiClient getInstance() {
	    if (instance == null) instance = new LikeMeApiClient();
	    return instance;
	}
	
	public void getUsers(Boolean reload, final LikeMeResponseHandler handler){
		// Defaults the play type to PlayType.PLAY_GLOBAL.
		this.getUsers(reload, PlayType.PLAY_GLOBAL, handler);
	}
	
	public void getUsers(Boolean reload, final PlayType type, final LikeMeResponseHandler handler){
		RequestParams requestParams = new RequestParams();
		requestParams.put("reload", reload);
		// The play type is appended to the path, giving like_me/play/ followed by type.toString().
		ApiClient.getInstance().post(getUsersMethod+'/'+type.toString(), requestParams, new ApiResponseHandler() {
			
			@SuppressWarnings("unchecked")
			public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {
				// If the permission check rejects the response, this method returns before
				// notifying the handler or calling super.
				if(!Base.getInstance().checkPermissions(response)) return;
				if(!errors.isEmpty()){
					ArrayList<String> error_texts = new ArrayList<String>();
					for(ApiMessage error: errors) error_texts.add(error.getText());
					handler.onFailure(error_texts.toArray(new String[error_texts.size()]));
					error_texts.clear();
				} else {
					if (!response.containsKey("users")){
						handler.onFailure(Base.getApiError());
					} else {
						ArrayList<Map<String, Object>> data_users = null;
						try{
							// A failed cast is reported, and the code then continues as if the
							// list were empty.
							data_users = (ArrayList<Map<String, Object>>)response.get("users");
						} catch (Exception e){
							Base.reportCrash(e);
						}
						if(data_users==null) data_users = new ArrayList<Map<String, Object>>();
						ArrayList<User> users = new ArrayList<User>();
						for(Map<String, Object> data_user: data_users){
							// A user map that fails to load is reported and skipped, so the array
							// passed on can be shorter than the server's list.
							try{ users.add(new User().load(data_user)); } catch (Exception e){ Base.reportCrash(e); }
						}
						// The temporary lists are cleared only after toArray has copied the users
						// into a new array for the handler.
						data_users.clear();
						handler.onSuccess(users.toArray(new User[users.size()]));
						users.clear();
					}
				}
				super.onSuccess(response, errors, notices);
			}
			
			public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {
				handler.onFailure(Base.getApiError());
				super.onFailure(response, errors, notices);
			}
		});
	}
	
	public void likeUser(User user, final LikeMeResponseHandler handler){
		this.likeUser(PlayType.PLAY_GLOBAL, user, handler);
	}
	
	public void likeUser(PlayType type, User user, final LikeMeResponseHandler handler){
		RequestParams requestParams = new RequestParams();
		// The type and the liked profile's id are sent as form parameters, not in the path as
		// getUsers does.
		requestParams.put("type", type.toString());
		requestParams.put("action", "like");
		requestParams.put("profile_id", user.getId());
		ApiClient.getInstance().post(likeUserMethod, requestParams, new ApiResponseHandler() {
			
			@SuppressWarnings("unchecked")
			public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {
				if(!errors.isEmpty()){
					ArrayList<String> error_texts = new ArrayList<String>();
					for(ApiMessage error: errors) error_texts.add(error.getText());
					handler.onFailure(error_texts.toArray(new String[error_texts.size()]));
					error_texts.clear();
				} else {
					boolean isMatch = false;
					try {
						// parseBoolean yields true only for the text "true" in any case, so a
						// missing "match" key, which becomes "null", gives false.
						isMatch = Boolean.parseBoolean(String.valueOf(response.get("match")));
					} catch(Exception e) {
						Base.reportCrash(e);
					}
					handler.onSuccess(isMatch);
				}
				super.onSuccess(response, errors, notices);
			}
			
			public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {
				handler.onFailure(Base.getApiError());
				super.onFailure(response, errors, notices);
			}
		});
	}
	
	public void getMatches(int page, final LikeMeResponseHandler handler){
		RequestParams requestParams = new RequestParams();
		// The page is sent as its decimal text, for example "2".
		requestParams.put("page", String.valueOf(page));
		ApiClient.getInstance().post(matchesMethod, requestParams, new ApiResponseHandler() {
			
			@SuppressWarnings({"unchecked"})
			public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {
				if(!errors.isEmpty()){
					ArrayList<String> error_texts = new ArrayList<String>();
					for(ApiMessage error: errors) error_texts.add(error.getText());
					handler.onFailure(error_texts.toArray(new String[error_texts.size()]));
					error_texts.clear();
				} else {
					// Both "count" and "users" must be present, even when count is 0.
					if (!response.containsKey("count") || !response.containsKey("users")){
						handler.onFailure(Base.getApiError());
					} else {
						// Parsing through double accepts both "12" and "12.0", giving 12.
						// Non-numeric text throws NumberFormatException, which is not caught here.
						int count = (int)Double.parseDouble(String.valueOf(response.get("count")));
						// A zero total returns early with an empty array and skips parsing the
						// users. It calls super itself, because the return bypasses the call at
						// the end.
						if(count==0) { handler.onSuccess(new User[] {}, 0); super.onSuccess(response, errors, notices); return; }
						ArrayList<Map<String, Object>> data_users = null;
						try{
							data_users = (ArrayList<Map<String, Object>>)response.get("users");
						} catch (Exception e){
							Base.reportCrash(e);
						}
						if(data_users==null) data_users = new ArrayList<Map<String, Object>>();
						ArrayList<User> users = new ArrayList<User>();
						for(Map<String, Object> data_user: data_users){
							try{ users.add(new User().load(data_user)); } catch (Exception e){ Base.reportCrash(e); }
						}
						data_users.clear();
						// The count passed on is the server's total, which the adapter compares
						// with the users it has loaded, not the length of this array.
						handler.onSuccess(users.toArray(new User[users.size()]), count);
						users.clear();
					}
				}
				super.onSuccess(response, errors, notices);
			}
			
			public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {
				handler.onFailure(Base.getApiError());
				super.onFailure(response, errors, notices);
			}
		});
	}

}
