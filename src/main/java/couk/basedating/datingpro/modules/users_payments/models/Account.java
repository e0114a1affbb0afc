/*
 * Returns the account value held by AuthUser.getInstance(), substituting 0.0 when it is null, so
 * callers never receive null.
 */
package couk.basedating.datingpro.modules.users_payments.models;

import couk.basedating.datingpro.modules.users.models.AuthUser;

public class Account {

    public static Double getValue () {

        Double account = AuthUser.getInstance().getAccount();
        if(account == null) {
            account = 0.0;
        }
        return account;
    }
}
