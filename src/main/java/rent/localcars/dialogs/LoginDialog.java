/*
 * Lets the user sign in with Google inside a dialog and reports success to the host activity.
 * onAttach takes the host as a NoticeDialogListener, and onCreateView builds a GoogleSignInClient
 * that asks for an ID token and the email. A click on the Google button starts the sign-in
 * activity with G_RC_SIGN_IN. onActivityResult passes the result of that request to
 * handleSignInResult. On success it calls onDialogPositiveClick and dismisses the dialog; on
 * failure it shows a toast with the status code. Only the positive callback is ever called from
 * this dialog.
 */
package rent.localcars.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import rent.localcars.R;

public class LoginDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Request code that ties the sign-in activity's result back to this fragment; onActivityResult
     * ignores results with any other code.
     */
    private static final int G_RC_SIGN_IN = 101;

    // Use this instance of the interface to deliver action events
    NoticeDialogListener mListener;

    /* The interface that the activity must implement to receive button click events */
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Casts the host context to the listener so that a host without the interface fails when the
     * dialog attaches, with a message naming the context, rather than later when sign-in succeeds.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (NoticeDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, so it is called here in onCreate rather
        // than in onCreateView.
        setStyle(STYLE_NORMAL, R.style.CustomDialog);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setTitle(R.string.action_sign_in_short);
        View rootView = inflater.inflate(R.layout.dialog_login, container, false);

        //кнопка Google Sign In
        rootView.findViewById(R.id.g_sign_in_button).setOnClickListener(this);
        SignInButton signInButton = rootView.findViewById(R.id.g_sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setColorScheme(SignInButton.COLOR_LIGHT);

        //кнопка Google Sign In
        rootView.findViewById(R.id.g_sign_in_button).setOnClickListener(this);

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();
        // Options ask for an ID token for the server_client_id resource and for the email;
        // googleSignIn needs this client, and the button that triggers it only exists once this
        // view is built.
        mGoogleSignInClient = GoogleSignIn.getClient(rootView.getContext(), gso);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.g_sign_in_button:
                //кнопка Google Sign In
                googleSignIn();
                break;

        }
    }

    /**
     * Assigned in onCreateView and read in googleSignIn.
     */
    private GoogleSignInClient mGoogleSignInClient;
    private void googleSignIn() {

        //Google provider
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Started from the fragment, not the activity, so the result comes back to this fragment's
        // onActivityResult.
        startActivityForResult(signInIntent, G_RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the sign-in request is handled; other codes fall through after the super call.
        if (requestCode == G_RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult(ApiException.class) rethrows a failed sign-in as ApiException; the returned
     * account is not read, only whether sign-in succeeded.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Signed in successfully
            mListener.onDialogPositiveClick(LoginDialog.this);

            // The host is notified first and the dialog is dismissed after, so the callback runs
            // while the fragment is still attached.
            dismiss();

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Toast.makeText(getActivity(), "G Sign in FAIL " + String.valueOf(e.getStatusCode()), Toast.LENGTH_SHORT).show();
        }
    }
}
