/*
 * Shows the signed-in user's account screen as a list driven by AccountAdapter. On create it
 * checks the login and subscribes to the AuthUser load, so account data is pushed again whenever
 * that observable notifies. It then requests services and packages in parallel and gives both to
 * the adapter together, only after both succeed. Services can be activated after a yes/no dialog.
 * On destroy the observer is removed and the adapter's data cleared.
 */
package couk.basedating.datingpro.modules.users_payments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.modules.packages.api.PackagesApiClient;
import couk.basedating.datingpro.modules.packages.handlers.PackagesResponseHandler;
import couk.basedating.datingpro.modules.packages.models.UserPackage;
import couk.basedating.datingpro.modules.services.api.ServicesApiClient;
import couk.basedating.datingpro.modules.services.handlers.ServicesResponseHandler;
import couk.basedating.datingpro.modules.services.models.UserService;
import couk.basedating.datingpro.modules.users.models.AuthUser;
import couk.basedating.datingpro.modules.users_payments.adapters.AccountAdapter;
import couk.basedating.datingpro.modules.users_payments.models.Account;

import java.util.Observable;
import java.util.Observer;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

@SuppressWarnings("deprecation")
public class AccountActivity extends BaseActivity implements Observer{

    /**
     * Both column counts are 1, so the list is a single column in either orientation.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;

    private RecyclerView mAccountList;

    private AccountAdapter adapter;

    /**
     * Kept so the activity can unregister itself in onDestroy.
     */
    private Observable mObservedUser;

    /**
     * Created in the constructor, so the adapter exists even when onCreate returns early and
     * onDestroy still calls clearData.
     */
    public AccountActivity() {
        adapter = new AccountAdapter(this, Account.getValue());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the login check fails, this returns before the observer and the list are set up,
        // which is why onDestroy tests mObservedUser for null.
        if(!checkUserLogin(true)) return;

        mObservedUser = AuthUser.getInstance().load();
        mObservedUser.addObserver(this);

        mAccountList = (RecyclerView) findViewById(R.id.account_list);
        // Tells RecyclerView that content changes do not alter its own size, so it can skip
        // relayout of the list itself.
        mAccountList.setHasFixedSize(true);
        mAccountList.setAdapter(adapter);
        setRecyclerViewLayout();

        this.populateData();
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_account;
    }

    @Override
    protected int getActiveMenuItemId(){
        return R.id.nav_account;
    }

    private void setRecyclerViewLayout() {
        int orientation = this.getResources().getConfiguration().orientation;
        Configuration config = this.getResources().getConfiguration();
        GridLayoutManager lLayout;
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            lLayout = new GridLayoutManager(AccountActivity.this, COLUMN_OF_PORTRATE, GridLayoutManager.VERTICAL, false);
        } else {
            lLayout = new GridLayoutManager(AccountActivity.this, COLUMN_OF_LANDSCAPE, GridLayoutManager.VERTICAL, false);
        }
        mAccountList.setLayoutManager(lLayout);
    }

    /**
     * Fires when the AuthUser load notifies; it re-reads Account.getValue() instead of using arg.
     */
    @Override
    public void update(Observable o, Object arg) {
        adapter.setAccount(Account.getValue());
    }

    public void populateData(){
        // Resolved with UserService[] or UserPackage[], rejected with error strings; the Integer
        // progress type is never fed.
        final Deferred<Object, String[], Integer> servicesDeferred = new DeferredObject<>();
        final Deferred<Object, String[], Integer> packagesDeferred = new DeferredObject<>();

        DefaultDeferredManager dm = new DefaultDeferredManager();
        // The done callback runs only after both promises resolve. The fail callback runs on the
        // first rejection, so one failed request discards the other's result.
        dm.when(servicesDeferred.promise(), packagesDeferred.promise()).then(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults multipleResults) {
                // Results come back in the order the promises were given to when: index 0 holds
                // services and index 1 holds packages.
                final UserService userServices[] = (UserService[]) multipleResults.get(0).getResult();
                final UserPackage userPackages[] = (UserPackage[]) multipleResults.get(1).getResult();

                adapter.setServices(userServices, userPackages);
            }
        }).fail(new FailCallback<OneReject>(){
            @Override
            public void onFail(OneReject oneReject) {
                // Holds the String[] passed to whichever deferred was rejected first.
                String[] errors = (String[]) oneReject.getReject();
                AccountActivity.this.showMessages(errors);
            }
        });

        // The requests start only after the combined callbacks are attached, so neither outcome
        // can arrive before someone is listening.
        ServicesApiClient.getInstance().getMyServices(new ServicesResponseHandler() {
            @Override
            public void onSuccess(UserService[] services) {
                servicesDeferred.resolve(services);
            }

            @Override
            public void onFailure(String[] errors) {
                servicesDeferred.reject(errors);
            }
        });
        PackagesApiClient.getInstance().getMyPackages(new PackagesResponseHandler() {
            @Override
            public void onSuccess(UserPackage[] packages) {
                packagesDeferred.resolve(packages);
            }

            @Override
            public void onFailure(String[] errors) {
                packagesDeferred.reject(errors);
            }
        });
    }

    /**
     * Asks for confirmation, then calls the activation API. On success the service is marked
     * active locally and its adapter row refreshed, without reloading the whole list. Server
     * messages or errors are shown either way.
     */
    public void activateService(final UserService userService){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.header_activate_service));

        // The confirmation text is a format string with the service name filled into its
        // placeholder.
        builder.setMessage(String.format(getString(R.string.confirm_activate_service), userService.getName()))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ServicesApiClient.getInstance().activateService(userService, new ServicesResponseHandler() {
                            @Override
                            public void onSuccess(String[] messages) {
                                userService.setActive(true);
                                adapter.updateService(userService);
                                showMessages(messages);
                            }

                            @Override
                            public void onFailure(String[] errors) {
                                showMessages(errors);
                            }
                        });
                        // The dialog closes as soon as the request is sent; the result arrives
                        // later through the handler.
                        dialog.cancel();
                    }
                }).setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });


        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected LanguagePages setLangs(){
        LanguagePages langs = super.setLangs();
        // Sets the bar title from the "page_account" language entry, with the current title passed
        // as the second argument.
        getSupportActionBar().setTitle(langs.get("page_account",this.getTitle().toString()));
        return langs;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every menu item is hidden, so this screen shows no options menu entries.
        for(int i = 0; i < menu.size(); i++){
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate returned early after the login check.
        if (mObservedUser != null) {
            mObservedUser.deleteObserver(this);
        }
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
