/*
 * Signs the user in through a FirebaseUI sign-in screen limited to the one provider whose button
 * was tapped. When that screen returns successfully, a verified email or any provider other than
 * "password" leads to App's user being set and a UniAuth silent login. Its server reply decides
 * the outcome: code 0 returns RESULT_OK and finishes, and anything else signs the user out again.
 * A password account with an unverified email instead gets a verification email and is signed out
 * without reaching the server.
 */
package rent.localcars.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rent.localcars.App;
import rent.localcars.R;
import rent.localcars.utils.Const;
import rent.localcars.utils.UniAuth;
import rent.localcars.utils.UniversalHttpRequest;

public class SignInActivity
        extends AppCompatActivity
        implements View.OnClickListener,
        UniversalHttpRequest.JsonListener,
        UniAuth.TokenListener  {

    private static String LOG_TAG = "SignInActivity";

    private UniversalHttpRequest mUniRequest;
    /**
     * Shown only on the path that contacts the server and dismissed by both server callbacks.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setHomeAsUpIndicator(R.mipmap.ic_close_white_s);
            actionbar.setTitle(getString(R.string.mi_login));
        }

        //Support for setting a listener for button clicks
        findViewById(R.id.button_sign_in_email).setOnClickListener(this);
        findViewById(R.id.button_sign_in_google).setOnClickListener(this);
        findViewById(R.id.button_sign_in_facebook).setOnClickListener(this);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Each button limits the sign-in screen to a single provider id; an unmatched view falls
        // back to email and password.
        List<AuthUI.IdpConfig> provider;
        switch (v.getId()) {
            case R.id.button_sign_in_email:
                provider = Arrays.asList(
                        new AuthUI.IdpConfig.Builder("password").build());
                break;
            case R.id.button_sign_in_google:
                provider = Arrays.asList(
                        new AuthUI.IdpConfig.Builder("google.com").build());
                break;
            case R.id.button_sign_in_facebook:
                provider = Arrays.asList(
                        new AuthUI.IdpConfig.Builder("facebook.com").build());
                break;
            default:
                provider = Arrays.asList(
                        new AuthUI.IdpConfig.Builder("password").build());
                break;
        }

        // Create and launch sign-in intent
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(provider)
                        .setTheme(R.style.SignInTheme)
                        .build(),
                Const.FIREBASE_LOGIN_ACTIVITY_ID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Const.FIREBASE_LOGIN_ACTIVITY_ID) {
            // The response is read only when resultCode is RESULT_OK.
            IdpResponse response = IdpResponse.fromResultIntent(data);

            if (resultCode == RESULT_OK) {
                // Successfully signed in
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                // Short-circuits on a verified email; otherwise only non-password providers pass.
                // For example, a Google account passes even with an unverified email, while an
                // unverified email/password account goes to the else branch.
                if(user.isEmailVerified()|| !response.getProviderType().equals("password")) {
                    // user is emailVerified or not password provider
                    App.setCurrentUser(FirebaseAuth.getInstance().getCurrentUser());
                    // Shown before the request starts; onGetJsonResponse or onGetResponseError
                    // closes it.
                    mProgressDialog.show();
                    // подключение обработчика от UniAuth
                    mUniRequest = new UniAuth(this, this, this, Const.UNI_AUTH_ID).uniLoginSilent(false);
                } else {
                    // email not verified yet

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
                    Toast.makeText(this, getString(R.string.confirm_registration), Toast.LENGTH_LONG).show();
                    AuthUI.getInstance()
                            .signOut(this);
                }

            } else {
                // Any non-OK code is shown in the toast, e.g. RESULT_CANCELED (0) when the user
                // backs out of the sign-in screen.
                Toast.makeText(this, getString(R.string.sign_in_fail) + " " + resultCode, Toast.LENGTH_LONG).show();
            }
        }

    }

    // из класса UniversalHttpRequest
    @Override
    public void onGetJsonResponse(String response, int requestId) {
        // Dismissed for any request id, before the response is checked.
        mProgressDialog.dismiss();
        if (requestId == Const.UN_REQ_FIREBASE_LOGIN_ID) {
            try {
                Log.d(LOG_TAG, response);
                JSONArray jsonArray = new JSONArray(response);
                JSONObject serverResponse = jsonArray.getJSONObject(0);

                // анализируем ответ сервера
                int resultCode = serverResponse.getJSONObject("result").getInt("code");
                String resultMessage = serverResponse.getJSONObject("result").getString("message");

                if (resultCode == 0) {
                    // SettingsActivity turns this RESULT_OK into SIGN_IN_RESULT for its own
                    // caller.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    //ошибка сервера
                    logout();
                    Toast.makeText(this, getString(R.string.sign_in_fail) + " " + resultCode, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                logout();
                Toast.makeText(this, getString(R.string.sign_in_fail) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    // из класса UniversalHttpRequest
    @Override
    public void onGetResponseError(VolleyError error, int requestId) {
        mProgressDialog.dismiss();
        Log.d(LOG_TAG, String.valueOf(error.getMessage()));
        if (requestId == Const.UN_REQ_FIREBASE_LOGIN_ID) {
            // Any transport or HTTP error on the login request also signs the user out, the same
            // as a rejected login.
            logout();
            if (error.networkResponse == null) {
                Toast.makeText(this, "No server connection", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "ErrorCode: " + String.valueOf(error.networkResponse.statusCode) + " " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    // из класса UniAuth
    @Override
    public void onGetToken(String token, int requestId) {
    }

    private void finishCustomSignIn(String customToken) {
        App.getFirebaseAuth().signInWithCustomToken(customToken)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(LOG_TAG, "signInWithCustomToken:success");
                            App.setCurrentUser(FirebaseAuth.getInstance().getCurrentUser());

                            if (App.getCurrentUser().getDisplayName() == null) {
                                UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                        .setDisplayName(App.getCurrentUser().getUid())
                                        .build();

                                App.getCurrentUser().updateProfile(profileUpdates)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    setResult(RESULT_OK);
                                                    finish();
                                                }
                                                mProgressDialog.dismiss();
                                            }
                                        });
                            } else {
                                mProgressDialog.dismiss();
                                setResult(RESULT_OK);
                                finish();
                            }
                        } else {
                            // If sign in fails, display a message to the user.
                            mProgressDialog.dismiss();
                            Log.w(LOG_TAG, "signInWithCustomToken:failure", task.getException());
                            Toast.makeText(SignInActivity.this, getString(R.string.sign_in_fail) + " 0. " + task.getException(), Toast.LENGTH_SHORT).show();
                            AuthUI.getInstance()
                                    .signOut(SignInActivity.this);
                        }
                    }
                });
    }

    private void logout() {
        // signOut completes asynchronously; App's user is reset once it is done.
        AuthUI.getInstance()
                .signOut(SignInActivity.this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        App.setCurrentUser(FirebaseAuth.getInstance().getCurrentUser());
                    }
                });
    }
}
