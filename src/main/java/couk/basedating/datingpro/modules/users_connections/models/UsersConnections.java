/*
 * Singleton holding the configured Facebook and Google service objects, plus a static login entry
 * point. The entry point wraps a gid and user id in a Service and runs the API login. On success
 * it reinitialises Base and then opens the main activity. On failure it shows the errors as a
 * toast.
 */
package couk.basedating.datingpro.modules.users_connections.models;

import android.text.TextUtils;

import couk.basedating.application.Base;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.Notifications;
import couk.basedating.datingpro.modules.users_connections.api.UsersConnectionsApiClient;
import couk.basedating.datingpro.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import couk.basedating.datingpro.modules.users_connections.models.services.Facebook;
import couk.basedating.datingpro.modules.users_connections.models.services.Google;

public class UsersConnections {

    private Facebook facebook = null;
    private Google google = null;

    private static UsersConnections instance;


    public static synchronized UsersConnections getInstance(){
        if(instance == null){
            instance = new UsersConnections();
        }
        return instance;
    }


    public Facebook getFacebook(){
        return facebook;
    }

    public UsersConnections setFacebook(Facebook facebook){
        this.facebook = facebook;
        return this;
    }

    public Google getGoogle(){
        return google;
    }

    public UsersConnections setGoogle(Google google){
        this.google = google;
        return this;
    }

    /**
     * Static, so it builds its own Service and neither reads nor changes the singleton's facebook
     * or google fields.
     */
    public static void login(String gid, String userId){
        Service service = new Service();
        service.setGID(gid);
        service.setUserId(userId);

        UsersConnectionsApiClient.getInstance().login(service, new UsersConnectionsResponseHandler() {
            @Override
            public void onSuccess() {
                // The main activity opens whether or not Base.init succeeds, so a failed init does
                // not block entry.
                Base.getInstance().init(new MobileResponseHandler(){
                    @Override
                    public void onSuccess(){
                        Base.getInstance().startApplicationActivity("MainActivity");
                    }

                    @Override
                    public void onFailure(String[] errors){
                        Base.getInstance().startApplicationActivity("MainActivity");
                    }
                });
            }

            @Override
            public void onRegister() {
            }

            @Override
            public void onFailure(String[] errors) {
                // Errors {"a", "b"} show as the toast "a, b".
                Notifications.getInstance().toast(TextUtils.join(", ", errors));
            }
        });
    }

}
