/*
 * Holds one currency as the server describes it: id, gid, abbreviation, name, factor, display
 * template and default flag. load fills the fields from a response map one key at a time and
 * leaves a field untouched when its key is absent. Every setter except setDefault returns the
 * object, so calls can be chained.
 */
package couk.basedating.datingpro.modules.payments.models;

import java.util.Map;

public class Currency {
	private int id;
	private String GUID;
	private String abbr;
	private String name;
	private float factor;
	private String template;
	private boolean is_default;

	public int getID() {
		return id;
	}

	public Currency setID(int id) {
		this.id = id;
		return this;
	}

	public String getGUID() {
		return GUID;
	}

	public Currency setGUID(String gid) {
		GUID = gid;
		return this;
	}


	public String getAbbr() {
		return abbr;
	}

	public Currency setAbbr(String abbr) {
		this.abbr = abbr;
		return this;
	}


	public String getName() {
		return name;
	}

	public Currency setName(String name) {
		this.name = name;
		return this;
	}

	public float getFactor() {
		return factor;
	}

	public Currency setFactor(float factor) {
		this.factor = factor;
		return this;
	}


	public String getTemplate() {
		return template;
	}

	public Currency setTemplate(String template) {
		this.template = template;
		return this;
	}

	/**
	 * Stores the flag and returns it.
	 */
	public boolean setDefault(boolean isDefault) {
		is_default = isDefault;
		return is_default;
	}

	public boolean isDefault() {
		return is_default;
	}


	public Currency load(Map<String, Object> data) throws Exception {
		if (data.containsKey("id")) {
			// The value passes through Double, so both 3.0 and the string "3" become 3.
			// Non-numeric input throws NumberFormatException, which load passes on to its caller.
			setID(Double.valueOf(Double.parseDouble(String.valueOf(data.get("id")))).intValue());
		}

		if (data.containsKey("gid")) {
			setGUID(String.valueOf(data.get("gid")));
		}

		if (data.containsKey("abbr")) {
			setAbbr(String.valueOf(data.get("abbr")));
		}

		if (data.containsKey("name")) {
			setName(String.valueOf(data.get("name")));
		}

		if (data.containsKey("template")) {
			setTemplate(String.valueOf(data.get("template")));
		}

		if (data.containsKey("is_default")) {
			// Only a value that truncates to 1 marks the currency as default, so 1 and 1.0 give
			// true while 0 or 2 give false.
			setDefault(Double.valueOf(Double.parseDouble(String.valueOf(data.get("is_default")))).intValue() == 1);
		}

		return this;
	}
}
