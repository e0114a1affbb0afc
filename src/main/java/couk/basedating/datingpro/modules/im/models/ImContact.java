/*
 * Models one contact entry from the new-message check and picks, among several entries, the one
 * updated last. getLastContact compares date_update values as plain numbers and parses only the
 * winning entry with fromApiResponse. That method reads the user fields through ImContactUser and
 * derives the id from the update time.
 */
package couk.basedating.datingpro.modules.im.models;

import couk.basedating.api.models.IApiResponseParser;
import couk.basedating.application.Base;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ImContact implements IApiResponseParser {

    public int id;
    public int idUser;
    public int idContact;
    public int countNew;
    public boolean siteStatus;

    public Date dateUpdate;
    public ImContactUser contactUser;

    public boolean isSiteStatus() {
        return siteStatus;
    }

    public void setSiteStatus(boolean siteStatus) {
        this.siteStatus = siteStatus;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdUser() {
        return idUser;
    }

    public void setIdUser(int idUser) {
        this.idUser = idUser;
    }

    public int getIdContact() {
        return idContact;
    }

    public void setIdContact(int idContact) {
        this.idContact = idContact;
    }

    public Date getDateUpdate() {
        return dateUpdate;
    }

    public void setDateUpdate(Date dateUpdate) {
        this.dateUpdate = dateUpdate;
    }

    public int getCountNew() {
        return countNew;
    }

    public void setCountNew(int countNew) {
        this.countNew = countNew;
    }

    public ImContactUser getContactUser() {
        return contactUser;
    }

    public void setContactUser(ImContactUser contactUser) {
        this.contactUser = contactUser;
    }

    /**
     * Picks the entry with the latest date_update digits, and the first one wins ties. It returns
     * null for an empty list or when no value exceeds 0. Every entry must have date_update, or
     * toString throws.
     */
    public static ImContact getLastContact(ArrayList<Map<String, Object>> contacts) {
        int lastIndex = -1;
        int index = 0;
        long latestStamp = 0;

        for (Map<String, Object> contact : contacts) {
            // Removing colons, spaces and hyphens turns yyyy-MM-dd HH:mm:ss into the 14-digit
            // number yyyyMMddHHmmss, whose numeric order matches time order; any other character
            // makes parseLong throw.
            long stamp = Long.parseLong(contact.get("date_update").toString().replaceAll("[: -]", ""));

            if (stamp > latestStamp) {
                latestStamp = stamp;
                lastIndex = index;
            }

            index++;
        }

        if (lastIndex >= 0) {
            return new ImContact().fromApiResponse(contacts.get(lastIndex));
        }

        return null;
    }

    @Override
    public ImContact fromApiResponse(Map obj) {
        // Only the exact text "0" gives false; any other text, including "0.0", gives true.
        setSiteStatus((obj.get("site_status").toString().equals("0")) ? false : true);
        // Integer.valueOf needs plain integer text, so "5.0" throws NumberFormatException; unlike
        // the date parsing below, these failures are not caught.
        setIdUser(Integer.valueOf(obj.get("id_user").toString()));
        setIdContact(Integer.valueOf(obj.get("id_contact").toString()));
        setCountNew(Integer.valueOf(obj.get("count_new").toString()));
        setContactUser(
            new ImContactUser().fromApiResponse((Map) obj.get("contact_user"))
        );

        try {
            // kk is the 1-24 hour field, and Locale.US keeps parsing independent of the device
            // locale.
            DateFormat df =
                new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);

            String dateUpdate = (String) obj.get("date_update");

            setDateUpdate(df.parse(dateUpdate));

            // The id is the update time in whole seconds, so 1,500,999 ms gives 1500; if parsing
            // fails, both id and dateUpdate keep their defaults.
            setId((int) (getDateUpdate().getTime() / 1000));
        } catch (ParseException e) {
            Base.reportCrash(e);
        }

        return this;
    }

}
