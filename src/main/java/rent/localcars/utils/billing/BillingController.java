/*
 * Forwards billing callbacks to a BuyPremiumDialog. A controller is built from an Activity or a
 * DialogFragment, and getUpdateListener exposes its one inner listener. When purchases of either
 * known SKU arrive, the listener records the token and SKU on the dialog, then asks the dialog's
 * billing manager to consume that token. A consume result of 0 is passed back to the dialog with
 * the token.
 */
package rent.localcars.utils.billing;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.Purchase;

import java.util.List;

import rent.localcars.dialogs.BuyPremiumDialog;

public class BillingController {
    private static final String LOG_TAG = "BillingController";
    private final UpdateListener mUpdateListener;
    /**
     * Stays null when built from an Activity, so the setup callback forwards nothing in that case.
     */
    private DialogFragment mDialogFragment;
    private Activity mActivity;

    public BillingController(Activity activity){
        Log.d(LOG_TAG, "BillingController constructor");
        mUpdateListener = new UpdateListener();
        mActivity = activity;
    }

    public BillingController(DialogFragment dialogFragment){
        Log.d(LOG_TAG, "BillingController constructor");
        mUpdateListener = new UpdateListener();
        // The activity is read from the fragment once, at construction.
        mActivity = dialogFragment.getActivity();
        mDialogFragment = dialogFragment;
    }

    public UpdateListener getUpdateListener() {
        return mUpdateListener;
    }

    public class UpdateListener implements BillingManager.BillingUpdatesListener {

        /**
         * A private constructor means only the controller creates listeners, one per controller,
         * held in a final field.
         */
        private UpdateListener() {}

        @Override
        public void onBillingClientSetupFinished() {
            // instanceof is false for null, which covers the Activity-only constructor.
            if (mDialogFragment instanceof BuyPremiumDialog){
                ((BuyPremiumDialog) mDialogFragment).onBillingManagerSetupFinished();
            }
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            Log.d(LOG_TAG, "Consumption finished. Purchase token: " + token + ", result: " + result);

            // 0 is the billing library's OK response code
            if (result == 0) {
                Log.d(LOG_TAG, "Consumption successful. Provisioning.");
                ((BuyPremiumDialog)mDialogFragment).onConsumeFinished(token);
            } else {
                // A failed consumption is only logged; the dialog gets no callback.
                Log.d(LOG_TAG, "Consumption error.");
            }
            Log.d(LOG_TAG, "End consumption flow.");
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            Log.d(LOG_TAG, "onPurchasesUpdated");
            Log.d(LOG_TAG, "purchases = " + purchases.size());

            // Only the two SKUs in BillingConst are handled; any other SKU matches no case and is
            // skipped.
            for (Purchase purchase : purchases){
                Log.d(LOG_TAG, "SKU = " + purchase.getSku());
                switch (purchase.getSku()) {
                    // The token and SKU are stored on the dialog before consumption is requested.
                    case BillingConst.SKU_COLORED:
                        Log.d(LOG_TAG, "We have COLORED_. Consuming it.");
                        ((BuyPremiumDialog) mDialogFragment).setSkuTokenPair(purchase.getPurchaseToken(),
                                                                             purchase.getSku());
                        ((BuyPremiumDialog)mDialogFragment).getBillingManager()
                                .consumeAsync(purchase.getPurchaseToken());
                        break;
                    // Takes the same steps as the SKU_COLORED case.
                    case BillingConst.SKU_COLORED_TOP:
                        Log.d(LOG_TAG, "We have COLORED_TOP. Consuming it.");
                        ((BuyPremiumDialog) mDialogFragment).setSkuTokenPair(purchase.getPurchaseToken(),
                                                                             purchase.getSku());
                        ((BuyPremiumDialog)mDialogFragment).getBillingManager()
                                .consumeAsync(purchase.getPurchaseToken());
                        break;
                }
            }
        }
    }


}
