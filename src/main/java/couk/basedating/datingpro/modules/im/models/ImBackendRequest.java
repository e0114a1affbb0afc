/*
 * Describes a background check for new IM messages. getData names the im module's
 * check_new_messages method, and handler turns a reply that has new messages into a push
 * notification for the most recently updated contact.
 */
package couk.basedating.datingpro.modules.im.models;

import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Notifications;
import couk.basedating.backend.models.ARequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImBackendRequest extends ARequest {

    @Override
    public Map<String, Object> getData() {
        return new HashMap<String, Object>(){{
            put("module", "im");
            put("model", "im_contact_list_model");
            put("method", "check_new_messages");
        }};
    }

    @Override
    public void handler(Map<String, Object> response) {
        if(!response.containsKey("count_new")){
            return;
        }

        // count_new must be a Double; it is rounded, so 0.4 stops here while 0.6 continues.
        if(0 == Math.round((double) response.get("count_new"))){
            return;
        }

        if(!response.containsKey("contacts")){
            return;
        }

        ArrayList<Map<String, Object>> contacts = (ArrayList<Map<String, Object>>)response.get("contacts");

        if(contacts.size() == 0){
            return;
        }

        ImContact imContact = ImContact.getLastContact(contacts);

        if(imContact == null){
            return;
        }

        // In the localized im_new_message text, [sender] is replaced with the contact's output
        // name; the request name and the contact id go along with the push.
        Notifications.getInstance().push(
            LanguagePages.getInstance().get("im_new_message").replace("[sender]", imContact.getContactUser().getOutputName()),
            ImBackendRequest.this.getName(),
            imContact.getId()
        );
    }

    @Override
    public String getName() {
        return "check_new_messages";
    }
}
