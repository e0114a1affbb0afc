/*
 * Same poll-and-notify flow as the friend-request poll, but for accepted friendships: it asks for
 * accept notifications and pushes under its own name. Unlike that class, getData and getName are
 * not final here.
 */
package couk.basedating.datingpro.modules.friendlist.models;

import couk.basedating.application.models.Notifications;
import couk.basedating.backend.models.ARequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FriendlistBackendResponse extends ARequest {
	@Override
	public Map<String, Object> getData() {
		return new HashMap<String, Object>() {{
			put("module", "friendlist");
			put("model", "friendlist_model");
			put("method", "get_accept_notifications");
		}};
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handler(Map<String, Object> data) {
		if (!data.containsKey("friends")) {
			return;
		}
		ArrayList<Map<String, Object>> friends = (ArrayList<Map<String, Object>>) data.get("friends");
		if (friends.size() == 0) {
			return;
		}

		// getLastRequest returns null when no entry has a positive id, and in that case nothing is
		// pushed.
		FriendRequest relevantRequest = FriendRequest.getLastRequest(friends);
		if (relevantRequest == null) {
			return;
		}
		Notifications.getInstance().push(relevantRequest.title, getName(), relevantRequest.id);
	}

	@Override
	public String getName() {
		return "friend_responses";
	}
}
