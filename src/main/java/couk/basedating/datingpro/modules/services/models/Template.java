/*
 * Holds a service template: its identity, an alert flag and three TemplateParameter groups for
 * admin, user and membership data. Setters return this so ServiceFabric.loadTemplate can fill it.
 * The three arrays start empty, so their getters return null only if a caller sets null.
 */
package couk.basedating.datingpro.modules.services.models;

import java.util.Date;

public class Template {
	
	private int id;
	private String gid;
	private String name;
	private TemplateParameter[] adminData;
	private TemplateParameter[] userData;
	private TemplateParameter[] membershipData;
	private boolean activateAlert;
	private Date dateCreated;
	private String priceType;
	
	public Template() {
		this.adminData = new TemplateParameter[0];
		this.userData = new TemplateParameter[0];
		this.membershipData = new TemplateParameter[0];
		this.activateAlert = false;
		this.priceType = null;
	}

	public int getId() {
		return id;
	}

	public Template setId(int id) {
		this.id = id;
		return this;
	}

	public String getGid() {
		return gid;
	}

	public Template setGid(String gid) {
		this.gid = gid;
		return this;
	}

	public String getName() {
		return name;
	}

	public Template setName(String name) {
		this.name = name;
		return this;
	}

	public TemplateParameter[] getAdminData() {
		return adminData;
	}

	/**
	 * Stores the array reference as given, so later changes to the caller's array show through the
	 * getter.
	 */
	public Template setAdminData(TemplateParameter[] adminData) {
		this.adminData = adminData;
		return this;
	}

	public TemplateParameter[] getUserData() {
		return userData;
	}

	public Template setUserData(TemplateParameter[] userData) {
		this.userData = userData;
		return this;
	}

	public TemplateParameter[] getMembershipData() {
		return membershipData;
	}

	public Template setMembershipData(TemplateParameter[] membershipData) {
		this.membershipData = membershipData;
		return this;
	}

	/**
	 * Set by ServiceFabric from "alert_activate" being 1.
	 */
	public boolean isActivateAlert() {
		return activateAlert;
	}

	public Template setActivateAlert(boolean activateAlert) {
		this.activateAlert = activateAlert;
		return this;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public Template setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
		return this;
	}

}
