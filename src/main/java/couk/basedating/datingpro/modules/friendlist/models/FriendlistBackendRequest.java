/*
 * Backend poll for incoming friend-request notifications. getData names the server method to call,
 * and handler turns the reply into at most one pushed notification.
 */
package couk.basedating.datingpro.modules.friendlist.models;

import couk.basedating.application.models.Notifications;
import couk.basedating.backend.models.ARequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FriendlistBackendRequest extends ARequest {
	@Override
	public final Map<String, Object> getData() {
		return new HashMap<String, Object>() {{
			put("module", "friendlist");
			put("model", "friendlist_model");
			put("method", "get_request_notifications");
		}};
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handler(Map<String, Object> data) {
		// A reply without a friends list, or with an empty one, pushes nothing.
		if (!data.containsKey("friends")) {
			return;
		}
		ArrayList<Map<String, Object>> friends = (ArrayList<Map<String, Object>>) data.get("friends");
		if (friends.size() == 0) {
			return;
		}

		FriendRequest relevantRequest = FriendRequest.getLastRequest(friends);
		if (relevantRequest == null) {
			return;
		}
		// Only the highest-id entry is pushed, tagged with this request's name and the entry's id.
		Notifications.getInstance().push(relevantRequest.title, getName(), relevantRequest.id);
	}

	@Override
	public final String getName() {
		return "friend_requests";
	}
}
