/*
 * Static entry points for friend-list actions that adapt a caller's GeneralResponseHandler to the
 * callback that FriendlistApiClient expects. Each method wraps the caller's handler in an
 * anonymous FriendlistResponseHandler that overrides one success overload plus onFailure, then
 * hands it to the client singleton along with the friend id. Results and failure messages are
 * passed on unchanged, and only the overridden success overload reaches the caller; the others
 * stay no-ops.
 */
package couk.basedating.datingpro.modules.friendlist.models;

import couk.basedating.application.handlers.GeneralResponseHandler;
import couk.basedating.datingpro.modules.friendlist.api.FriendlistApiClient;
import couk.basedating.datingpro.modules.friendlist.handlers.FriendlistResponseHandler;

@SuppressWarnings("unused")
public class Friendlist {
	public static void getStatus(int friendId, final GeneralResponseHandler handler) {
		final FriendlistResponseHandler h = new FriendlistResponseHandler() {
			public void onSuccess(boolean canRequest, boolean canAccept, boolean canDecline, boolean canDeleteFriend, boolean canDeleteRequest) {
				// The flags reach the caller as an array in this fixed order: request, accept,
				// decline, delete friend, delete request.
				handler.onSuccess(new boolean[] { canRequest, canAccept, canDecline, canDeleteFriend, canDeleteRequest });
			}
			// The failure messages go to the caller as the same array.
			public void onFailure(String[] app_messages) {handler.onFailure(app_messages);}
		};
		FriendlistApiClient.getInstance().getStatuses(friendId, h);
	}

	/**
	 * delete, accept and decline share one shape: a bare success with no payload, passed on as
	 * handler.onSuccess().
	 */
	public static void delete(int friendId, final GeneralResponseHandler handler) {
		final FriendlistResponseHandler h = new FriendlistResponseHandler() {
			public void onSuccess() {
				handler.onSuccess();
			}
			public void onFailure(String[] app_messages) {handler.onFailure(app_messages);}
		};
		FriendlistApiClient.getInstance().deleteFriend(friendId, h);
	}

	public static void accept(int friendId, final GeneralResponseHandler handler) {
		final FriendlistResponseHandler h = new FriendlistResponseHandler() {
			public void onSuccess() {
				handler.onSuccess();
			}
			public void onFailure(String[] app_messages) {handler.onFailure(app_messages);}
		};
		FriendlistApiClient.getInstance().acceptFriend(friendId, h);
	}

	public static void decline(int friendId, final GeneralResponseHandler handler) {
		final FriendlistResponseHandler h = new FriendlistResponseHandler() {
			public void onSuccess() {
				handler.onSuccess();
			}
			public void onFailure(String[] app_messages) {handler.onFailure(app_messages);}
		};
		FriendlistApiClient.getInstance().declineFriend(friendId, h);
	}
}
