/*
 * Models a service the user already holds, with an active flag and created, modified and expiry
 * timestamps, filled in from a response map by load. load sets only the fields whose keys are
 * present, so absent keys leave earlier values in place, and the setters return this for chaining.
 * ServicesApiClient.getMyServices builds one of these for each payload entry, and activateService
 * sends its id and gid back.
 */
package couk.basedating.datingpro.modules.services.models;

import couk.basedating.application.Base;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class UserService {
	
	private int id;
	private String gid;
	private String name;
	private String description;
	private boolean active;
	private Date modified;
	private Date expired;
	private Date created;
	/**
	 * Each instance has its own formatter, so separate UserService objects never share a
	 * SimpleDateFormat.
	 */
	private SimpleDateFormat dateFormat;
	
	public UserService() {
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	public int getId() {
		return id;
	}

	public UserService setId(int id) {
		this.id = id;
		return this;
	}

	public Date getDateCreated() {
		return created;
	}

	public UserService setDateCreated(Date created) {
		this.created = created;
		return this;
	}

	public Date getDateModified() {
		return modified;
	}

	public UserService setDateModified(Date modified) {
		this.modified = modified;
		return this;
	}

	public Date getDateExpired() {
		return expired;
	}

	public UserService setDateExpired(Date expired) {
		this.expired = expired;
		return this;
	}

	public String getGid() {
		return gid;
	}

	public UserService setGid(String gid) {
		this.gid = gid;
		return this;
	}

	public String getName() {
		return name;
	}

	public UserService setName(String name) {
		this.name = name;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public UserService setDescription(String description) {
		this.description = description;
		return this;
	}

	public boolean isActive() {
		return active;
	}

	public UserService setActive(boolean active) {
		this.active = active;
		return this;
	}

	/**
	 * An unparseable date is reported and leaves its field unchanged; a bad id throws to the
	 * caller, where getMyServices skips that entry.
	 */
	public UserService load(Map<String, Object> data) throws Exception {

		if (data.containsKey("id")) {
			// Parsing through Double and then truncating means "7" and "7.0" both give 7, and
			// "7.9" also gives 7.
			setId(Double.valueOf(Double.parseDouble(String.valueOf(data.get("id")))).intValue());
		}

		if (data.containsKey("date_created")) {
			try {
				setDateCreated(this.dateFormat.parse(String.valueOf(data.get("date_created"))));
			} catch (Exception e) {
				Base.reportCrash(e);
			}
		}
		
		if (data.containsKey("date_modified")) {
			try {
				setDateModified(this.dateFormat.parse(String.valueOf(data.get("date_modified"))));
			} catch (Exception e) {
				Base.reportCrash(e);
			}
		}

		if (data.containsKey("date_expires")) {
			try {
				setDateExpired(this.dateFormat.parse(String.valueOf(data.get("date_expires"))));
			} catch (Exception e) {
				Base.reportCrash(e);
			}
		}
		
		// The gid comes from "service_gid", not from a "gid" key.
		if (data.containsKey("service_gid")) {
			setGid(String.valueOf(data.get("service_gid")));
		}
		
		if (data.containsKey("name")) {
			setName(String.valueOf(data.get("name")));
		}
		
		if (data.containsKey("description")) {
			setDescription(String.valueOf(data.get("description")));
		}
		
		if (data.containsKey("is_active")) {
			// parseBoolean is true only for the text "true" in any letter case, so values such as
			// "1" or 1.0 give false.
			setActive(Boolean.parseBoolean(String.valueOf(data.get("is_active"))));
		}

		return this;

	}
	
}
