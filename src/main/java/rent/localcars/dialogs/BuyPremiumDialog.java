/*
 * Shows a dialog that offers two in-app products for one car, with prices taken from the store,
 * and tells the caller when the server confirms a purchase. onCreateDialog reads the car and
 * position back from the arguments, finds the views, and creates the billing controller and
 * manager. onBillingManagerSetupFinished asks for the two product details, and addSkuRows fills
 * each button's price and description; it also makes the button clickable at that point. A click
 * starts the purchase flow. After the purchase is consumed, onConsumeFinished posts the token, the
 * SKU and the car id to the server, and the JSON callbacks hide the spinner, re-enable Cancel and
 * clear the saving flag. The SKU sent for a token comes from the single pair stored by
 * setSkuTokenPair.
 */
package rent.localcars.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rent.localcars.R;
import rent.localcars.model.Car;
import rent.localcars.utils.Const;
import rent.localcars.utils.UniversalHttpRequest;
import rent.localcars.utils.billing.BillingController;
import rent.localcars.utils.billing.BillingManager;

/**
 * Dialog for buying one of two in-app products for a car; a purchase counts only once the server
 * confirms it with request code UN_REQ_CONSUME_PURCHASE, and then the listener gets the adapter position.
 */
public class BuyPremiumDialog extends DialogFragment implements UniversalHttpRequest.JsonListener, View.OnClickListener {

    /**
     * Set through newInstance or setListener and kept only on the instance; unlike the car and
     * position, it is not placed in the arguments bundle.
     */
    DialogPositiveClickListener mListener;
    ProgressDialog mProgressDialog;
    UniversalHttpRequest mUniRequest;
    Car mCar;
    int mPosition;
    /**
     * Set when a consume request starts and cleared by either response callback for that request
     * code.
     */
    boolean mSaving = false;
    // Billing
    private BillingController mBillingController;
    private BillingManager mBillingManager;
    private Button mAdButton1, mAdButton2;
    private TextView mAdTextView1, mAdTextView2;
    /**
     * Holds at most one entry, because setSkuTokenPair clears the map before each put.
     */
    private Map<String, String> mSkuToken = new HashMap<>();


    public DialogPositiveClickListener getListener() {
        return mListener;
    }

    public void setListener(DialogPositiveClickListener listener) {
        mListener = listener;
    }

    public boolean isSaving() {
        return mSaving;
    }

    public void setSaving(boolean saving) {
        mSaving = saving;
    }

    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    public BuyPremiumDialog() {
    }

    /**
     * The car and position go into the arguments bundle, and onCreateDialog reads them back under
     * the same keys. The car travels as a Serializable.
     */
    public static BuyPremiumDialog newInstance(Car car, int position, DialogPositiveClickListener listener) {
        BuyPremiumDialog f = new BuyPremiumDialog();
        f.setListener(listener);
        Bundle args = new Bundle();
        args.putSerializable("car", car);
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // getArguments is non-null only when the fragment was built through newInstance, which
        // calls setArguments.
        mCar = (Car) getArguments().getSerializable("car");
        mPosition = getArguments().getInt("position");
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.buy_premium_dialog, null);

        mAdButton1 = rootView.findViewById(R.id.rent_localcars_colored_1);
        mAdButton2 = rootView.findViewById(R.id.rent_localcars_colored_top_1);

        mAdTextView1 = rootView.findViewById(R.id.tv_rent_localcars_colored_1);
        mAdTextView2 = rootView.findViewById(R.id.tv_rent_localcars_colored_top_1);

        // The manager is given the controller's update listener, and the controller is built
        // around this dialog, so billing events pass from the manager through the controller back
        // here.
        mBillingController = new BillingController(this);
        mBillingManager = new BillingManager(getContext(), getActivity(), mBillingController.getUpdateListener());

        // Neither back nor an outside touch can close the spinner; only the two response callbacks
        // dismiss it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));

        // There is no positive button: purchases start from the two product buttons, and the
        // dialog closes itself only after the server confirms. setCancelable(false) stops back
        // from closing it.
        builder.setView(rootView)
                .setTitle(R.string.title_make_premium)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BuyPremiumDialog.this.getDialog().cancel();
                    }
                });

        Dialog d = builder.create();
        d.setCanceledOnTouchOutside(false);
        return d;
    }

    @Override
    public void onGetJsonResponse(String response, int requestCode) {
        // Runs before the request-code check, so the spinner hides and Cancel comes back on any
        // reply.
        mProgressDialog.dismiss();

        AlertDialog alertDialog = (AlertDialog) getDialog();
        // Re-enables Cancel, which onConsumeFinished disabled while the request was running.
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);

        if (requestCode == Const.UN_REQ_CONSUME_PURCHASE) {
            try {
                // Expects an array whose first object holds result.code and result.message; for
                // example [{"result":{"code":0,...}}] counts as success. Any other code shows the
                // message and leaves the dialog open.
                JSONArray jsonArray = new JSONArray(response);
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                int resultCode = jsonObject.getJSONObject("result").getInt("code");
                String resultMSG = jsonObject.getJSONObject("result").getString("message");

                Log.d(LOG_TAG_BILLING, " resultCode = " + resultCode);
                if (resultCode == 0) {
                    // mListener is called with no null check, so it must be set before a purchase
                    // completes.
                    dismiss();
                    mListener.onDialogPositiveClick(mPosition);
                } else {
                    Toast.makeText(getContext(), "Fail: " + resultMSG, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                // A body that is not an array, or that lacks the result keys, ends here.
                Toast.makeText(getContext(), "Fail: " + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

            // Reached after both success and failure, so the saving flag never stays set after a
            // UN_REQ_CONSUME_PURCHASE reply.
            setSaving(false);

        }
    }

    @Override
    public void onGetResponseError(VolleyError error, int requestCode) {
        mProgressDialog.dismiss();

        AlertDialog alertDialog = (AlertDialog) getDialog();
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);

        if (requestCode == Const.UN_REQ_CONSUME_PURCHASE) {
            // A null networkResponse means no HTTP response came back at all; otherwise the HTTP
            // status code is shown with the error message.
            if (error.networkResponse == null) {
                Toast.makeText(getContext(), "No server connection", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), "ErrorCode: " + String.valueOf(error.networkResponse.statusCode)
                        + " " + error.getMessage(), Toast.LENGTH_LONG).show();

            }
            setSaving(false);
        }

    }

    /**
     * Implemented by the host; it receives the position that was passed to newInstance.
     */
    public interface DialogPositiveClickListener {
        public void onDialogPositiveClick(int position);
    }

    // ************************************************************************
    // Billing
    // ************************************************************************

    static final String LOG_TAG_BILLING = "AddCarActivityBilling";

    /**
     * Asks for the two INAPP product ids. The list from getSkuDetailsList is cleared and refilled
     * in addSkuRows when the query succeeds.
     */
    public void onBillingManagerSetupFinished() {
        Log.d(LOG_TAG_BILLING, "onBillingManagerSetupFinished");
        List<String> skuNameList = new ArrayList<>();
        skuNameList.add("rent.localcars.colored_2");
        skuNameList.add("rent.localcars.colored_top_2");
        addSkuRows(mBillingManager.getSkuDetailsList(), skuNameList, BillingClient.SkuType.INAPP, null);

    }

    /**
     * Queries the store for skus. On an OK response with a non-empty result, it replaces inList's
     * contents and wires each known id to its button and text. On a failed or empty response,
     * inList and the buttons are left untouched. executeWhenFinished runs in every case when it is
     * not null.
     */
    private void addSkuRows(final List<SkuDetails> inList,
                            final List<String> skus, final String billingType, final Runnable executeWhenFinished) {
        mBillingManager.querySkuDetailsAsync(billingType, skus,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        // If successful, add the list.
                        if (responseCode != BillingClient.BillingResponse.OK) {
                            Log.e(LOG_TAG_BILLING, "Unsuccessful query for type: " + billingType
                                    + ". Error code: " + responseCode);
                        } else if (skuDetailsList != null
                                && skuDetailsList.size() > 0) {
                            // If we successfully got SKUs, add them into my list.
                            inList.clear();
                            inList.addAll(skuDetailsList);
                            for (SkuDetails d : skuDetailsList) {
                                Log.d(LOG_TAG_BILLING, "Adding sku: " + d);
                                // The click listener is attached only here, so a product the store
                                // does not return cannot be bought. Ids other than the two known
                                // ones are only logged.
                                switch (d.getSku()) {
                                    case "rent.localcars.colored_2":
                                        mAdButton1.setText(d.getPrice());
                                        mAdTextView1.setText(d.getDescription());
                                        mAdButton1.setOnClickListener(BuyPremiumDialog.this);
                                        break;
                                    case "rent.localcars.colored_top_2":
                                        mAdButton2.setText(d.getPrice());
                                        mAdTextView2.setText(d.getDescription());
                                        mAdButton2.setOnClickListener(BuyPremiumDialog.this);
                                        break;
                                }

                                Log.d(LOG_TAG_BILLING, d.getSku());
                            }
                        }
                        // Execute any extra code
                        if (executeWhenFinished != null) {
                            executeWhenFinished.run();
                        }
                    }
                });
    }

    /**
     * onConsumeFinished looks the map up by purchase token, so the key must be the token and the
     * value the SKU; otherwise the SKU sent to the server is null.
     */
    public void setSkuTokenPair(String key, String value) {
        mSkuToken.clear();
        mSkuToken.put(key, value);
    }

    @Override
    public void onClick(View v) {
        // Maps button ids to SKUs: the first button buys colored_2 and the second buys
        // colored_top_2.
        switch (v.getId()) {
            case R.id.rent_localcars_colored_1:
                mBillingManager.initiatePurchaseFlow("rent.localcars.colored_2", BillingClient.SkuType.INAPP);
                break;
            case R.id.rent_localcars_colored_top_1:
                mBillingManager.initiatePurchaseFlow("rent.localcars.colored_top_2", BillingClient.SkuType.INAPP);
                break;
        }
    }

    /**
     * Disables Cancel while the request runs, so the dialog cannot be closed mid-request. The
     * reply arrives in onGetJsonResponse or onGetResponseError under UN_REQ_CONSUME_PURCHASE.
     */
    public void onConsumeFinished(String token) {
        mProgressDialog.show();

        AlertDialog alertDialog = (AlertDialog) getDialog();
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

        String sku = mSkuToken.get(token);
        Log.d(LOG_TAG_BILLING, "Dialog onConsumeFinished sku = " + sku);


        setSaving(true);
        // mUniRequest keeps only the most recent request, and that is the one onDestroy closes.
        mUniRequest = new UniversalHttpRequest(this, Const.UN_REQ_CONSUME_PURCHASE, getContext());

        Map<String, String> params = new HashMap<>();
        params.put("method", "consumePurchase");
        params.put("sku", sku);
        params.put("purchase_token", token);
        params.put("car_id", mCar.getId().get$oid());

        mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.POST, params);


    }

    @Override
    public void onDestroy() {
        // Releases the billing manager and closes the last request started from this dialog.
        super.onDestroy();
        mBillingManager.destroy();
        UniversalHttpRequest.closeAllRequest(mUniRequest);
    }

}
