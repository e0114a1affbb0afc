/*
 * VKontakte sign-in service holding an app id, an app secret and its own token field. The token
 * override returns "" when unset. The token secret is not overridden, so it still comes from
 * Service. The static getGid returns "vkontakte" and is separate from the instance gid set through
 * setGID.
 */
package couk.basedating.datingpro.modules.users_connections.models.services;

import couk.basedating.datingpro.modules.users_connections.models.Service;

public class Vkontakte extends Service {

    private String token, appId, appSecret;

    private static final String gid = "vkontakte";


    public Vkontakte(){

    }

    public String getAppId(){
        return appId;
    }

    public Vkontakte setAppId(String id){
        this.appId = id;
        return this;
    }

    public String getAppSecret(){
        return appSecret;
    }

    public Vkontakte setAppSecret(String appSecret){
        this.appSecret = appSecret;
        return this;
    }

    @Override
    public String getToken(){
        return token != null ? token : "";
    }

    @Override
    public Vkontakte setToken(String token){
        this.token = token;
        return this;
    }

    public static String getGid(){
        return gid;
    }

}
