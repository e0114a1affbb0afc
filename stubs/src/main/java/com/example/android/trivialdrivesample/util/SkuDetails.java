// Stand-in for the in-app billing helper's SkuDetails (the store's listing of one product).
// Written for this project from the app's calls.
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
    private final String mPrice;

    public SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
