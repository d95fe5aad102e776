// Stand-in for FirebaseUI Auth's sign-in screens: e-mail and name fields and a sign-in button for
// each provider it was given (tags "email", "name", "sign_in"; more providers: "sign_in_<provider id>").
// A sign-in signs in to the stand-in FirebaseAuth and finishes with RESULT_OK; back gives RESULT_CANCELED.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class AuthUIActivity extends Activity {
    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.PROVIDERS";
    static final String EXTRA_THEME = "com.firebase.ui.auth.THEME";

    private EditText mEmailEditText;
    private EditText mNameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setTitle("Sign in");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        mEmailEditText = new EditText(this);
        mEmailEditText.setTag("email");
        mEmailEditText.setHint("E-mail");
        mEmailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(mEmailEditText);

        mNameEditText = new EditText(this);
        mNameEditText.setTag("name");
        mNameEditText.setHint("Name");
        mNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        layout.addView(mNameEditText);

        String[] providers = getIntent().getStringArrayExtra(EXTRA_PROVIDERS);
        if (providers == null || providers.length == 0) {
            providers = new String[]{"password"};
        }
        for (int i = 0; i < providers.length; i++) {
            final String provider = providers[i];
            Button button = new Button(this);
            button.setTag(i == 0 ? "sign_in" : "sign_in_" + provider);
            button.setText("Sign in with " + providerName(provider));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signIn(provider);
                }
            });
            layout.addView(button);
        }

        setContentView(layout);
    }

    private void signIn(String provider) {
        String email = mEmailEditText.getText().toString().trim();
        // Only the e-mail is checked, and there is no password field, so any well-formed address
        // signs in. FirebaseUI's e-mail screens ask for a password as well.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailEditText.setError("Enter a valid e-mail address");
            return;
        }
        // Google and Facebook sign in here with just the typed e-mail and name. The real screens
        // hand those providers to their own sign-in flows.
        FirebaseAuth.getInstance().signIn(email, mNameEditText.getText().toString().trim(), provider);
        setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA_PROVIDER_TYPE, provider));
        finish();
    }

    private static String providerName(String provider) {
        switch (provider) {
            case "password":
                return "e-mail";
            case "google.com":
                return "Google";
            case "facebook.com":
                return "Facebook";
            default:
                return provider;
        }
    }
}
