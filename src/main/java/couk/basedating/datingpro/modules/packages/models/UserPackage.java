/*
 * Represents a package the user already holds, filled from a response map by load. load reads only
 * the keys that are present, so absent fields keep their earlier or default values. A till_date or
 * a nested service that fails to parse is passed to Base.reportCrash and skipped, while other
 * parse errors propagate to the caller.
 */
package couk.basedating.datingpro.modules.packages.models;

import couk.basedating.application.Base;
import couk.basedating.datingpro.modules.services.models.UserService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class UserPackage {
    private int id;
    private String gid;
    private Date dateExpired;
    private String name;
    private boolean active;
    private float price;
    private UserService[] userServices;
    /**
     * Per-instance formatter with a 24-hour year-month-day hour:minute:second pattern;
     * SimpleDateFormat is not thread-safe, so instances are not shared.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public int getId() {
        return id;
    }

    public UserPackage setId(int id) {
        this.id = id;
        return this;
    }

    public String getGid() {
        return gid;
    }

    public UserPackage setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public Date getDateExpired() {
        return dateExpired;
    }

    public UserPackage setDateExpired(Date dateExpired) {
        this.dateExpired = dateExpired;
        return this;
    }

    public String getName() {
        return name;
    }

    public UserPackage setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public UserPackage setActive(boolean active) {
        this.active = active;
        return this;
    }

    public float getPrice() {
        return price;
    }

    public UserPackage setPrice(float price) {
        this.price = price;
        return this;
    }

    public UserService[] getUserServices() {
        return userServices;
    }

    public UserPackage setUserServices(UserService[] userServices) {
        this.userServices = userServices;
        return this;
    }

    public UserPackage load(Map<String, Object> hashMapData) throws Exception {

        if (hashMapData.containsKey("id"))
            this.setId(Double.valueOf(Double.parseDouble(String.valueOf(hashMapData.get("id")))).intValue());

        if (hashMapData.containsKey("till_date"))
            try {
                this.setDateExpired(dateFormat.parse(String.valueOf(hashMapData.get("till_date"))));
            } catch (Exception e){
                Base.reportCrash(e);
            }

        if (hashMapData.containsKey("is_active"))
            this.setActive(Boolean.parseBoolean(String.valueOf(hashMapData.get("is_active"))));

        if (hashMapData.containsKey("package_info")) {
            // Unchecked cast; a missing gid or name becomes the text null, while a missing or
            // non-numeric price throws.
            Map<String, Object> mapPackageInfo = (Map<String, Object>) hashMapData.get("package_info");
            this.setGid(String.valueOf(mapPackageInfo.get("gid")));
            this.setName(String.valueOf(mapPackageInfo.get("name")));
            this.setPrice(Float.parseFloat(String.valueOf(mapPackageInfo.get("price"))));
        }

        if (hashMapData.containsKey("user_services")) {
            Map<String, Object> mapServices = (Map<String, Object>) hashMapData.get("user_services");
            ArrayList<UserService> list = new ArrayList<>();
            // Map keys are ignored. Each value is loaded as one service, and a bad one is reported
            // and dropped, so the array holds only the services that loaded.
            for (Map.Entry<String, Object> serviceHashMap : mapServices.entrySet())
                try {
                    list.add(new UserService().load((Map<String, Object>) serviceHashMap.getValue()));
                } catch (Exception e){
                    Base.reportCrash(e);
                }

            // Replaces any services array set by an earlier load.
            this.setUserServices(list.toArray(new UserService[0]));
        }

        return this;
    }
}
