/*
 * Mutable record of a sellable service or tariff, filled through setters that each return this so
 * a loader can chain them. The defaults keep description, type and template non-null until a
 * setter replaces them.
 */
package couk.basedating.datingpro.modules.services.models;

import java.util.Date;

/**
 * A service offered for sale, loaded by ServiceFabric from the services API.
 */
public class Service {

	/**
	 * Tells a single service from a tariff; a new record is SERVICE until setType changes it.
	 */
	public enum Type {
		SERVICE,
		TARIFF
	}

	private int id;
	private String gid;
	private String name;
	private String description = "";
	/**
	 * Held as a double; no currency or rounding is stored with it.
	 */
	private double price;
	private boolean enabled;
	private String alert;
	private boolean purchased;
	private Type type = Type.SERVICE;
	private Date created;
	/**
	 * Starts as an empty Template, so getTemplate returns a non-null value unless setTemplate is
	 * given null.
	 */
	private Template template = new Template();

	public Service setId(int id) {
		this.id = id;
		return this;
	}

	public String getGid() {
		return gid;
	}

	public Service setGid(String gid) {
		this.gid = gid;
		return this;
	}

	public String getName() {
		return name;
	}

	public Service setName(String name) {
		this.name = name;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public Service setDescription(String description) {
		this.description = description;
		return this;
	}

	public double getPrice() {
		return price;
	}

	public Service setPrice(double price) {
		this.price = price;
		return this;
	}

	public Service setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public Service setAlert(String alert) {
		this.alert = alert;
		return this;
	}

	public boolean getPurchased() {
		return purchased;
	}

	public Service setPurchased(boolean purchased) {
		this.purchased = purchased;
		return this;
	}

	public Service setType(Type type) {
		this.type = type;
		return this;
	}

	public Service setDateCreated(Date created) {
		this.created = created;
		return this;
	}

	public Template getTemplate() {
		return template;
	}

	public Service setTemplate(Template template) {
		this.template = template;
		return this;
	}
}
