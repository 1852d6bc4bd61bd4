// Stand-in for the anjlab billing library's PurchaseInfo: the stand-in BillingProcessor never
// reports a purchase, and the callers read none of its data.
package com.anjlab.android.iab.v3;

public class PurchaseInfo {
}
