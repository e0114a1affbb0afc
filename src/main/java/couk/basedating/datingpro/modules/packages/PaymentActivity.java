/*
 * Shows a payment form for one package, identified by the "package_gid" intent extra, and submits
 * its purchase. The PaymentAdapter receives the package once PackagesApiClient loads it. It also
 * receives the account balance, which getAccount reads through reflection only when the
 * users_payments module is active. The activity observes the loaded AuthUser and pushes a fresh
 * balance to the adapter on each change; onDestroy clears the adapter and removes that observer. A
 * successful payment shows the server's messages and then returns to MainActivity.
 */
package couk.basedating.datingpro.modules.packages;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.modules.packages.adapters.PaymentAdapter;
import couk.basedating.datingpro.modules.packages.api.PackagesApiClient;
import couk.basedating.datingpro.modules.packages.handlers.PackagesResponseHandler;
import couk.basedating.datingpro.modules.users.models.AuthUser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

public class PaymentActivity extends BaseActivity implements Observer {


    /**
     * The adapter is built during construction, so getAccount runs before onCreate; the balance is
     * refreshed later by update.
     */
    private PaymentAdapter adapter = new PaymentAdapter(this, getAccount());
    private RecyclerView mPaymentForm;
    /**
     * Kept so that onDestroy can remove this observer; it stays null if the login check stops
     * onCreate early.
     */
    private Observable mObservedUser;
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (!checkUserLogin(true)) return;

        mObservedUser = AuthUser.getInstance().load();
        // Any notification from the user object triggers update, which refreshes the balance.
        mObservedUser.addObserver(this);

        mPaymentForm = (RecyclerView) findViewById(R.id.payment_form);
        mPaymentForm.setHasFixedSize(true);
        mPaymentForm.setAdapter(adapter);
        setRecyclerViewLayout();
        String packageGid = getIntent().getStringExtra("package_gid");
        // A missing or empty package id sends the user to MainActivity without loading anything.
        if(packageGid == null || packageGid.isEmpty()){
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }
        populateData(packageGid);
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_payment;
    }

    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        int column;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                column = COLUMN_OF_LANDSCAPE;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
            default:
                column = COLUMN_OF_PORTRATE;
                break;
        }
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        final GridLayoutManager manager = new GridLayoutManager(this, column, GridLayoutManager.VERTICAL, false);
        mPaymentForm.setLayoutManager(manager);

        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                PaymentAdapter adapter  = (PaymentAdapter) mPaymentForm.getAdapter();
                // Account, name and submit rows span every column, and all other rows take one;
                // with a single column every row is full width anyway.
                boolean fullWidth = adapter.isAccount(position) || adapter.isName(position) || adapter.isSubmit(position);
                return (fullWidth) ? manager.getSpanCount() : 1;
            }
        });
    }

    private void populateData(String packageGid){
        // The progress indicator stays on until either callback turns it off.
        showProgress(true);
        PackagesApiClient.getInstance().getPackage(packageGid, new PackagesResponseHandler(){
            @Override
            public void onSuccess(couk.basedating.datingpro.modules.packages.models.Package pack) {
                showProgress(false);
                // Handing the package to the adapter fills the form.
                adapter.setPackage(pack);
            }

            @Override
            public void onFailure(String[] errorMessages) {
                showProgress(false);
                showMessages(errorMessages);
            }

        });
    }

    public void paymentPackage(String packageGid){
        showProgress(true);
        PackagesApiClient.getInstance().payment(packageGid, new PackagesResponseHandler(){
            @Override
            public void onSuccess(String[] successMessages){
                showProgress(false);
                showMessages(successMessages);
                // After the success messages are shown, the user returns to MainActivity.
                Base.getInstance().startApplicationActivity("MainActivity");
            }

            @Override
            public void onFailure(String[] errorMessages) {
                showProgress(false);
                showMessages(errorMessages);
            }
        });
    }

    public Double getAccount(){
        // Returns null without any reflection when the users_payments module is not active.
        if(!Arrays.asList(Base.getActiveModules()).contains("users_payments")) return null;
        Double account = null;
        try {
            Method m = Class.forName("couk.basedating.datingpro.modules.users_payments.models.Account")
                    .getDeclaredMethod("getValue");
            // getValue is invoked with a null target, so it must be a static method. Any lookup or
            // invocation failure is reported, and null is returned.
            account = (Double) m.invoke(null);
        } catch (ClassNotFoundException e) {
            Base.reportCrash(e);
        } catch (NoSuchMethodException e) {
            Base.reportCrash(e);
        } catch (IllegalAccessException e) {
            Base.reportCrash(e);
        } catch (InvocationTargetException e) {
            Base.reportCrash(e);
        }

        return account;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Re-reads the balance and hands it to the adapter on every user change.
        adapter.setAccount(getAccount());
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();

        getSupportActionBar().setTitle(langs.get("page_payment", getTitle().toString()));

        return langs;
    }

    @Override
    protected void onDestroy() {
        adapter.clearData();
        // The null check covers an onCreate that returned before the observer was registered.
        if (mObservedUser != null) mObservedUser.deleteObserver(this);
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean isBackNavigation() {
        // Back navigation is enabled for this screen.
        return true;
    }
}
