/*
 * Wraps three instant-messaging API calls around the shared ApiClient's post: the contact list,
 * the message history and posting a message. Each reply map becomes Contact or ChatMessage arrays
 * plus an ImStatus for an ImResponseHandler. Each method builds RequestParams, posts them and
 * parses the reply in an anonymous ApiResponseHandler. API errors become handler.onFailure with
 * their texts, and a missing or malformed data block becomes the generic Base.getApiError()
 * failure. Casts are wrapped so a bad value is reported through Base.reportCrash and, except for
 * im_messages in getContacts, replaced by an empty map or list. The only state shared between
 * calls is the lazily created singleton.
 */
package couk.basedating.datingpro.modules.im.api;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.api.models.ApiMessage;
import couk.basedating.application.Base;
import couk.basedating.application.models.Notifications;
import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.modules.im.handlers.ImResponseHandler;
import couk.basedating.datingpro.modules.im.models.ChatMessage;
import couk.basedating.datingpro.modules.im.models.Contact;
import couk.basedating.datingpro.modules.im.models.ImStatus;

import java.util.ArrayList;
import java.util.Map;

/**
 * Instant messaging API client
 *
 */
public class ImApiClient
{
	
	/**
	 * Required get contacts list API method*/
	private final static String getContactsMethod = "im/get_contact_list";
	
	/**
	 * Required get messages API method*/
	private final static String getMessagesMethod = "im/get_messages";
	
	/**
	 * Required post message API method*/
	private final static String postMessageMethod = "im/post_message";
	
	/**
	 * ImApiClient instance*/
	private static ImApiClient instance = null;
	
	/**
	 * Returns ImApiClient instance
	 * @return ImApiClient
	 */
	public static synchronized ImApiClient getInstance() 
	{
        // Lazy creation under the class lock, so concurrent first callers get the same instance;
        // nothing here resets it once it is set.
        if (instance == null) 
        {
            instance = new ImApiClient();
        } 
        return instance;
    }
	
	/**
	 * Method returns contact list
	 * @param handler - this handler must be a subclass of ImResponseHandler
	 * @return void
	 */
	public void getContacts(final ImResponseHandler handler) 
	{
		RequestParams params = new RequestParams();
		params.put("with_messages", true);
		ApiClient.getInstance().post(getContactsMethod,params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices)
			{				
				//Check permissions
				if(!Base.getInstance().checkPermissions(content))
				{
					// When the permission check rejects the content, nothing is passed to the
					// handler and super.onSuccess is skipped.
					return;
				}	
				if (!errors.isEmpty()) 
				{
					ArrayList<String> errs = new ArrayList<String>();
					for (ApiMessage error : errors) 
					{
						errs.add(error.getText());
					}
					// Each ApiMessage contributes its text, so two API errors give a two-element
					// array; the data block is not examined in this case.
					handler.onFailure(errs.toArray(new String[errs.size()]));
					errs.clear();
				} 
				else 
				{
					// A reply without data, or (below) without im_status inside it, fails with the
					// single generic API error instead of being parsed.
					if(!content.containsKey("data"))
					{
						handler.onFailure(Base.getApiError());
					}
					else
					{	
						Map<String, Object> data = null;
						
						try
						{
							// A non-map value throws ClassCastException here, which is reported
							// and leaves data null.
							data = (Map<String, Object>) content.get("data");
						}
						catch(Exception err)
						{
							Base.reportCrash(err);
						}	
						
						// Substituting an empty map sends a malformed data value down the
						// im_status-missing failure path rather than into a NullPointerException.
						if(data == null) data = new LinkedTreeMap<String, Object>();
						
						if(!data.containsKey("im_status"))
						{
							handler.onFailure(Base.getApiError());
						}
						else									
						{									
							Map<String, Object> status = null;
							Map<String, Object> messages = null;
							
							try
							{
								status = (Map<String, Object>) data.get("im_status");
							} 
							catch(Exception err)
							{
								Base.reportCrash(err);
							}
							
							try
							{
								// Unlike status, messages is not replaced with an empty map when
								// missing or malformed; the per-contact lookup below then throws
								// inside its own try, and the contact is kept without a last
								// message.
								messages = (Map<String, Object>) data.get("im_messages");
							} 
							catch(Exception err)
							{
								Base.reportCrash(err);
							}
							
							if(status == null) status = new LinkedTreeMap<String, Object>();
												
							//IM status
							ImStatus imStatus = new ImStatus();
							
							try
							{
								// A load failure is reported and leaves imStatus with the fields
								// set so far, the rest staying at their false defaults.
								imStatus.load(status);
							} 
							catch(Exception err)
							{
								Base.reportCrash(err);
							}
													
							// status is the map object stored under data, so clearing it also
							// empties that entry in the response content; the same holds for the
							// later clear calls and for data.clear, all before super.onSuccess
							// receives content.
							status.clear();
							
							//Contact list
							ArrayList<Map<String, Object>> list = null;
							
							try
							{
								list = (ArrayList<Map<String, Object>>) data.get("list");
							} 
							catch(Exception err)
							{
								Base.reportCrash(err);
							}
							
							// A missing list yields an empty contacts array and a normal onSuccess
							// call, not a failure.
							if(list == null) list = new ArrayList<Map<String, Object>>();
							
							Contact contact;
							ArrayList<Contact> contacts = new ArrayList<Contact>();
							
							for(Map<String, Object> x : list)
							{							
								try
								{
									// A contact whose own map cannot be loaded is reported and
									// dropped, and the loop moves on to the next entry.
									contact = new Contact().load(x);
									
									try
									{
										// Last messages are keyed by the contact user's id as
										// text, so user id 42 looks up key "42". A missing key
										// gives a null message, and the following get throws; the
										// inner catch reports it, and the contact is still added
										// below.
										Map<String, Object> message = (Map<String, Object>) messages.get(String.valueOf(contact.getUser().getId()));
										contact.setLastMessage((String)message.get("text"));							
										contact.messageDirection = ((String)message.get("dir"));				
										// Direction "o" attaches Settings.mUserLogoBitmap as the
										// message icon; any other direction leaves the icon null.
										if(contact.messageDirection.equals("o"))
										{
											contact.lastMessageIcon = Settings.mUserLogoBitmap;
										}
									}
									catch(Exception err)
									{
										Base.reportCrash(err);
									}
									
									contacts.add(contact);
								}
								catch(Exception err)
								{
									Base.reportCrash(err);
								}						
							}
							
							list.clear();
							
							// Contacts keep the server order of list; the handler gets a fresh
							// array, which clearing contacts afterwards leaves intact.
							handler.onSuccess(
								contacts.toArray(new Contact[contacts.size()]),
								imStatus
							);
							
							contacts.clear();
						}
						
						data.clear();
					}
				}
				
				// Reached on every path except the permission return, so the base handler runs
				// after the IM handler has been called.
				super.onSuccess(content, errors, notices);
			}
					
			@Override
			public void onFailure(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices)
			{
				// Transport-level failures discard the server's error list and report only the
				// single generic API error.
				handler.onFailure(Base.getApiError());				
				super.onFailure(content, errors, notices);
			}
		});
	}
	
	/**
	 * Method returns messages for contact
	 * @param idContact - must be Integer
	 * @param handler - this handler must be a subclass of ImResponseHandler
	 * @return void
	 */
	public void getMessages(int idContact, final ImResponseHandler handler) 
	{
		RequestParams params = new RequestParams();
		// idContact is sent as id_contact; the reply is parsed as in getContacts, except that
		// messages come from data.msg.
		params.put("id_contact", idContact);
		ApiClient.getInstance().post(getMessagesMethod,params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices)
			{
				//Check permissions
				if(!Base.getInstance().checkPermissions(content))
				{
					return;
				}	
				if (!errors.isEmpty()) 
				{
					ArrayList<String> errs = new ArrayList<String>();
					for (ApiMessage error : errors) 
					{
						errs.add(error.getText());
					}
					handler.onFailure(errs.toArray(new String[errs.size()]));
					errs.clear();
				} 
				else 
				{	
					if(!content.containsKey("data"))
					{
						handler.onFailure(Base.getApiError());
					}
					else
					{	
						Map<String, Object> data = null;
						
						try
						{
							data = (Map<String, Object>) content.get("data");
						}
						catch(Exception err)
						{
							Base.reportCrash(err);
						}
						
						if(data == null) data = new LinkedTreeMap<String, Object>();
						
						if(!data.containsKey("im_status"))
						{
							handler.onFailure(Base.getApiError());
						}
						else									
						{									
							Map<String, Object> status = null;
							
							try
							{
								status = (Map<String, Object>) data.get("im_status");
							}
							catch(Exception err)
							{
								Base.reportCrash(err);
							}
							
							if(status == null) status = new LinkedTreeMap<String, Object>();
												
							//IM status
							ImStatus imStatus = new ImStatus();
							
							try
							{
								imStatus.load(status);
							}
							catch(Exception err)
							{
								Base.reportCrash(err);
							}
													
							status.clear();
							
							//Message list
							ArrayList<Map<String, Object>> list = null;
							
							try
							{
								// A missing or non-list msg value gives an empty message array,
								// not a failure.
								list = (ArrayList<Map<String, Object>>) data.get("msg");
							}
							catch(Exception err)
							{
								Base.reportCrash(err);
							}
							
							if(list == null) list = new ArrayList<Map<String, Object>>();
							
							ChatMessage message;
							ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
							
							for(Map<String, Object> x : list)
							{							
								try
								{
									// ChatMessage.load throws for entries whose dir is neither "o"
									// nor "i"; such messages are reported and left out.
									message = new ChatMessage().load(x);
									// Inserting at index 0 reverses the server order: entries a,
									// b, c reach the handler as c, b, a.
									messages.add(0, message);
								}
								catch(Exception err)
								{
									Base.reportCrash(err);
								}						
							}
							
							list.clear();
							
							handler.onSuccess(
								messages.toArray(new ChatMessage[messages.size()]),
								imStatus
							);
							
							messages.clear();
						}
						
						data.clear();
					}
				}
				
				super.onSuccess(content, errors, notices);
			}
					
			@Override
			public void onFailure(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices)
			{
				handler.onFailure(Base.getApiError());				
				super.onFailure(content, errors, notices);
			}
		});
	}
	
	/**
	 * Method posts a message to contact and returns messages
	 * @param idContact - must be Integer
	 * @param text - must be String
	 * @param maxId - must be Integer
	 * @param handler - this handler must be a subclass of ImResponseHandler
	 * @return void
	 */
	public void postMessage(int idContact, String text, int maxId, final ImResponseHandler handler) 
	{
		RequestParams params = new RequestParams();
		params.put("id_contact", idContact);
		params.put("text", text);
		// The reply's message list is parsed as in getMessages, but from data.messages.msg instead
		// of data.msg.
		params.put("max_id", maxId);
		ApiClient.getInstance().post(postMessageMethod,params, new ApiResponseHandler()
		{
			@Override
			public void onSuccess(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices)
			{
				// No permission check is made here, unlike in the two fetch methods.
				if (!errors.isEmpty()) 
				{
					ArrayList<String> errs = new ArrayList<String>();
					for (ApiMessage error : errors) 
					{
						errs.add(error.getText());
					}
					handler.onFailure(errs.toArray(new String[errs.size()]));
					errs.clear();
				} 
				else 
				{
					if(!content.containsKey("data"))
					{
						handler.onFailure(Base.getApiError());
					}
					else
					{
						Map<String, Object> data = null;
						
						try
						{
							data = (Map<String, Object>) content.get("data");
						}
						catch(Exception err)
						{
							Base.reportCrash(err);
						}
						
						if(data == null) data = new LinkedTreeMap<String, Object>();

					// Errors inside data are shown as toasts, one per entry via String.valueOf,
					// rather than being passed to the handler.
					if(data.containsKey("errors") && data.get("errors") instanceof ArrayList) {
						Log.d("Errors", "Errors is shown!");
						ArrayList<Object> errorsArray = (ArrayList<Object>) data
								.get("errors");
						for (Object error : errorsArray) {
							Notifications.getInstance().toast(String.valueOf(error));
						}
						// A non-empty errors list returns here, so no handler callback, data.clear
						// or super.onSuccess runs; an empty list falls through to normal parsing.
						if (errorsArray.size() > 0) {
							return;
						}
					}
					// Notices are shown as toasts too, but they never stop processing.
					if(data.containsKey("notices") && data.get("notices") instanceof ArrayList) {
						ArrayList<Object> noticesArray = (ArrayList<Object>) data.get("notices");
						for(Object notice : noticesArray) {
							Notifications.getInstance().toast(String.valueOf(notice));
						}
					}
					// Both im_status and messages must be present; if either is missing, the
					// generic failure is reported.
					if (!data.containsKey("im_status")
						|| !data.containsKey("messages")) {
						handler.onFailure(Base.getApiError());
					} else {
						Map<String, Object> status = null;

						try {
							status = (Map<String, Object>) data
									.get("im_status");
						} catch (Exception err) {
							Base.reportCrash(err);
						}

						if (status == null)
							status = new LinkedTreeMap<String, Object>();

						// IM status
						ImStatus imStatus = new ImStatus();

						try {
							imStatus.load(status);
						} catch (Exception err) {
							Base.reportCrash(err);
						}

						status.clear();

						// Message list
						Map<String, Object> messagesMap = null;

						try {
							messagesMap = (Map<String, Object>) data
									.get("messages");
						} catch (Exception err) {
							Base.reportCrash(err);
						}

						if (messagesMap == null)
							messagesMap = new LinkedTreeMap<String, Object>();

						ArrayList<Map<String, Object>> list = null;

						try {
							// Here messages is a map, and the list itself sits under its msg key.
							list = (ArrayList<Map<String, Object>>) messagesMap
									.get("msg");
						} catch (Exception err) {
							Base.reportCrash(err);
						}

						if (list == null)
							list = new ArrayList<Map<String, Object>>();

						ChatMessage message;
						ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

						for (Map<String, Object> x : list) {
							try {
								message = new ChatMessage().load(x);
								messages.add(0, message);
							} catch (Exception err) {
								Base.reportCrash(err);
							}
						}

						messagesMap.clear();
						list.clear();

						handler.onSuccess(
								messages.toArray(new ChatMessage[messages.size()]),
								imStatus
						);

						messages.clear();
					}

					data.clear();
					}
				}
				
				super.onSuccess(content, errors, notices);
			}
					
			@Override
			public void onFailure(Map<String, Object> content, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices)
			{
				handler.onFailure(Base.getApiError());				
				super.onFailure(content, errors, notices);
			}
		});
	}
}
