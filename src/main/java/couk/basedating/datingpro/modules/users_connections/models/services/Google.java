/*
 * Google sign-in service with an app id and its own token and token-secret fields. These override
 * the Service versions, and each returns "" when unset, so a register request built from a Google
 * object never sends null for either value. The static getGid returns "google" and is independent
 * of the instance's setGID value.
 */
package couk.basedating.datingpro.modules.users_connections.models.services;

import couk.basedating.datingpro.modules.users_connections.models.Service;

public class Google extends Service {

    private String token, tokenSecret, appId;

    private static final String gid = "google";


    public Google(){

    }

    public String getAppId(){
        return appId;
    }

    public Google setAppId(String id){
        this.appId = id;
        return this;
    }

    @Override
    public String getToken(){
        return token != null ? token : "";
    }

    @Override
    public Google setToken(String token){
        this.token = token;
        return this;
    }

    @Override
    public String getTokenSecret(){
        return tokenSecret != null ? tokenSecret : "";
    }

    @Override
    public Google setTokenSecret(String tokenSecret){
        this.tokenSecret = tokenSecret;
        return this;
    }

    public static String getGid(){
        return gid;
    }

}
