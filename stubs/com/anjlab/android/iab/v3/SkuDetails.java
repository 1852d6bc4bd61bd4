// Stand-in for the anjlab billing library's SkuDetails: a product's formatted price.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public String priceText;
}
