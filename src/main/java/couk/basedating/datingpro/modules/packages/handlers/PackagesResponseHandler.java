/*
 * Callback base for package requests; every overload is an empty no-op, so a caller overrides only
 * the success shape it expects plus the failure hook.
 */
package couk.basedating.datingpro.modules.packages.handlers;

import couk.basedating.datingpro.modules.packages.models.Package;
import couk.basedating.datingpro.modules.packages.models.UserPackage;

public class PackagesResponseHandler {
    public void onSuccess(Package[] packages){}
    public void onSuccess(Package pack){}
    public void onSuccess(String[] messages){}
    public void onSuccess(int transaction){}
    public void onSuccess(UserPackage[] userPackages){}
    public void onSuccess(){}
    public void onFailure(String[] errors){}
}
