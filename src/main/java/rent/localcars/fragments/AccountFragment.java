/*
 * Shows the signed-in Firebase user's profile, handles sign-in and sign-out, and lets the user
 * choose a country, city and address to send to a server. Sign-in first shows
 * TermsConditionsDialog; its agree callback starts the FirebaseUI sign-in with code UN_REQ_FIREBASE_LOGIN_ID. The
 * result of that request, and of the LookupSearchActivity lookups (ACCOUNT_FRAGMENT_COUNTRY for country, ACCOUNT_FRAGMENT_CITY for
 * city), arrives in onActivityResult. Server work goes through UniAuth tokens (codes UNI_AUTH_ID and
 * UNI_AUTH_USER_UPDATE_INFO_LISTENER_ID) and UniversalHttpRequest; the userUpdateInfo reply arrives as UN_REQ_UPDATE_USER_INFO and the userGetInfo
 * reply as UN_REQ_GET_USER_INFO. The chosen country and city live in fields; setControlsValues copies their names
 * into the edit fields, and setControlsEnabled unlocks the city field. mUniRequest holds the
 * latest request so that onDestroyView can close it.
 */
package rent.localcars.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rent.localcars.App;
import rent.localcars.R;
import rent.localcars.activities.LookupSearchActivity;
import rent.localcars.dialogs.TermsConditionsDialog;
import rent.localcars.model.City;
import rent.localcars.model.Country;
import rent.localcars.model.Currency;
import rent.localcars.model.User;
import rent.localcars.utils.Const;
import rent.localcars.utils.UniAuth;
import rent.localcars.utils.UniversalHttpRequest;
import rent.localcars.utils.adapters.ArrayAdapterFactory;

public class AccountFragment extends Fragment implements View.OnClickListener, UniversalHttpRequest.JsonListener, UniAuth.TokenListener, TermsConditionsDialog.DialogPositiveClickListener {


    private TextView mNameTextView, mEmailView;
    private ImageView mLogoImageView;
    private Button mLogoutButton, mSignInButton, mUpdateUsetInfoButton;
    static final String LOG_TAG = "AccountFragment";
    private EditText mEditCountry, mEditCity, mEditAddress;

    private OnAccountFragmentInteractionListener mListener;

    /**
     * Shown before each server request and dismissed in both response callbacks; it cannot be
     * cancelled, so the user waits for the reply.
     */
    ProgressDialog mProgressDialog;

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mCountryName;
    /**
     * Starts empty so setControlsEnabled keeps the city field disabled until a country is picked
     * or loaded from the server.
     */
    private String mCountryCode = "";
    private String mCityName;
    private String mCityId;
    /**
     * Currency code, taken from the country lookup result or from the user's country in the UN_REQ_GET_USER_INFO
     * reply.
     */
    private String mCurrency;
    private ScrollView mScrollViewUserInfo;

    public String getCountryName() {
        return mCountryName;
    }

    public void setCountryName(String countryName) {
        this.mCountryName = countryName;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        this.mCountryCode = countryCode;
    }

    public String getCityName() {
        return mCityName;
    }

    public void setCityName(String cityName) {
        this.mCityName = cityName;
    }

    public String getCityId() {
        return mCityId;
    }

    public void setCityId(String cityId) {
        this.mCityId = cityId;
    }

    public boolean isFirstLoad() {
        return firstLoad;
    }

    public void setFirstLoad(boolean firstLoad) {
        this.firstLoad = firstLoad;
    }

    /**
     * Set back to true after logout completes.
     */
    private boolean firstLoad = true;

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String mCurrency) {
        this.mCurrency = mCurrency;
    }

    private String mParam1;
    private String mParam2;

    public AccountFragment() {
        // Required empty public constructor
    }

    /**
     * Values go into the arguments bundle, which the fragment framework keeps across recreation;
     * onCreate reads them into mParam1 and mParam2.
     */
    public static AccountFragment newInstance(String param1, String param2) {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account, container, false);


        // Built once per view; setCancelable(false) and setCanceledOnTouchOutside(false) block
        // every way of closing it except dismiss().
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));

        mNameTextView = view.findViewById(R.id.acf_tv_name);
        mEmailView = view.findViewById(R.id.acf_tv_email);
        mLogoImageView = view.findViewById(R.id.acf_iv_logo);
        mLogoutButton = view.findViewById(R.id.acf_btn_logout);
        mLogoutButton.setOnClickListener(this);
        mSignInButton = view.findViewById(R.id.acf_btn_signin);
        mSignInButton.setOnClickListener(this);
        mUpdateUsetInfoButton = view.findViewById(R.id.btn_update_user_info);
        mUpdateUsetInfoButton.setOnClickListener(this);

        mEditCountry = view.findViewById(R.id.et_country);
        mEditCountry.setOnClickListener(this);
        mEditCity = view.findViewById(R.id.et_city);
        mEditCity.setOnClickListener(this);
        mEditAddress = view.findViewById(R.id.et_address);
        mScrollViewUserInfo = view.findViewById(R.id.sv_user_info);

        // Order matters: sign-in visibility first, then field texts from the stored names, then
        // the city field's enabled state, which depends on the country code.
        setAccount();
        setControlsValues();
        setControlsEnabled();

        return view;
    }


    /**
     * Forwards to the host only while attached, because onDetach clears mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onAccountFragmentInteraction(uri);
        }
    }

    /**
     * Requires the host to implement the interaction listener; any other host fails with a
     * RuntimeException at attach time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAccountFragmentInteractionListener) {
            mListener = (OnAccountFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAccountFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        Intent intentLookup;
        switch (v.getId()) {
            case R.id.acf_btn_logout:
                firebaseLogout();
                break;
            case R.id.acf_btn_signin:
                // This fragment is the listener, so agreeing in the dialog leads to
                // onDialogPositiveClick and then the FirebaseUI sign-in.
                TermsConditionsDialog dialog = TermsConditionsDialog.newInstance(this, false);
                dialog.show(getChildFragmentManager(), "termsConditionsDialog");
                break;

            case R.id.et_country:
                intentLookup = new Intent(getActivity(), LookupSearchActivity.class);
                intentLookup.putExtra("method", "countryGet");
                // The result comes back to onActivityResult under ACCOUNT_FRAGMENT_COUNTRY, which stores the country
                // and clears the city.
                startActivityForResult(intentLookup, Const.ACCOUNT_FRAGMENT_COUNTRY);
                break;

            case R.id.et_city:
                intentLookup = new Intent(getActivity(), LookupSearchActivity.class);
                intentLookup.putExtra("method", "cityGet");
                // Sends the current country code as the country_code extra; this field is only
                // clickable while that code is non-empty.
                intentLookup.putExtra("country_code", getCountryCode());
                startActivityForResult(intentLookup, Const.ACCOUNT_FRAGMENT_CITY);

                break;

            case R.id.btn_update_user_info:
                updateUserInfo();

                break;

        }
    }

    /**
     * Called by TermsConditionsDialog after the user agrees.
     */
    @Override
    public void onDialogPositiveClick() {
        Log.d(LOG_TAG, "нажали agree");
        firebaseSignIn();
    }

    /**
     * Offers email/password, Google and Facebook providers; the outcome returns to
     * onActivityResult under request code UN_REQ_FIREBASE_LOGIN_ID.
     */
    private void firebaseSignIn() {
        // Choose authentication providers
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.Builder("password").build(),
                new AuthUI.IdpConfig.Builder("google.com").build(),
                new AuthUI.IdpConfig.Builder("facebook.com").build()
        );

        // Create and launch sign-in intent
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .setTheme(R.style.FullscreenTheme)
                        .build(),
                Const.UN_REQ_FIREBASE_LOGIN_ID);
    }

    private void firebaseLogout() {

        // signOut completes asynchronously, so the state reset and the view refresh wait in the
        // completion listener until the user is actually signed out.
        AuthUI.getInstance()
                .signOut(getActivity())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    public void onComplete(@NonNull Task<Void> task) {
                        App.setCurrentUser(FirebaseAuth.getInstance().getCurrentUser());
                        setFirstLoad(true);
                        setAccount();
                    }
                });
    }

    UniversalHttpRequest mUniRequest;

    private void updateUserInfo(){

        // Asks UniAuth for a token with code UNI_AUTH_USER_UPDATE_INFO_LISTENER_ID, which onGetToken uses to send the address
        // update; the returned request is kept so onDestroyView can close it.
        mUniRequest = (new UniAuth(this, getActivity(), this, Const.UNI_AUTH_USER_UPDATE_INFO_LISTENER_ID))
                .uniLoginSilent(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Handled apart from the RESULT_OK switch below; UN_REQ_FIREBASE_LOGIN_ID matches none of its cases, so the
        // two blocks never overlap.
        if (requestCode == Const.UN_REQ_FIREBASE_LOGIN_ID) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            if (resultCode == Activity.RESULT_OK) {
                // Successfully signed in
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // Email/password users whose address is not yet verified get a verification mail,
                // a toast and an immediate sign-out; verified or Google/Facebook users stay signed
                // in.
                if (!user.isEmailVerified() && response.getProviderType().equals("password")) {
                    user.sendEmailVerification()
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        Log.d("Success", "Yes");
                                    } else {
                                        Log.d("Success", "No");
                                    }
                                }
                            });
                    Toast.makeText(getActivity(), getString(R.string.confirm_registration), Toast.LENGTH_LONG).show();
                    // signOut completes asynchronously; the view is refreshed once it is done.
                    AuthUI.getInstance().signOut(getActivity())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                public void onComplete(@NonNull Task<Void> task) {
                                    setAccount();
                                }
                            });
                } else {
                    App.setCurrentUser(FirebaseAuth.getInstance().getCurrentUser());
                    setAccount();
                    // A user who stays signed in gets the signed-in view and a token request with
                    // code UNI_AUTH_ID.
                    mUniRequest = (new UniAuth(this, getActivity(), this, Const.UNI_AUTH_ID)).uniLoginSilent(false);
                }
            }
        }

        // Lookup results apply only when the lookup returned RESULT_OK with data; a cancelled
        // lookup keeps the previous selection.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Const.ACCOUNT_FRAGMENT_COUNTRY:
                    if (data != null) {
                        this.setCountryName(data.getStringExtra("countryName"));
                        this.setCountryCode(data.getStringExtra("countyCode"));
                        setCurrency(data.getStringExtra("countryCurrency"));
                        // Choosing a country clears the city, so a city from the previous country
                        // is not kept alongside the new code.
                        this.setCityName(null);
                        this.setCityId(null);
                        setControlsValues();
                        setControlsEnabled();
                    }
                    break;
                case Const.ACCOUNT_FRAGMENT_CITY:
                    if (data != null) {
                        this.setCityName(data.getStringExtra("cityName"));
                        this.setCityId(data.getStringExtra("cityId"));
                        setControlsValues();
                        setControlsEnabled();
                    }
                    break;
            }
        }
    }

    //получены данные от сервера
    @Override
    public void onGetJsonResponse(String response, int requestId) {

        // Dismissed before the switch, so the spinner closes for every request id, including
        // ones not handled below.
        mProgressDialog.dismiss();

        switch (requestId) {
            case Const.UN_REQ_UPDATE_USER_INFO:
                JSONObject responseJsonObject;
                int resultCode;
                String resultMessage;


                try {
                    // Expects an array whose first element holds result.code and result.message,
                    // for example [{"result":{"code":0,"message":""}}] shows "Saved", while code 3
                    // with message "x" shows "Fail: x". A reply that is not an array, or that
                    // lacks these keys, throws JSONException and shows its message instead.
                    JSONArray jsonArray = new JSONArray(response);
                    responseJsonObject = jsonArray.getJSONObject(0);
                    resultCode = responseJsonObject.getJSONObject("result").getInt("code");
                    resultMessage = responseJsonObject.getJSONObject("result").getString("message");

                    if (resultCode == 0) {
                        Toast.makeText(getActivity(), "Saved",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "Fail: " + resultMessage,
                                Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(getActivity(), "Fail: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                break;
            case Const.UN_REQ_GET_USER_INFO:
                // Parsed with a Gson that has ArrayAdapterFactory registered; only the first user
                // is used, and an empty or null list leaves the fields unchanged.
                List<User> users = new GsonBuilder().registerTypeAdapterFactory(new ArrayAdapterFactory()).create().fromJson(response, new TypeToken<List<User>>(){}.getType());
                if(users != null && users.size() > 0) {
                    Country country = users.get(0).getCountry();
                    City city = users.get(0).getCity();
                    this.setCountryCode(country.getCode());
                    this.setCountryName(country.getName());

                    Currency currency = country.getCurrency();
                    // Without a currency object the previous mCurrency is kept.
                    if (currency != null) {
                        setCurrency(currency.getCode1());
                    }
                    this.setCityId(city.getCity_id());
                    this.setCityName(city.getName());
                    setControlsValues();
                    setControlsEnabled();
                    mEditAddress.setText(users.get(0).getAddress());
                }
                break;
        }
    }

    @Override
    public void onGetResponseError(VolleyError error, int requestId) {

        mProgressDialog.dismiss();

        switch (requestId) {
            case Const.UN_REQ_UPDATE_USER_INFO:
                // A null networkResponse means no HTTP reply arrived, so the toast reports no
                // connection; otherwise it shows the status code and the error message. Errors for
                // other request ids only close the spinner.
                if (error.networkResponse == null) {
                    Toast.makeText(getActivity(), "No server connection",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "ErrorCode: " +
                                    String.valueOf(error.networkResponse.statusCode) +
                                    " " + error.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
                break;

        }

    }

    //получен токен Google Sign In
    @Override
    public void onGetToken(String token, int requestId) {
        // Only UNI_AUTH_USER_UPDATE_INFO_LISTENER_ID, the code updateUserInfo passes to UniAuth, is handled; other codes do nothing
        // here.
        switch (requestId) {
            case Const.UNI_AUTH_USER_UPDATE_INFO_LISTENER_ID:
                Log.d(LOG_TAG, token);

                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                // The server user is built from the Firebase id, display name and email and the
                // chosen country, city, currency and address; Gson then turns it into JSON so it
                // can be nested below.
                User user = new User();
                user.setFirebase_id(firebaseUser.getUid());
                user.setName(firebaseUser.getDisplayName());
                user.setEmail(firebaseUser.getEmail());
                user.setCountry(new Country(getCountryName(), getCountryCode(), new Currency(getCurrency())));
                user.setCity(new City(getCityName(), getCityId(), getCountryCode()));
                user.setAddress(mEditAddress.getText().toString());

                Gson gson = new Gson();
                String json = gson.toJson(user);
                Log.d(LOG_TAG, json);

                JSONObject jsonObject = new JSONObject();

                try {
                    // Body shape is {"data":{"token":...,"user":{...}}}; if building it throws,
                    // the error is logged and the request still goes out with whatever was built.
                    jsonObject.put("data", new JSONObject().put("token", token).put("user", new JSONObject(json)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(LOG_TAG, jsonObject.toString());

                mProgressDialog.show();

                // POSTs with method userUpdateInfo; the reply or error comes back under UN_REQ_UPDATE_USER_INFO.
                mUniRequest = new UniversalHttpRequest(this, Const.UN_REQ_UPDATE_USER_INFO, getActivity());
                Map<String, String> params = new HashMap<>();
                params.put("method", "userUpdateInfo");
                params.put("data", jsonObject.toString());
                mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.POST, params);
                break;
        }
    }




    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnAccountFragmentInteractionListener {
        void onAccountFragmentInteraction(Uri uri);
    }

    /**
     * Shows or hides the profile views according to whether a Firebase user is signed in. The
     * photo loads through Glide with a circle crop, and ic_account_grey appears while loading and
     * on error. The user-info scroll view shows only for a signed-in user.
     */
    void setAccount(){
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if (firebaseUser != null) {
            mEmailView.setVisibility(View.VISIBLE);
            mNameTextView.setVisibility(View.VISIBLE);
            mLogoutButton.setVisibility(View.VISIBLE);
            mSignInButton.setVisibility(View.INVISIBLE);
            mScrollViewUserInfo.setVisibility(View.VISIBLE);

            // Name, email address, and profile photo Url
            mEmailView.setText(firebaseUser.getEmail());
            mNameTextView.setText(firebaseUser.getDisplayName());
            Glide.with(getContext())
                    .load(firebaseUser.getPhotoUrl())
                    .apply(new RequestOptions().circleCrop()
                            .placeholder(R.mipmap.ic_account_grey)
                            .error(R.mipmap.ic_account_grey))
                    .into(mLogoImageView);

        }else{
            mEmailView.setVisibility(View.INVISIBLE);
            mNameTextView.setVisibility(View.INVISIBLE);
            mLogoutButton.setVisibility(View.INVISIBLE);
            mSignInButton.setVisibility(View.VISIBLE);
            mLogoImageView.setImageResource(R.mipmap.ic_account_grey);

            mScrollViewUserInfo.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * GETs the stored profile by firebase_id and token; the reply is parsed under UN_REQ_GET_USER_INFO in
     * onGetJsonResponse.
     */
    void userGetInfo(FirebaseUser user, String token){

        Log.d(LOG_TAG, "вход в userGetInfo");
        mProgressDialog.show();

        mUniRequest = new UniversalHttpRequest(this, Const.UN_REQ_GET_USER_INFO, getActivity());
        Map<String, String> params = new HashMap<>();
        params.put("method", "userGetInfo");
        params.put("firebase_id", user.getUid());
        params.put("token", token);
        mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.GET, params);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes only the request held in mUniRequest, the most recent one started.
        UniversalHttpRequest.closeAllRequest(mUniRequest);
    }

    private void setControlsValues() {
        mEditCountry.setText(getCountryName());
        mEditCity.setText(getCityName());
    }

    void setControlsEnabled(){
        // The null check runs before length(): a code of null or "" disables the city field, while
        // a code such as "DE" enables it.
        mEditCity.setEnabled(getCountryCode() != null && getCountryCode().length() > 0);
    }

}
