// Stand-in for the in-app billing helper's Purchase (an order the store reports for a product).
// Written for this project from the app's calls.
package com.example.android.trivialdrivesample.util;

public class Purchase {
    private final String mPackageName;
    private final String mSku;
    private final String mToken;

    public Purchase(String packageName, String sku, String token) {
        mPackageName = packageName;
        mSku = sku;
        mToken = token;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase: " + mSku + " (" + mToken + ")";
    }
}
