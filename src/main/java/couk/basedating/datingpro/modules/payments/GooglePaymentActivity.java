/*
 * Shows a list of in-app products fetched from the server and lets the user buy one through
 * IabHelper. onCreate reads an optional service or group gid, and populateData then requests the
 * product list. Only when that list is non-empty are the two listeners built and billing setup
 * started, and setup ends by querying inventory and prices. Owned purchases are consumed before
 * the list appears. Each completed purchase is sent to the server for verification, consumed, and,
 * when a gid was given, followed by the matching service or group payment screen.
 */
package couk.basedating.datingpro.modules.payments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePaymentActivity extends BaseActivity {
    IabHelper mHelper;
    String TAG = "InAppBillingDebug";
    /**
     * Request code given to launchPurchaseFlow; onActivityResult passes results to the helper so
     * it can match this code.
     */
    int RC_REQUEST = 10001;

    /**
     * SKUs in server order; inventory is queried for exactly these, and prices are appended in the
     * same order.
     */
    private ArrayList<String> skuList = new ArrayList<>();
    private String getProductsMethod = "mobile/productList";
    /**
     * Maps a list row index to its SKU. It is filled in the same loop as productList, so row n
     * buys the nth product.
     */
    private Map<Integer, String> listPositions = new HashMap<>();

    private ListView lvProductList;
    private ArrayList<String> productList = new ArrayList<>();
    /**
     * Filled by the inventory listener and read by index in parallel with productList; the adapter
     * leaves a price blank for rows past its end.
     */
    private ArrayList<String> pricesList = new ArrayList<>();

    private TextView tvNoProducts;
    private String serviceGid = "";
    private String groupGid = "";
    /**
     * Set when a purchase flow launches and cleared when its result arrives, so taps in between
     * start nothing.
     */
    private boolean isLock = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // At most one gid is kept; service_gid wins when both extras are present.
        if (getIntent().getStringExtra("service_gid") != null)
            serviceGid = getIntent().getStringExtra("service_gid");
        else if (getIntent().getStringExtra("group_gid") != null)
            groupGid = getIntent().getStringExtra("group_gid");

        lvProductList    = (ListView) findViewById(R.id.lvProductList);
        tvNoProducts     = (TextView) findViewById(R.id.tvNoProducts);

        // The helper uses this key to check purchase signatures.
        String base64EncodedPublicKey = getString(R.string.base64EncodedPublicKey);
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        // Billing setup is deferred until the server returns products, because it needs skuList to
        // be filled first.
        populateData();
    }

    private void populateData(){
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getProductsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                ArrayList<Map<String, Object>> products = null;
                // Only an ArrayList under data is accepted; anything else, or an empty list, shows
                // the no-products text.
                if (response.containsKey("data") && (response.get("data") instanceof ArrayList<?>)) {
                    try {
                        products = (ArrayList<Map<String, Object>>) response.get("data");
                    } catch (Exception e){
                        products = null;
                    }
                }

                if(products == null || products.size() == 0){
                    lvProductList.setVisibility(View.GONE);
                    tvNoProducts.setVisibility(View.VISIBLE);
                }else{
                    int position = 0;
                    for (Map<String, Object> product : products) {
                        // Values are cast directly to String, so a non-string name or sku throws
                        // ClassCastException.
                        String productName = (String) product.get("name");
                        String productSKU  = (String) product.get("sku");
                        skuList.add(productSKU);
                        productList.add(productName);
                        listPositions.put(position, productSKU);
                        position++;
                    }

                    // The listeners must exist before startingSetup, since setup finishes by
                    // querying inventory with mGotInventoryListener.
                    initInventoryListener();
                    initPurchaseFinishedListener();
                    startingSetup();
                }
            }

            @Override
            public void onFailure(Map<String, Object> errors) {
                showMessage("Error");
            }
        });
    }

    private void startingSetup(){
        mHelper.startSetup(new  IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // On setup failure only a toast appears; inventory is not queried and the list
                // adapter is never set.
                if (!result.isSuccess()) {
                    Toast.makeText(getBaseContext(), "Problem setting up in-app billing: " + result, Toast.LENGTH_LONG).show();
                    return;
                }

                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
            }
        });
    }

    private void initPurchaseFinishedListener(){
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
                // Cleared first, so a failed or cancelled flow still lets the user tap another
                // product.
                isLock = false;

                if (mHelper == null) return;
                if (result.isFailure()) {
                    Log.e(TAG, "Error purchasing: " + result);
                    return;
                }

                // following function verifies valid payment
                RequestParams params = new RequestParams();
                // Purchase details go to the server for verification; the purchase is consumed
                // locally only after a successful response.
                params.put("packageName", purchase.getPackageName());
                params.put("productId", purchase.getSku());
                params.put("purchaseToken", purchase.getToken());
                ApiClient.getInstance().post("mobile/verifyPurchase", params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        Log.d(TAG, "Verification successfull response = " + response);

                        Map<String, Object> data = (Map<String, Object>) response.get("data");

                        // With a service or group gid, the server message and a funds notice are
                        // added to Messages rather than shown here; without one, the message is
                        // shown directly.
                        if( ((serviceGid != null && !serviceGid.equals("")) ||
                                (groupGid != null && !groupGid.equals(""))) && data != null && data.containsKey("message")) {
                            Messages.getInstance().add(data.get("message").toString());
                            Messages.getInstance().add(LanguagePages.getInstance().get("text_funds_received", "Funds will be received for a few seconds!"));
                        } else if(data != null && data.containsKey("message")){
                            showMessage(data.get("message").toString());
                        } else {
                            showMessage("Error!");
                        }

                        // Consuming lets the same SKU be bought again, and consumePurchases
                        // rebuilds the list afterwards.
                        if(purchase != null) {
                            ArrayList<Purchase> purchasesList = new ArrayList<>();
                            purchasesList.add(purchase);
                            consumePurchases(purchasesList);
                        }

                        // At most one branch runs, which matches onCreate keeping at most one gid.
                        if(serviceGid != null && !serviceGid.equals("")) {
                            Bundle transferData = new Bundle();
                            transferData.putString("service_gid", serviceGid);
                            Base.getInstance().startModuleActivity("services", "PaymentActivity", transferData);
                        } else if(groupGid != null && !groupGid.equals("")) {
                            Bundle transferData = new Bundle();
                            transferData.putString("group_gid", groupGid);
                            Base.getInstance().startModuleActivity("users_payments", "GroupActivity", transferData);
                        }
                    }

                    @Override
                    public void onFailure(Map<String, Object> errors) {
                        showMessage("Error! Failure Response.");
                        Log.d(TAG, "Verification failure response = " + errors);
                    }
                });
            }
        };
    }

    private void initInventoryListener(){
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                Log.d(TAG, "Query inventory finished.");

                if (mHelper == null) return;

                if (result.isFailure()) {
                    Toast.makeText(GooglePaymentActivity.this, "Failed to query inventory: " + result, Toast.LENGTH_LONG).show();
                    return;
                }

                Log.d(TAG, "Query inventory was successful.");

                ArrayList<Purchase> consumeList = new ArrayList<>();
                // Each SKU both contributes its price and is checked for an existing purchase in
                // the same pass.
                for (String sku : skuList) {
                    Purchase purchase = inventory.getPurchase(sku);
                    Log.d(TAG, "Purchase for " + sku + " = " + purchase);

                    try {
                        String price = inventory.getSkuDetails(sku).getPrice();
                        pricesList.add(price);

                        Log.d(TAG, "Purchase price = " + price);
                    } catch(Exception e){
                        Base.reportCrash(e);
                    }

                    if (purchase != null)
                        consumeList.add(purchase);
                }

                // Owned items are consumed first and the consume callback sets the adapter, so the
                // list is shown on either path.
                if(consumeList.size() > 0){
                    consumePurchases(consumeList);
                } else {
                    setListAdapter();
                }

                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            }
        };
    }

    private void setListAdapter(){
        PurchaseListAdapter listAdapter = new PurchaseListAdapter(this, productList, pricesList);
        lvProductList.setAdapter(listAdapter);
        lvProductList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if(!isLock) {
                    isLock = true;
                    // The tapped row position maps back to its SKU through listPositions.
                    String SKU = listPositions.get(position);
                    mHelper.launchPurchaseFlow(GooglePaymentActivity.this, SKU, RC_REQUEST, mPurchaseFinishedListener);
                }
            }
        });
        lvProductList.setVisibility(View.VISIBLE);
    }

    private void consumePurchases(List<Purchase> consumePurchases){

        mHelper.consumeAsync(consumePurchases, new IabHelper.OnConsumeMultiFinishedListener() {
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                for(Purchase purchase : purchases)
                    Log.d(TAG, "Consume " + purchase.getSku() + " is success!");

                // Rebuilds the adapter after every consume batch, including one that follows a
                // verified purchase.
                setListAdapter();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Results the helper does not claim fall through to normal activity handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /*** puchase result */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    /*** product inventory result */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener;

    @Override
    public int getActivityLayout() {
        return R.layout.google_payments;
    }

    @Override
    protected LanguagePages setLangs(){
        LanguagePages p = super.setLangs();
        // Server-provided labels replace the title and the no-products text, falling back to local
        // values when absent.
        getSupportActionBar().setTitle(p.get("sett_product_list", getTitle().toString()));

        tvNoProducts.setText(p.get("text_no_products", getString(R.string.noProducts)));

        return p;
    }

    @Override
    public boolean isBackNavigation(){
        return true;
    }

    /**
     * Builds each row from names and prices by index; a position past either list leaves that text
     * unset.
     */
    public class PurchaseListAdapter extends ArrayAdapter<String> {
        private final Context context;
        private ArrayList<String> names;
        private ArrayList<String> prices;

        public PurchaseListAdapter(Context context, ArrayList<String> names, ArrayList<String> prices) {
            super(context, R.layout.purchase_item, names);
            this.context = context;
            this.names = names;
            this.prices = prices;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // attachToRoot is false because the ListView attaches the returned row itself.
            View rowView = inflater.inflate(R.layout.purchase_item, parent, false);

            TextView textView = (TextView) rowView.findViewById(R.id.purchase_name);
            if(position < names.size())
                textView.setText(names.get(position));

            TextView priceView = (TextView) rowView.findViewById(R.id.purchase_price);
            priceView.setTypeface(Typeface.createFromAsset(GooglePaymentActivity.this.getAssets(), "Roboto-Regular.ttf"));
            if(position < prices.size())
                priceView.setText(prices.get(position));

            return rowView;
        }
    }
}
