/*
 * Loads the groups the user holds from the server and shows them as a single-column list in a
 * RecyclerView, one Membership object per group. onCreateView inflates the layout, attaches the
 * adapter, sets the layout manager and starts the request; the adapter's data is replaced when the
 * response arrives. ServicesActivity hosts this fragment as its second pager tab.
 */
package couk.basedating.datingpro.modules.users_payments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.datingpro.modules.users_payments.adapters.MembershipsAdapter;
import couk.basedating.datingpro.modules.users_payments.models.Membership;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class shows fragment for end use. It is based of view pager
 * Shows already membersips
 */
public class MembershipsFragment extends Fragment {
    private View view;
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    private String getMembershipsMethod = "access_permissions/index";
    /**
     * Public and static, so it is shared by all instances and can be read from elsewhere; each new
     * view resets it to false.
     */
    public static boolean isPurchasedGroup = false;

    /**
     * Created with the fragment and attached before data arrives, so the list starts empty and is
     * filled by updateData.
     */
    private MembershipsAdapter adapter = new MembershipsAdapter();

    private RecyclerView mMemberships;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * After creating fragment is being loaded by list of groups and created band
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        isPurchasedGroup = false;
        view = inflater.inflate(R.layout.fragment_memberships, null);

        mMemberships = (RecyclerView) view.findViewById(R.id.memberships);

        mMemberships.setHasFixedSize(true);

        mMemberships.setAdapter(adapter);

        setRecyclerViewLayout();
        // Called after the adapter and layout manager are in place, because the response goes
        // straight to the adapter.
        populateData();

        return view;
    }

    /**
     * This loads group information through API
     */
    private void populateData() {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getMembershipsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                Log.d("Memberships", "Memberships = " + response);
                Map<String, Object> data = (Map<String, Object>) response.get("data");
                // Without a "data" map or a "groups" map inside it, the callback returns and the
                // list keeps its current contents.
                Map<String, Map<String, Object>> records = data != null ? (Map<String, Map<String, Object>>) data.get("groups") : null;
                if (data == null || records == null){
                    return;
                }

                ArrayList<Membership> memberships = new ArrayList<>();
                // Only the map's values are used and its keys are ignored; the list order follows
                // the map's iteration order.
                for (Map<String, Object> groupData : new ArrayList<>(records.values())) {
                    Membership membership = new Membership();
                    membership.load(groupData);
                    memberships.add(membership);
                }

                // Replaces the adapter's data with the new list, passing its size alongside it.
                adapter.updateData(memberships, memberships.size());
            }

            @Override
            public void onFailure(Map<String, Object> resp) {}
        });
    }

    /**
     * Recycler view lets scroll the elements in this case it lets to scroll group data
     */
    private void setRecyclerViewLayout(){
        int orientation = getResources().getConfiguration().orientation;
        getResources().getConfiguration();

        // A span count of 1 with vertical orientation gives a single-column list in both
        // orientations.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this.getContext(), 1, GridLayoutManager.VERTICAL, false);
        mMemberships.setLayoutManager(mGridLayoutManager);
    }
}
