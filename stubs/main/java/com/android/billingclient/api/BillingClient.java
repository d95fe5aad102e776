// Stand-in for Play Billing Library 1.x's BillingClient: it connects, but the store behind it holds
// no products and no purchases, so a SKU query returns none and a purchase flow ends in
// BILLING_UNAVAILABLE. Results arrive on the main looper. Only tests may give it products
// (setTestStore); then a purchase of one succeeds and can be consumed once.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * Only the non-negative codes are defined here; the library's 1.x class also has negative ones
     * such as SERVICE_DISCONNECTED, which this stub never returns.
     */
    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static List<SkuDetails> sTestStore;
    /** Purchase token -> SKU of the purchases not consumed yet. */
    private static final Map<String, String> sOwned = new HashMap<>();

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * For tests only: the products the store sells (null: none, the default). Purchases of them
     * succeed.
     */
    public static synchronized void setTestStore(List<SkuDetails> products) {
        sTestStore = products;
        sOwned.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * This stub never calls onBillingServiceDisconnected, so listeners' disconnect handling never
     * runs under it.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        mReady = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Unlike the library, which answers SERVICE_DISCONNECTED when isReady is false, this query,
     * launchBillingFlow and consumeAsync never check mReady, so they answer even before
     * startConnection's callback has run.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (sTestStore != null) {
                for (SkuDetails details : sTestStore) {
                    if (params.getSkusList().contains(details.getSku())) {
                        found.add(details);
                    }
                }
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, found);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int responseCode;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            if (sTestStore == null) {
                responseCode = BillingResponse.BILLING_UNAVAILABLE;
                purchases = null;
            } else if (findSku(params.getSku()) == null) {
                responseCode = BillingResponse.ITEM_UNAVAILABLE;
                purchases = null;
            } else if (sOwned.containsValue(params.getSku())) {
                responseCode = BillingResponse.ITEM_ALREADY_OWNED;
                purchases = null;
            } else {
                Purchase purchase = new Purchase(params.getSku(), UUID.randomUUID().toString());
                sOwned.put(purchase.getPurchaseToken(), purchase.getSku());
                responseCode = BillingResponse.OK;
                purchases = Collections.singletonList(purchase);
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(responseCode, purchases);
            }
        });
        return responseCode;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        final int responseCode;
        synchronized (BillingClient.class) {
            responseCode = sOwned.remove(purchaseToken) != null
                    ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    private static SkuDetails findSku(String sku) {
        for (SkuDetails details : sTestStore) {
            if (details.getSku().equals(sku)) {
                return details;
            }
        }
        return null;
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * The library's builder throws IllegalArgumentException when no listener was set; this
         * stub builds a client with a null listener, which then fails only when a purchase result
         * is delivered.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}
