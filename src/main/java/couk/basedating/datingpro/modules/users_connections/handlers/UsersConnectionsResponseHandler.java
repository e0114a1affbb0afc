/*
 * Callback base class with empty defaults, so callers override only the outcomes they need.
 */
package couk.basedating.datingpro.modules.users_connections.handlers;

public class UsersConnectionsResponseHandler {

    public void onSuccess(){

    }

    public void onRegister(){

    }

    public void onLogin(){

    }

    public void onFailure(String[] errors){

    }

}
