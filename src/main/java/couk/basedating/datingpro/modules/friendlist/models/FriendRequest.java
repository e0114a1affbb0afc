/*
 * Flat model of one friend notification entry, parsed from an API map whose numeric values are
 * read as strings. getLastRequest picks the newest entry from a list and parses only that one.
 */
package couk.basedating.datingpro.modules.friendlist.models;

import couk.basedating.api.models.IApiResponseParser;

import java.util.ArrayList;
import java.util.Map;

public class FriendRequest implements IApiResponseParser {

	public int id;
	public String title;
	public String userName;
	public String text;
	public String comment;
	public int userId;
	public boolean notified;
	public String userIcon;
	public String userLink;

	/**
	 * Newest means highest id: for ids "3", "7" and "5", index 1 wins. On a tie the first entry is
	 * kept, ids of 0 or below never win, and the method returns null if no id is positive.
	 */
	public static FriendRequest getLastRequest(ArrayList<Map<String, Object>> data) {
		int max = 0;
		int indexOfMax = -1;
		int i = 0;

		for (Map<String, Object> item : data) {
			int id = Integer.parseInt((String) item.get("id"));
			if (id > max) {
				max = id;
				indexOfMax = i;
			}
			i++;
		}

		if (indexOfMax >= 0) {
			return new FriendRequest().fromApiResponse(data.get(indexOfMax));
		}
		return null;
	}

	public FriendRequest fromApiResponse(Map<String, Object> data) {
		this.title = data.get("title").toString();
		this.text = data.get("text").toString();
		this.id = Integer.valueOf((String) data.get("id"));
		this.notified = (Integer.valueOf((String) data.get("notified")) != 0);
		this.comment = data.get("comment").toString();
		this.userId = Integer.valueOf((String) data.get("user_id"));
		this.userName = data.get("user_name").toString();
		this.userIcon = data.get("user_icon").toString();
		this.userLink = data.get("user_link").toString();
		return this;
	}
}
