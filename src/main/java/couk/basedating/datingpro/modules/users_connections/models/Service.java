/*
 * Holds one external sign-in service's gid, user id, access token, token secret and expiry date,
 * each with a getter and a setter that returns this for chaining. UsersConnectionsApiClient reads
 * the gid, user id, token and secret when it builds login and register requests. Subclasses may
 * override the token getters.
 */
package couk.basedating.datingpro.modules.users_connections.models;

import java.util.Date;

public class Service {

    private String gid;
    private String token;
    private String tokenSecret;
    private Date expired;
    private String userId;

    public String getGID(){
        return gid;
    }

    public Service setGID(String gid){
        this.gid = gid;
        return this;
    }

    public String getToken(){
        return token;
    }

    public Service setToken(String token){
        this.token = token;
        return this;
    }

    public String getTokenSecret(){
        return tokenSecret;
    }

    public Service setTokenSecret(String tokenSecret){
        this.tokenSecret = tokenSecret;
        return this;
    }

    public Date getDateExpired(){
        return expired;
    }

    public Service setDateExpired(Date expired){
        this.expired = expired;
        return this;
    }

    public String getUserId(){
        return userId;
    }

    public Service setUserId(String userId){
        this.userId = userId;
        return this;
    }

}
