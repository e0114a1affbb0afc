/*
 * Friend-list entry model that fills itself from a decoded API map through load and exposes its
 * values through the IFriend getters. Each setter returns the same instance so calls can be
 * chained, and load writes every field through these setters.
 */
package couk.basedating.datingpro.modules.friendlist.models;

import couk.basedating.application.Base;
import couk.basedating.datingpro.modules.users.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Friend implements IFriend {
	private int id;
	private Date dateCreated;
	private Date dateModified;
	private String comment;
	private boolean status;
	private boolean notified;
	private User user;

	/**
	 * Each instance owns its formatter because SimpleDateFormat keeps mutable state while parsing.
	 * Timestamps must be year-month-day, then a space, then hour:minute:second.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public int getId() {
		return id;
	}

	public Friend setId(int id) {
		this.id = id;
		return this;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public Friend setDateCreated(Date date) {
		this.dateCreated = date;
		return this;
	}

	public Date getDateModified() {
		return dateModified;
	}

	public Friend setDateModified(Date date) {
		this.dateModified = date;
		return this;
	}

	public String getComment() {
		return comment;
	}

	public Friend setComment(String comment) {
		this.comment = comment;
		return this;
	}

	public boolean getStatus() {
		return status;
	}

	public Friend setStatus(boolean status) {
		this.status = status;
		return this;
	}

	public boolean getNotified() {
		return notified;
	}

	public Friend setNotified(boolean notified) {
		this.notified = notified;
		return this;
	}

	public User getUser() {
		return this.user;
	}

	public Friend setUser(User user) {
		this.user = user;
		return this;
	}

	/**
	 * Only keys present in the map are applied, and an absent key leaves its field as it was, so
	 * load can overlay a partial map on an existing instance before returning this.
	 */
	public Friend load(Map<String, Object> data) {
		if (data.containsKey("user")) {
			this.setUser(new User().load((Map<String, Object>) data.get("user")));
		}
		if (data.containsKey("id")) {
			// Going through Double accepts both text and decoded numbers: a decoded 12.0 and the
			// string "12" both give 12, and any fraction is truncated toward zero.
			this.setId(Double.valueOf(Double.parseDouble(String.valueOf(data.get("id")))).intValue());
		}
		if (data.containsKey("date_add")) {
			try {
				// A malformed date is reported and skipped, which leaves dateCreated unchanged and
				// lets the rest of load still run.
				this.setDateCreated(dateFormat.parse(String.valueOf(data.get("date_add"))));
			} catch (ParseException e) {
				Base.reportCrash(e);
			}
		}
		if (data.containsKey("date_update")) {
			try {
				this.setDateModified(dateFormat.parse(String.valueOf(data.get("date_update"))));
			} catch (ParseException e) {
				Base.reportCrash(e);
			}
		}
		if (data.containsKey("comment")) {
			this.setComment(String.valueOf(data.get("comment")));
		}
		if (data.containsKey("status")) {
			// Only a value that truncates to exactly 1 counts as true, so "1" and 1.5 give true
			// while "0" and "2" give false.
			this.setStatus(Double.valueOf(Double.parseDouble(String.valueOf(data.get("status")))).intValue() == 1);
		}
		if (data.containsKey("notified")) {
			this.setNotified(Double.valueOf(Double.parseDouble(String.valueOf(data.get("notified")))).intValue() == 1);
		}
		return this;
	}
}
