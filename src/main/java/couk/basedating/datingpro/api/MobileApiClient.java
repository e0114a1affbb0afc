/*
 * Sends the app's startup, language-change and push-token requests to the server through the
 * shared ApiClient, and stores the replies in Settings and Languages. init and changeLanguage both
 * post is_app as true. init also stores the user's logo and name and, when the reply names a user
 * id, follows up with a push-token registration. A reply with a non-empty errors list goes to the
 * caller's onFailure with the error texts. A reply without data, or a transport failure, goes to
 * onFailure with the generic API error. On success the caller gets onSuccess(response) and then
 * onSuccess(), in that order.
 */
package couk.basedating.datingpro.api;

import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.Language;
import couk.basedating.application.models.Languages;
import couk.basedating.application.models.Settings;
import couk.basedating.application.util.Utils;

import java.util.ArrayList;
import java.util.Map;

public class MobileApiClient {

	private static final String initMethod = "mobile/init";
	private static final String changeLanguageMethod = "mobile/change_lang";
	private static final String setFcmTokenMethod = "mobile/setFcmRegistrationToken";
	
	public void init(final MobileResponseHandler handler) {
		// The language id comes from the stored language. Without an "id" key, 0 is used,
		// which leaves the language segment off the init path. A non-numeric id makes
		// Integer.parseInt throw.
		Map<String, String> language = Language.getInstance().get();
		if (language.containsKey("id")) {
			init(Integer.parseInt(language.get("id")), handler);
		} else {
			init(0, handler);
		}
	}
	
	/**
	 * Language ids above 0 are appended as a path segment, so 3 posts to mobile/init/3, while 0 or
	 * a negative id posts to mobile/init.
	 */
	public void init(final int language_id, final MobileResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("is_app", Boolean.valueOf(true));
		ApiClient.getInstance().post(initMethod + ((language_id > 0) ? "/"+language_id : ""), params, new ApiResponseHandler() {

			@Override
			public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
				// A reply that reaches onSuccess can still carry server errors; their texts are
				// handed over as one array, and nothing is saved.
				if (!errors.isEmpty()) {
					ArrayList<String> errorMsgs = new ArrayList<>();
					for (ApiMessage amsg: errors) {
						errorMsgs.add(amsg.getText());
					}
					handler.onFailure(errorMsgs.toArray(new String[errorMsgs.size()]));
					errorMsgs.clear();
					
				} else {
					Map<String, Object> data = Utils.getMapItem(response, "data");
					if (data != null) {
						// The whole data map is saved before the user fields are read, so settings
						// update even when userData is missing.
						Settings.getInstance().save(data);

						Map<String, Object> userData = Utils.getMapItem(data, "userData");
						if (userData != null) {
							// The logo is set only when every level (media, user_logo, thumbs and
							// the great key) is present; otherwise the stored logo is left as it
							// was.
							Map<String, Object> media = Utils.getMapItem(userData, "media");
							if (media != null) {
								Map<String, Object> user_logo = Utils.getMapItem(media, "user_logo");
								if (user_logo != null) {
									Map<String, Object> thumbs = Utils.getMapItem(user_logo, "thumbs");
									if (thumbs != null) {
										if (thumbs.containsKey("great")) {
											Settings.getInstance().setUserLogo(Utils.toString(thumbs.get("great")));
										}
									}
								}
							}
							if (userData.containsKey("output_name")) {
								Settings.getInstance().setUserName(Utils.toString(userData.get("output_name")));
							}
							if (userData.containsKey("id")) {
								// The push token is only registered when the reply names a user.
								setFcmRegToken(Utils.toString(userData.get("id")));
							}
						}
						handler.onSuccess(response);
						handler.onSuccess();
						
					} else {
						handler.onFailure(Base.getApiError());
					}
				}
				
				// The base handler runs after the caller has been told, on both the error and the
				// success path.
				super.onSuccess(response, errors, messages);
			}

			@Override
			public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
				handler.onFailure(Base.getApiError());
				super.onFailure(response, errors, messages);
			}
			
		});
		
	}
	
	public void changeLanguage(final int language_id, final MobileResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("lang_id", language_id);
		params.put("is_app", Boolean.valueOf(true));
		ApiClient.getInstance().post(changeLanguageMethod, params, new ApiResponseHandler() {

			@Override
			public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
				if (!errors.isEmpty()) {
					ArrayList<String> errorMsgs = new ArrayList<>();
					for (ApiMessage amsg: errors) {
						errorMsgs.add(amsg.getText());
					}
					handler.onFailure(errorMsgs.toArray(new String[errorMsgs.size()]));
					errorMsgs.clear();
					
				} else {
					Map<String, Object> data = Utils.getMapItem(response, "data");
					if (data != null) {
						Settings.getInstance().save(data);
						// The active language switches only once the server answers with data, so
						// a failed change leaves the old language active.
						Languages.getInstance().setActiveLanguage(language_id);
						
						handler.onSuccess(response);
						handler.onSuccess();
						
					} else {
						handler.onFailure(Base.getApiError());
					}
					
				}
				super.onSuccess(response, errors, messages);
			}

			@Override
			public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
				handler.onFailure(Base.getApiError());
				super.onFailure(response, errors, messages);
			}
			
		});
	}
	
	public void setFcmRegToken(final String userId) {
		String fcmRegToken = Settings.getInstance().getFcmRegToken();
		// If either value is null or empty there is nothing to register, so no request is made.
		// The user id only gates the call; the posted params hold just the token.
		if ((fcmRegToken == null) || (fcmRegToken.equals("")) || (userId == null) || (userId.equals(""))) {
			return;
		}
		
		RequestParams params = new RequestParams();
		params.put("registration_id", fcmRegToken);
		// A plain ApiResponseHandler is passed, so the reply is not acted on here.
		ApiClient.getInstance().post(setFcmTokenMethod, params, new ApiResponseHandler());
	}
	
}
