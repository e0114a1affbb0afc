/*
 * Holds one membership plan built from a map of server fields, with the name and description taken
 * in the language that was current when the object was constructed. load() copies each key it
 * finds, converting numbers through their string form, and skips absent keys so those fields keep
 * their defaults. Every setter returns the object, so calls can be chained. Setting the purchased
 * flag to "true" also raises a static flag on MembershipsFragment, and nothing in this class
 * lowers it again.
 */
package couk.basedating.datingpro.modules.users_payments.models;

import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.modules.users_payments.MembershipsFragment;

import java.util.Date;
import java.util.Map;

public class Membership{

    private int id;
    private String gid;
    /**
     * Kept as text rather than a boolean; only the exact string "true" counts as purchased in
     * setPurchased.
     */
    private String isPurchased = "false";
    private String isDefault = "";
    private String name = "";
    private String description = "";
    private double price;
    private int periodCount;
    private String periodType;
    private boolean enabled;
    private Date created;
    /**
     * Replaced in the constructor by the language map's "id" entry; if that entry is absent it
     * becomes null, and load() then looks for the keys "name_null" and "description_null".
     */
    private String currentLangId = "1";


    /**
     * The language is read once, here. load() then picks the localised fields by its id: id "2"
     * reads "name_2" and "description_2". The language "id" entry must be a String, or reading it
     * throws.
     */
    public Membership() {
        Map<String, String> language = Settings.getInstance().getLanguage();
        currentLangId = language.get("id");
    }

    /**
     * Fills this object in place and returns it. Keys that are present are read in a fixed order,
     * and a value that cannot be parsed throws NumberFormatException, leaving the fields read
     * before it already set.
     */
    public Membership load (Map<String, Object> membership) {

        if (membership.containsKey("id")) {
            // Parsed as a double first, so both "12" and "12.0" yield 12; any fraction is
            // truncated, so "12.7" also gives 12.
            setId(Double.valueOf(Double.parseDouble(String.valueOf(membership.get("id")))).intValue());
        }
        if (membership.containsKey("gid")) {
            // String.valueOf turns a null value into the text "null", so a key that is present
            // with a null value stores "null" rather than null.
            setGid(String.valueOf(membership.get("gid")));
        }
        if (membership.containsKey("is_purchased")) {
            setPurchased(String.valueOf(membership.get("is_purchased")));
        }
        if (membership.containsKey("is_default")) {
            setDefault(String.valueOf(membership.get("is_default")));
        }
        if (membership.containsKey("name_"+currentLangId)) {
            setName(String.valueOf(membership.get("name_"+currentLangId)));
        }
        if (membership.containsKey("description_"+currentLangId)) {
            setDescription(String.valueOf(membership.get("description_"+currentLangId)));
        }
        if (membership.containsKey("price")) {
            // Accepts any decimal text, for example "9.99"; text that is not a number throws
            // NumberFormatException.
            setPrice(Double.parseDouble(String.valueOf(membership.get("price"))));
        }

        if (membership.containsKey("period_count")) {
            // Unlike id, this is parsed directly as an int, so "3" works but "3.0" throws
            // NumberFormatException.
            setPeriodCount(Integer.parseInt(String.valueOf(membership.get("period_count"))));
        }

        if (membership.containsKey("period_type")) {
            setPeriodType(String.valueOf(membership.get("period_type")));
        }

        return this;
    }

    public int getId() {
        return id;
    }

    public Membership setId(int id) {
        this.id = id;
        return this;
    }

    public String getGid() {
        return gid;
    }

    public Membership setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public String getPurchased() {
        return isPurchased;
    }

    public Membership setPurchased(String isPurchased) {
        this.isPurchased = isPurchased;
        // The argument must not be null, since equals is called on it. Only "true" sets the static
        // flag, and a later "false" does not clear it.
        if (isPurchased.equals("true")) {
            MembershipsFragment.isPurchasedGroup = true;
        }
        return this;
    }

    public String getDefault() {
        return isDefault;
    }

    public Membership setDefault(String isDefault) {
        this.isDefault = isDefault;
        return this;
    }

    public String getName() {
        return name;
    }

    public Membership setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Membership setDescription(String description) {
        this.description = description;
        return this;
    }

    public int getPeriodCount() {
        return periodCount;
    }

    public Membership setPeriodCount(int periodCount) {
        this.periodCount = periodCount;
        return this;
    }

    public String getPeriodType() {
        return periodType;
    }

    public Membership setPeriodType(String periodType) {
        this.periodType = periodType;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Membership setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Date getDateCreated() {
        return created;
    }

    public Membership setDateCreated(Date created) {
        this.created = created;
        return this;
    }

    public double getPrice() {
        return price;
    }

    public Membership setPrice(double price) {
        this.price = price;
        return this;
    }
}
