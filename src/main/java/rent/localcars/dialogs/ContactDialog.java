/*
 * Collects a name, an email and a message and posts them to the server as a contactUs request.
 * onCreateDialog prefills the name and email from the signed-in Firebase user. It also sets the
 * Send button's handler in onShow, so a tap validates the fields instead of closing the dialog.
 * sendMessage shows a spinner, sets mSaving and starts the request. onGetJsonResponse closes the
 * dialog only on result code 0, and both callbacks clear mSaving for UN_REQ_CONTACT_US so Send
 * works again.
 */
package rent.localcars.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rent.localcars.R;
import rent.localcars.utils.Const;
import rent.localcars.utils.UniversalHttpRequest;

public class ContactDialog extends DialogFragment implements UniversalHttpRequest.JsonListener {

    ProgressDialog mProgressDialog;
    UniversalHttpRequest mUniRequest;
    /**
     * True while a contactUs request is pending, so repeated taps on Send start only one request.
     */
    boolean mSaving = false;

    /**
     * Each input has a matching label below, which CheckMandatoryFields colors.
     */
    EditText mNameEditText, mEmailEditText, mMessageEditText;
    TextView mNameTextView, mEmailTextView, mMessageTextView;


    public boolean isSaving() {
        return mSaving;
    }

    public void setSaving(boolean saving) {
        mSaving = saving;
    }

    public ContactDialog() {
    }

    /**
     * Needs no arguments; the data comes from the user's input and the Firebase user.
     */
    public static ContactDialog newInstance() {
        return new ContactDialog();
    }

    @Override
    public void onGetJsonResponse(String response, int requestCode) {
        // The spinner hides for any request code, before the code is checked.
        mProgressDialog.dismiss();

        if (requestCode == Const.UN_REQ_CONTACT_US) {
            try {
                // The reply must be a JSON array whose first object has result.code and
                // result.message. Code 0 closes the dialog; any other code shows the message and
                // keeps the typed text for another try.
                JSONArray jsonArray = new JSONArray(response);
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                int resultCode = jsonObject.getJSONObject("result").getInt("code");
                String resultMSG = jsonObject.getJSONObject("result").getString("message");

                if (resultCode == 0) {
                    dismiss();
                } else {
                    Toast.makeText(getContext(), "Fail: " + resultMSG, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                Toast.makeText(getContext(), "Fail: " + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            // Reached after both success and failure, so the user can press Send again after a
            // UN_REQ_CONTACT_US reply.
            setSaving(false);
        }
    }

    @Override
    public void onGetResponseError(VolleyError error, int requestCode) {
        mProgressDialog.dismiss();

        // A null networkResponse gives the connection toast; otherwise the HTTP status and the
        // error message are shown.
        if (requestCode == Const.UN_REQ_CONTACT_US) {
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
     * Dark gray for a filled field and the highlight color for an empty one, so the empty required
     * fields stand out.
     */
    int getCheckColor(boolean isFilled) {
        if (isFilled) {
            return getResources().getColor(R.color.colorDarkerGray);
        } else {
            return getResources().getColor(R.color.colorHighLight);
        }
    }

    /**
     * Recolors all three labels on every call, then returns true only if each field has at least
     * one character. For example, with the name and email filled and the message empty, only the
     * message label is highlighted and the result is false. Whitespace counts as filled.
     */
    boolean CheckMandatoryFields() {
        mNameTextView.setTextColor(getCheckColor(mNameEditText.getText() != null && mNameEditText.getText().length() > 0));
        mEmailTextView.setTextColor(getCheckColor(mEmailEditText.getText() != null && mEmailEditText.getText().length() > 0));
        mMessageTextView.setTextColor(getCheckColor(mMessageEditText.getText() != null && mMessageEditText.getText().length() > 0));
        return mNameEditText.getText() != null & mNameEditText.getText().length() > 0
                & mEmailEditText.getText() != null & mEmailEditText.getText().length() > 0
                & mMessageEditText.getText() != null & mMessageEditText.getText().length() > 0;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_contact, null);

        mNameEditText = rootView.findViewById(R.id.et_contact_name);
        mEmailEditText = rootView.findViewById(R.id.et_contact_email);
        mMessageEditText = rootView.findViewById(R.id.et_contact_message);

        mNameTextView = rootView.findViewById(R.id.tv_contact_name);
        mEmailTextView = rootView.findViewById(R.id.tv_contact_email);
        mMessageTextView = rootView.findViewById(R.id.tv_contact_message);


        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));

        // Prefills only when someone is signed in, and the fields stay editable.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null){
            mNameEditText.setText(user.getDisplayName());
            mEmailEditText.setText(user.getEmail());
        }

        // Send gets a null listener here and its real handler in onShow, because a default
        // AlertDialog button closes the dialog even when validation fails.
        builder.setView(rootView)
                .setTitle(R.string.title_contact_us)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ContactDialog.this.getDialog().cancel();
                    }
                })
                .setPositiveButton(R.string.send, null);

        Dialog d = builder.create();
        d.setCanceledOnTouchOutside(false);

        d.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                // The button can be looked up only once the dialog is showing, which is why this
                // runs in onShow.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // isSaving is checked first, so while a request is pending the fields are
                        // not rechecked and nothing is sent.
                        if (!isSaving() && CheckMandatoryFields()) {

                            sendMessage();
                        }
                    }
                });
            }
        });

        return d;
    }


    /**
     * Sends the values exactly as typed, with no trimming. The reply comes back under
     * UN_REQ_CONTACT_US.
     */
    private void sendMessage() {
        mProgressDialog.show();
        setSaving(true);
        mUniRequest = new UniversalHttpRequest(this, Const.UN_REQ_CONTACT_US, getContext());

        Map<String, String> params = new HashMap<>();
        params.put("method", "contactUs");
        params.put("name", mNameEditText.getText().toString());
        params.put("email", mEmailEditText.getText().toString());
        params.put("message", mMessageEditText.getText().toString());

        mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.POST, params);
    }
}
