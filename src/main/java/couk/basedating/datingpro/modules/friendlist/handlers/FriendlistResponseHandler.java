/*
 * Base callback for friend-list API calls. Every success overload and onFailure is an empty no-op,
 * so a caller subclasses it and overrides only the overload that its call reports.
 */
package couk.basedating.datingpro.modules.friendlist.handlers;

import couk.basedating.datingpro.modules.friendlist.models.Friend;
import couk.basedating.datingpro.modules.friendlist.models.Request;

public class FriendlistResponseHandler {
	public void onSuccess() {}
	public void onSuccess(boolean canRequest, boolean canAccept, boolean canDecline, boolean canDeleteFriend, boolean canDeleteRequest) {}
	public void onSuccess(Friend[] friendList) {}
	public void onSuccess(Friend[] friendList, int total) {}
	public void onSuccess(Request[] friendList) {}
	public void onSuccess(Request[] friendList, int total) {}
	public void onSuccess(int total) {}

	@SuppressWarnings("unused")
	public void onFailure(String[] app_messages) {
	}
}
