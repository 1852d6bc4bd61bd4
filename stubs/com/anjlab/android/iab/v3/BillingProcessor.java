// Stand-in for the anjlab in-app billing library (2.0.x API): no store can be reached here, so it
// answers unpaid every time: purchases end in onBillingError, price look-ups and consumes fail.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class BillingProcessor {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface IBillingHandler {
        void onProductPurchased(String productId, PurchaseInfo details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public interface IPurchasesResponseListener {
        void onPurchasesSuccess();

        void onPurchasesError();
    }

    public interface ISkuDetailsResponseListener {
        void onSkuDetailsResponse(List<SkuDetails> products);

        void onSkuDetailsError(String error);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IBillingHandler eventHandler;
    private boolean initialized;
    private boolean released;

    // Like the library, the four-argument constructor starts the connection at once; the
    // handler hears about it later on the main thread.
    public BillingProcessor(Context context, String licenseKey, String merchantId, IBillingHandler handler) {
        eventHandler = handler;
        initialize();
    }

    public void initialize() {
        released = false;
        post(new Runnable() {
            public void run() {
                if (!initialized) {
                    initialized = true;
                    eventHandler.onBillingInitialized();
                }
            }
        });
    }

    public boolean isInitialized() {
        return initialized && !released;
    }

    // No purchase can be made: the flow ends with "billing unavailable" and never reaches
    // onProductPurchased.
    public boolean purchase(Activity activity, final String productId) {
        post(new Runnable() {
            public void run() {
                eventHandler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        new IllegalStateException("Billing is not available (" + productId + ")"));
            }
        });
        return false;
    }

    // Nothing was bought, so there is nothing to consume.
    public void consumePurchaseAsync(String productId, final IPurchasesResponseListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onPurchasesError();
            }
        });
    }

    // No store, no prices: the error path keeps the callers' stored or default price.
    public void getPurchaseListingDetailsAsync(final String productId, final ISkuDetailsResponseListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onSkuDetailsError("No product details for " + productId + ": billing is not available");
            }
        });
    }

    public void release() {
        released = true;
        initialized = false;
    }

    private void post(final Runnable task) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (!released) {
                    task.run();
                }
            }
        });
    }
}
