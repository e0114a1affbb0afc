// Stand-in for the in-app billing helper (IabHelper) that talks to the device's store. There is
// no store behind it: setup succeeds, the store lists no prices, and a purchase flow always comes
// back unpaid. Written for this project from the app's calls.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    /**
     * Purchase token of the order the store answers a purchase flow with. No store stands behind
     * this class, so it stays null and every purchase comes back unpaid; only a test may set it.
     */
    public static String paidPurchaseToken = null;

    /** Purchases the store reports as owned and not yet consumed, by SKU. */
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();

    private final Context mContext;
    private boolean mDebugLog = false;
    private boolean mSetupDone = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        mSetupDone = true;
        log("Billing setup for " + mContext.getPackageName());
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /** The store lists no prices; owned purchases are those not consumed yet. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        synchronized (sOwned) {
            for (Purchase purchase : sOwned.values()) {
                inventory.addPurchase(purchase);
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        String token = paidPurchaseToken;
        if (token == null) {
            log("Purchase of " + sku + " not paid.");
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid."), null);
            return;
        }
        Purchase purchase = new Purchase(act.getPackageName(), sku, token);
        synchronized (sOwned) {
            sOwned.put(sku, purchase);
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
    }

    /** No purchase flow ever starts an activity here, so no activity result belongs to it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        checkSetupDone("consume");
        List<IabResult> results = new ArrayList<>();
        for (Purchase purchase : purchases) {
            boolean owned;
            synchronized (sOwned) {
                owned = sOwned.remove(purchase.getSku()) != null;
            }
            results.add(owned
                    ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                    : new IabResult(IABHELPER_BAD_RESPONSE, "Item not owned: " + purchase.getSku()));
        }
        listener.onConsumeMultiFinished(purchases, results);
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private void log(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }
}
