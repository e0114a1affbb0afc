/*
 * Shows one service, loaded from its service_gid extra, and lets a logged-in user buy it from
 * their account balance. onCreate binds a grid RecyclerView to a PaymentAdapter, which renders the
 * rows and calls back into paymentService once the user confirms. The balance starts from
 * getAccount and is refreshed whenever AuthUser notifies its observers; the activity registers in
 * onCreate and deregisters in onDestroy. A missing or empty service_gid sends the user to
 * MainActivity instead.
 */
package couk.basedating.datingpro.modules.services;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Messages;
import couk.basedating.datingpro.modules.services.adapters.PaymentAdapter;
import couk.basedating.datingpro.modules.services.api.ServicesApiClient;
import couk.basedating.datingpro.modules.services.handlers.ServicesResponseHandler;
import couk.basedating.datingpro.modules.services.models.Service;
import couk.basedating.datingpro.modules.users.models.AuthUser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PaymentActivity extends BaseActivity implements Observer {
    /**
     * Column counts for the grid; full-width rows span all of them.
     */
    private final int COLUMN_OF_LANDSCAPE = 4;
    private final int COLUMN_OF_PORTRATE = 2;

    private RecyclerView mPaymentForm;

    /**
     * Public so the adapter can read it for the add-money redirect; empty until onCreate reads the
     * extra.
     */
    public String serviceGid = "";

    private PaymentAdapter adapter;

    /**
     * The adapter is built at construction time with the balance from getAccount, before any view
     * exists; onCreate attaches it later.
     */
    public PaymentActivity() {
        adapter = new PaymentAdapter(this, getAccount());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When checkUserLogin(true) returns false, setup ends here, before the observer is
        // registered or the list is bound.
        if (!checkUserLogin(true)) {
            return;
        }

        AuthUser.getInstance().addObserver(this);

        mPaymentForm = (RecyclerView) findViewById(R.id.payment_form);
        mPaymentForm.setHasFixedSize(true);
        mPaymentForm.setAdapter(adapter);
        setRecyclerViewLayout();

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        serviceGid = bundle.getString("service_gid");

        if (serviceGid == null || serviceGid.isEmpty()) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        populateData(serviceGid);
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_payment;
    }

    @Override
    public void setHistory() {
        super.setHistory();
    }

    private void setRecyclerViewLayout() {
        //setting column count
        int orientation = getResources().getConfiguration().orientation;
        // Landscape gives 4 columns and portrait 2.
        int grid = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? COLUMN_OF_LANDSCAPE : COLUMN_OF_PORTRATE;

        final GridLayoutManager manager = new GridLayoutManager(this, grid, GridLayoutManager.VERTICAL, false);
        mPaymentForm.setLayoutManager(manager);

        //setting span size
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Account, name and submit rows take the full width; parameter rows and the cost row
            // take one column each. With three parameters in portrait, positions 0 and 1 fill a
            // row each, 2 and 3 share a row, 4 shares a row with the cost at 5, and submit at 6
            // fills the last row.
            @Override
            public int getSpanSize(int position) {

                // The adapter is read from the view on every call, so the lookup follows whichever
                // adapter the RecyclerView currently holds.
                PaymentAdapter adapter = (PaymentAdapter) mPaymentForm.getAdapter();
                if (adapter.isAccount(position) || adapter.isName(position) || adapter.isSubmit(position)) {
                    return manager.getSpanCount();
                }

                return 1;
            }
        });
    }

    private void populateData(String gid) {
        showProgress(true);
        // The progress indicator is cleared on both outcomes; on success the adapter builds its
        // rows from the service.
        ServicesApiClient.getInstance().getService(gid, new ServicesResponseHandler() {
            @Override
            public void onSuccess(Service service) {
                showProgress(false);
                adapter.setService(service);
            }

            @Override
            public void onFailure(String[] messages) {
                showProgress(false);
                showMessages(messages);
            }
        });
    }

    /**
     * Reads the balance from the users_payments module by reflection, so this class needs no
     * compile-time reference to that module. Returns null when the module is not active or any
     * reflective step fails; those failures go to crash tracking. getValue is invoked with a null
     * receiver, so it has to be static.
     */
    public Double getAccount() {
        List<String> activeModules = Arrays.asList(Base.getActiveModules());
        if (!activeModules.contains("users_payments")) {
            return null;
        }

        try {
            Class<?> accountModel = Class.forName("couk.basedating.datingpro.modules.users_payments.models.Account");
            Method getValue = accountModel.getDeclaredMethod("getValue");
            return (Double) getValue.invoke(null);

        } catch (ClassNotFoundException exception) {
            Base.reportCrash(exception);
        } catch (NoSuchMethodException exception) {
            Base.reportCrash(exception);
        } catch (IllegalAccessException exception) {
            Base.reportCrash(exception);
        } catch (InvocationTargetException exception) {
            Base.reportCrash(exception);
        }

        return null;
    }

    /**
     * Charges the service against the balance; activateImmediately comes from the switch on the
     * adapter's submit row.
     */
    public void paymentService(final String serviceGid, boolean activateImmediately) {
        showProgress(true);

        ServicesApiClient.getInstance().payment(serviceGid, activateImmediately, new ServicesResponseHandler() {
            @Override
            public void onSuccess(String[] messages) {
                showProgress(false);

                // Server messages are stored in the shared Messages instance instead of being
                // shown on this screen, which is left straight afterwards.
                Messages.getInstance().set(messages);

                // Buying user_activate_in_search also marks the authenticated user as active
                // locally.
                if (serviceGid.equals("user_activate_in_search")) {
                    AuthUser.getInstance().setActivity(true);
                }

                Base.getInstance().trackEvent("Event", "Service bought: " + serviceGid);

                Bundle bundle = new Bundle();
                // Opens users_payments' ServicesActivity with select_group set to false.
                bundle.putBoolean("select_group", false);

                Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", bundle);
            }

            @Override
            public void onFailure(String[] messages) {
                showProgress(false);
                showMessages(messages);
            }
        });
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages lang = super.setLangs();
        // The title comes from the page_payment language entry, falling back to the current title.
        getSupportActionBar().setTitle(lang.get("page_payment", getTitle().toString()));
        return lang;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every menu item is hidden on this screen.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Empties the adapter's parameter list and stops AuthUser updates, so this destroyed
        // activity is no longer called back.
        adapter.clearData();
        AuthUser.getInstance().deleteObserver(this);
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any AuthUser change reloads the balance from AuthUser.getAccount, and the adapter then
        // redraws every row.
        adapter.setAccount(AuthUser.getInstance().getAccount());
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

}
