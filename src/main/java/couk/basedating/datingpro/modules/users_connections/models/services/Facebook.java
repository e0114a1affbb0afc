/*
 * Facebook sign-in service with an app id and its own token field. The token getter and setter use
 * this field rather than the one in Service, and a null token reads as "", so register sends ""
 * instead of null. The static getGid always returns "facebook", separately from any gid stored
 * through setGID.
 */
package couk.basedating.datingpro.modules.users_connections.models.services;

import couk.basedating.datingpro.modules.users_connections.models.Service;

public class Facebook extends Service {

    private String token;
    private String appId;

    private static final String gid = "facebook";


    public Facebook(){

    }

    public String getAppId(){
        return appId;
    }

    public Facebook setAppId(String id){
        this.appId = id;
        return this;
    }

    @Override
    public String getToken(){
        return token != null ? token : "";
    }

    @Override
    public Facebook setToken(String token){
        this.token = token;
        return this;
    }

    public static String getGid(){
        return gid;
    }

}
