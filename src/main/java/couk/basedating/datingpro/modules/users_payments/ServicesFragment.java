/*
 * Loads the purchasable services, plus packages when the "packages" module is active, and passes
 * them to a ServicesAdapter shown as a single-column RecyclerView. With packages, both requests
 * are wrapped in deferreds and combined by a DefaultDeferredManager: the adapter gets both arrays
 * only after both succeed, and the first failure shows its error strings. Without packages, only
 * services are requested and the adapter receives an empty package array. ServicesActivity hosts
 * this fragment as its first pager tab.
 */
package couk.basedating.datingpro.modules.users_payments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.datingpro.modules.packages.api.PackagesApiClient;
import couk.basedating.datingpro.modules.packages.handlers.PackagesResponseHandler;
import couk.basedating.datingpro.modules.packages.models.Package;
import couk.basedating.datingpro.modules.services.api.ServicesApiClient;
import couk.basedating.datingpro.modules.services.handlers.ServicesResponseHandler;
import couk.basedating.datingpro.modules.services.models.Service;
import couk.basedating.datingpro.modules.users_payments.adapters.ServicesAdapter;

import java.util.Arrays;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

/**
 * This class shows fragment for users. This displays available services.
 */
public class ServicesFragment extends Fragment {
    private View view;
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    /**
     * The adapter is given this fragment when it is created.
     */
    private ServicesAdapter adapter = new ServicesAdapter(this);
    private RecyclerView mServices;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.view = inflater.inflate(R.layout.fragment_services, null);

        mServices = (RecyclerView) view.findViewById(R.id.services);
        mServices.setHasFixedSize(true);

        mServices.setAdapter(adapter);

        setRecyclerViewLayout();
        // Starts the requests after the adapter is attached, because the callbacks write straight
        // into it.
        populateData();

        return view;
    }

    public void populateData(){
        // Decides between the combined services-and-packages load and the services-only load.
        if(Arrays.asList(Base.getActiveModules()).contains("packages")) {
            // One deferred per request; the API callbacks below resolve or reject them.
            final Deferred servicesDeferred = new DeferredObject();
            final Deferred packagesDeferred = new DeferredObject();

            new DefaultDeferredManager()
                    .when(servicesDeferred.promise(), packagesDeferred.promise())
                    .then(new DoneCallback<MultipleResults>() {
                              @Override
                              public void onDone(MultipleResults res) {
                                  // Result indexes follow the argument order of when(): 0 is the
                                  // services array and 1 is the packages array.
                                  Service[] services = (Service[]) res.get(0).getResult();
                                  Package[] packages = (Package[]) res.get(1).getResult();

                                  adapter.setServices(services, packages);
                              }
                          }
                    )
                    .fail(new FailCallback<OneReject>() {
                        @Override
                        public void onFail(OneReject reject) {
                            // Do not show errors if current fragment is not attached to the activity
                            if (getActivity() == null) { return;}

                            // The rejection carries the String[] errors from whichever request
                            // failed first.
                            String[] errors = (String[]) reject.getReject();
                            ((BaseActivity) getContext()).showMessages(errors);
                        }
                    });

            // The requests are sent only after the combined callbacks are registered.
            ServicesApiClient.getInstance().getServices(new ServicesResponseHandler() {
                @Override
                public void onSuccess(Service[] services) {
                    servicesDeferred.resolve(services);
                }

                @Override
                public void onFailure(String[] errors) {
                    servicesDeferred.reject(errors);
                }
            });

            PackagesApiClient.getInstance().getPackages(new PackagesResponseHandler() {
                @Override
                public void onSuccess(Package[] packages) {
                    packagesDeferred.resolve(packages);
                }

                @Override
                public void onFailure(String[] errors) {
                    packagesDeferred.reject(errors);
                }
            });
        } else {
            ServicesApiClient.getInstance().getServices(new ServicesResponseHandler() {
                @Override
                public void onSuccess(Service[] services) {
                    // Do not set services if current fragment is not attached to the activity yet
                    if (getActivity() == null) { return;}

                    // An empty package array is passed so the adapter gets the same two arguments
                    // as in the combined branch.
                    adapter.setServices(services, new Package[] {});
                }

                @Override
                public void onFailure(String[] errors) {
                    // Do not show errors if current fragment is not attached to the activity yet
                    if (getActivity() == null) { return;}

                    ((BaseActivity) getContext()).showMessages(errors);
                }
            });
        }
    }

    private void setRecyclerViewLayout(){
        int orientation = getResources().getConfiguration().orientation;
        getResources().getConfiguration();

        // A span count of 1 with vertical orientation gives a single-column list in both
        // orientations.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this.getContext(), 1, GridLayoutManager.VERTICAL, false);
        mServices.setLayoutManager(mGridLayoutManager);
    }
}
