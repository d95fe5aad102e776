/*
 * Lets the user give the car owner of a booking a star rating and a text, and sends it to the
 * server. onCreateDialog reads the booking, shows the owner's photo and name, and starts
 * getFeedback to prefill an earlier rating. Send goes to AuthBeforeFeedback, which needs a nonzero
 * rating before it asks for a token. onGetToken then passes the token to leaveFeedback, which
 * builds the JSON body and posts it. mSaving stays set across each step until a response callback
 * clears it, and the dialog closes only on server result code 0.
 */
package rent.localcars.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rent.localcars.R;
import rent.localcars.model.BookRequest;
import rent.localcars.model.CarBookRequest;
import rent.localcars.model.Feedback;
import rent.localcars.model.User;
import rent.localcars.utils.Const;
import rent.localcars.utils.UniAuth;
import rent.localcars.utils.UniversalHttpRequest;
import rent.localcars.utils.adapters.ArrayAdapterFactory;

/**
 * Rating dialog for the car owner of a booking. On open it loads any existing feedback (UN_REQ_GET_FEEDBACK). On
 * Send it fetches a fresh auth token (UNI_AUTH_POST_FEEDBACK_LISTENER_ID) and then posts the feedback (UN_REQ_ADD_FEEDBACK).
 */
public class FeedbackDialog extends DialogFragment implements UniAuth.TokenListener, UniversalHttpRequest.JsonListener {
    static final String LOG_TAG = "FeedbackDialog";
    /**
     * mBookRequest comes from the arguments. mCarBookRequest is the same object cast when it is a
     * CarBookRequest, and every later step reads the car, the owner and the request id from it.
     */
    BookRequest mBookRequest;
    CarBookRequest mCarBookRequest;
    boolean mCanClose = false;
    /**
     * True while existing feedback loads, while a token is awaited and while feedback posts; Send
     * ignores taps while it is set.
     */
    boolean mSaving = false;
    RatingBar mRatingBar;
    EditText mEditText;
    UniversalHttpRequest mUniRequest;
    ProgressDialog mProgressDialog;

    public boolean isSaving() {
        return mSaving;
    }

    public void setSaving(boolean saving) {
        mSaving = saving;
    }

    public FeedbackDialog() {
    }

    /**
     * The booking is stored as a Serializable under "bookRequest" and read back in onCreateDialog.
     */
    public static FeedbackDialog newInstance(BookRequest bookRequest) {

        FeedbackDialog f = new FeedbackDialog();
        Bundle args = new Bundle();
        args.putSerializable("bookRequest", bookRequest);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mBookRequest = (BookRequest) getArguments().getSerializable("bookRequest");
        if (mBookRequest instanceof CarBookRequest) {
            mCarBookRequest = (CarBookRequest) mBookRequest;
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_feedback, null);
        mRatingBar = rootView.findViewById(R.id.feedback_rating_bar);
        mEditText = rootView.findViewById(R.id.feedback_edit_text);

        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));

        builder.setView(rootView)
                .setTitle(R.string.title_add_feedback)
                .setCancelable(false)
                .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FeedbackDialog.this.getDialog().cancel();
                    }
                })
                .setPositiveButton(R.string.send, null);

        final Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {

                // The listener only calls AuthBeforeFeedback, so the busy check and the rating
                // check happen there, and the dialog stays open until a post succeeds.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AuthBeforeFeedback();
                    }
                });
            }
        });

        mCarBookRequest.getCar().getUser().getFirebase_id();
        String user_name = mCarBookRequest.getCar().getUser().getName();
        String user_photo = mCarBookRequest.getCar().getUser().getPhotoUrl();

        // Crops the owner's photo to a circle, with the account icon shown while it loads and if
        // the load fails.
        Glide.with(FeedbackDialog.this)
                .load(user_photo)
                .apply(new RequestOptions()
                        .circleCrop()
                        .placeholder(R.mipmap.ic_account_white)
                        .error(R.mipmap.ic_account_white))
                .into(((ImageView) rootView.findViewById(R.id.iv_rate_user_logo)));
        ((TextView) rootView.findViewById(R.id.iv_rate_user_name)).setText(user_name);

        // Starts during creation and sets mSaving, so Send does nothing until the earlier feedback
        // has arrived or failed to load.
        getFeedback();

        return dialog;
    }

    /**
     * Does nothing while busy. A rating of 0 shows a hint and returns before any request is made.
     */
    public void AuthBeforeFeedback() {
        if (!isSaving()) {

            if (mRatingBar.getRating() == 0) {
                Toast.makeText(getContext(), getString(R.string.feedback_please_rate), Toast.LENGTH_SHORT).show();
                return;
            }

            // Set before the token arrives, so further taps send nothing more.
            setSaving(true);
            // The token arrives later through onGetToken with request code UNI_AUTH_POST_FEEDBACK_LISTENER_ID.
            mUniRequest = new UniAuth(this, getContext(), this, Const.UNI_AUTH_POST_FEEDBACK_LISTENER_ID).uniLoginSilent(true);
        }
    }

    @Override
    public void onGetToken(String token, int requestCode) {

        // The current Firebase user is read at token time and gives leaveFeedback the author's
        // uid, name and photo.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Only the UNI_AUTH_POST_FEEDBACK_LISTENER_ID token request leads to posting feedback.
        if (requestCode == Const.UNI_AUTH_POST_FEEDBACK_LISTENER_ID) {
            leaveFeedback(user, token);
        }
    }

    /**
     * Sends a GET with the booking's request_id; the reply is handled under UN_REQ_GET_FEEDBACK.
     */
    private void getFeedback() {
        Log.d(LOG_TAG, "request_id = " + mCarBookRequest.getId().get$oid());
        mProgressDialog.show();
        setSaving(true);
        mUniRequest = new UniversalHttpRequest(this, Const.UN_REQ_GET_FEEDBACK, getContext());

        Map<String, String> params = new HashMap<>();
        params.put("method", "getRequestFeedback");
        params.put("request_id", mCarBookRequest.getId().get$oid());

        mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.GET, params);
    }

    /**
     * The author comes from the Firebase user, with the photo set only when present. The recipient
     * is the car's owner, and the request id, rating and text come from the booking and the form.
     * The body is sent as {"data":{"token":...,"feedback":{...}}} in the single form parameter
     * "data".
     */
    private void leaveFeedback(FirebaseUser user, String token) {

        mProgressDialog.show();

        Feedback feedback = new Feedback();

        User userBy = new User();
        userBy.setFirebase_id(user.getUid());
        userBy.setName(user.getDisplayName());
        if (user.getPhotoUrl() != null)
            userBy.setPhotoUrl(user.getPhotoUrl().toString());

        feedback.setUserBy(userBy);
        feedback.setUserFor(mCarBookRequest.getCar().getUser());
        feedback.setRequestId(mCarBookRequest.getId().get$oid());
        feedback.setRating(mRatingBar.getRating());
        feedback.setText(mEditText.getText().toString());

        Gson gson = new Gson();
        String feedbackJSON = gson.toJson(feedback);

        JSONObject mainJSON = new JSONObject();
        try {
            JSONObject dataJSON = new JSONObject()
                    .put("token", token)
                    .put("feedback", new JSONObject(feedbackJSON));

            mainJSON.put("data", dataJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request body carries the auth token, so only the feedback part is logged
        Log.d(LOG_TAG, feedbackJSON);

        setSaving(true);
        mUniRequest = new UniversalHttpRequest(this, Const.UN_REQ_ADD_FEEDBACK, getContext());

        Map<String, String> params = new HashMap<>();
        params.put("method", "addFeedback");
        params.put("data", mainJSON.toString());

        mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.POST, params);
    }

    @Override
    public void onGetJsonResponse(String response, int requestCode) {

        mProgressDialog.dismiss();

        // Uses the same reply shape as the other dialogs: result code 0 closes the dialog, and any
        // other code keeps the rating and text so the user can send again.
        if (requestCode == Const.UN_REQ_ADD_FEEDBACK) {
            try {
                Log.d(LOG_TAG, response);
                JSONArray jsonArray = new JSONArray(response);
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                int resultCode = jsonObject.getJSONObject("result").getInt("code");
                String resultMSG = jsonObject.getJSONObject("result").getString("message");

                Log.d(LOG_TAG, " resultCode = " + resultCode);
                if (resultCode == 0) {
                    dismiss();
                } else {
                    Toast.makeText(getContext(), "Fail: " + resultMSG, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                Toast.makeText(getContext(), "Fail: " + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

            setSaving(false);
        }

        // The reply is read as a list of Feedback by a Gson that has ArrayAdapterFactory
        // registered. Only the first entry fills the form; the rating is always set from it, and
        // the text only when it is not null.
        if (requestCode == Const.UN_REQ_GET_FEEDBACK) {
            try {
                Gson gson = new GsonBuilder()
                        .registerTypeAdapterFactory(new ArrayAdapterFactory())
                        .create();
                List<Feedback> list = gson.fromJson(response, new TypeToken<List<Feedback>>() {
                }.getType());

                // An empty or null body gives a null list and leaves the form empty.
                if (list != null) {
                    Log.d(LOG_TAG, "list.size() = " + list.size());
                    if (list.size() > 0) {
                        mRatingBar.setRating(list.get(0).getRating());
                        if (list.get(0).getText() != null)
                            mEditText.setText(list.get(0).getText());
                    }
                }

            } catch (Exception e) {
                Toast.makeText(getContext(), "Fail: " + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

            setSaving(false);

        }
    }

    @Override
    public void onGetResponseError(VolleyError error, int requestCode) {
        mProgressDialog.dismiss();
        // Errors from both requests are shown the same way and both clear mSaving, so Send works
        // again even after a failed load.
        if (requestCode == Const.UN_REQ_ADD_FEEDBACK || requestCode == Const.UN_REQ_GET_FEEDBACK) {
            if (error.networkResponse == null) {
                Toast.makeText(getContext(), "No server connection", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), "ErrorCode: " + String.valueOf(error.networkResponse.statusCode)
                        + " " + error.getMessage(), Toast.LENGTH_LONG).show();

            }
            setSaving(false);
        }
    }
}
