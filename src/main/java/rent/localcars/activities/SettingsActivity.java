/*
 * Lets a signed-in user change their display name and profile photo, and lets the user sign out or
 * open the app's store page. onCreate wires the buttons and fills the fields from App's current
 * user. Editing the name or picking a photo enables saving. On save, a picked photo is first
 * uploaded to Firebase Storage and its download URL fetched. The name (and URL) then go into a
 * Firebase profile update, followed by a UniAuth silent login whose server reply arrives in
 * onGetJsonResponse or onGetResponseError. The picked photo URI lives in mNewPhotoUri and is kept
 * across activity recreation through the instance-state bundle.
 */
package rent.localcars.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rent.localcars.App;
import rent.localcars.R;
import rent.localcars.utils.Const;
import rent.localcars.utils.Helper;
import rent.localcars.utils.UniAuth;
import rent.localcars.utils.UniversalHttpRequest;

/**
 * Settings screen that edits the signed-in user's display name and photo and offers sign-out and
 * store rating. Result codes it sets for its caller: SIGN_OUT_RESULT after sign-out, SIGN_IN_RESULT after a successful
 * sign-in from here, ACCOUNT_CHANGE_RESULT after the profile change reached the server (or when ACCOUNT_CHANGE_RESULT comes back from
 * request ACCOUNT_SETTINGS_ACTIVITY_ID).
 */
public class SettingsActivity
        extends AppCompatActivity
        implements View.OnClickListener,
        UniversalHttpRequest.JsonListener,
        UniAuth.TokenListener {

    private static String LOG_TAG = "SettingsActivity";

    private Button mPhotoButton;
    private Button mSaveChangesButton;
    private TextInputEditText mNameEditText;
    /**
     * Photo picked in the picker but not yet saved; null means the stored profile photo stays, and
     * saveChanges uses exactly this null check to choose between the upload path and the name-only
     * path.
     */
    private Uri mNewPhotoUri;
    /**
     * Non-cancelable dialog shown for the whole save chain; every failure callback and both server
     * callbacks dismiss it, so any new async branch must dismiss it too or the screen stays
     * blocked.
     */
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setTitle(getString(R.string.settings));
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout when nobody is signed
        // in.
        Button button = findViewById(R.id.button_sign_out);
        button.setOnClickListener(this);
        if(App.getCurrentUser() == null) {
            button.setVisibility(View.INVISIBLE);
        }
        button = findViewById(R.id.button_version);
        // Only the label is changed here; no click listener is attached, so tapping this button
        // does nothing.
        button.setText(button.getText() + " 1.1.2");

        button = findViewById(R.id.button_rate);
        button.setOnClickListener(this);

        mPhotoButton = findViewById(R.id.button_my_photo);
        mPhotoButton.setOnClickListener(this);
        mSaveChangesButton = findViewById(R.id.button_save_changes);
        mSaveChangesButton.setOnClickListener(this);
        // Saving starts disabled and is enabled only by a name edit (the TextWatcher) or a picked
        // photo (onActivityResult).
        mSaveChangesButton.setEnabled(false);

        mNameEditText = findViewById(R.id.my_name_edit_text);

        // Must run before the TextWatcher is attached: setUserData calls setText, which would
        // otherwise fire afterTextChanged and enable the save button with nothing changed.
        setUserData();

        mNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit enables saving, even one that restores the original name; nothing
                // compares against the stored value.
                mSaveChangesButton.setEnabled(true);
            }
        });

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.saving_data));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation just finishes, leaving whatever result code earlier steps already set.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_rate: {
                // The market scheme opens the installed store app; when no activity handles it,
                // the catch below opens the same listing as a web page instead.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // To count with Play market backstack, After pressing back button,
                // to taken back to our application, we need to add following flags to intent.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            }
            case R.id.button_my_photo:

                if (App.getCurrentUser() == null) {
                    // Signing in comes first. Its result is handled under request code SIGN_IN_ACTIVITY_ID.
                    startActivityForResult(new Intent(this, SignInActivity.class), Const.SIGN_IN_ACTIVITY_ID);
                } else {
                    Intent photoPickerIntent = new Intent();
                    photoPickerIntent.setType("image/*");
                    // EXTRA_ALLOW_MULTIPLE exists only from API 18, so it is set only there; false
                    // asks the picker for a single image.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                        photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    }
                    photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                    photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    // When App reports the photos app as installed, the intent is pinned to that
                    // package; otherwise a chooser titled select_photo lets the user pick any app
                    // that can return an image.
                    if (App.isGooglePhotosInstalled(this)) {
                        photoPickerIntent.setPackage("com.google.android.apps.photos");
                    } else {
                        photoPickerIntent = Intent.createChooser(photoPickerIntent, getText(R.string.select_photo));
                    }
                    startActivityForResult(photoPickerIntent, Const.USER_PHOTO_ACTIVITY_ID);
                }

                break;
            case R.id.button_save_changes:

                // Saving runs only after this confirmation; the null negative listener just closes
                // the dialog.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.save_changes))
                        .setMessage(getString(R.string.save_changes_confirmation))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                saveChanges();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
                break;
            case R.id.button_sign_out:

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.mi_logout))
                        .setMessage(getString(R.string.sign_out_confirmation))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                signOut();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();

                break;
            default:
                break;
        }
    }


    private void signOut() {
        Log.d(LOG_TAG, "signOut");
        // signOut completes asynchronously, so App's cached user (null by then) and the result wait
        // for it.
        AuthUI.getInstance()
                .signOut(SettingsActivity.this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        App.setCurrentUser(FirebaseAuth.getInstance().getCurrentUser());

                        // The caller receives SIGN_OUT_RESULT only after signOut completed,
                        // because this line runs inside the completion listener.
                        setResult(Const.SIGN_OUT_RESULT);
                        finish();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);
        switch (requestCode) {
            case Const.SIGN_IN_ACTIVITY_ID:
                // A successful sign-in only sets the result for the caller; this activity stays
                // open.
                if (resultCode == RESULT_OK) {
                    setResult(Const.SIGN_IN_RESULT);
                }

                break;
            case Const.USER_PHOTO_ACTIVITY_ID:
                // A cancelled pick or a result without data leaves mNewPhotoUri and the save
                // button as they were.
                if (resultCode == RESULT_OK && intentData != null) {
                    Log.d(LOG_TAG, "\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0444\u043e\u0442\u043e data != null");
                    // ClipData is checked before getData; when it holds several items the loop
                    // leaves mNewPhotoUri at the last item's URI.
                    if (intentData.getClipData() != null) {
                        Log.d(LOG_TAG, "1: " + intentData.getClipData().getItemCount());
                        for (int i = 0; i < intentData.getClipData().getItemCount(); i++) {
                            Log.d(LOG_TAG, "1: " + intentData.getClipData().getItemAt(i).getUri());
                            mNewPhotoUri = intentData.getClipData().getItemAt(i).getUri();
                        }
                    } else if (intentData.getData() != null) {
                        mNewPhotoUri = intentData.getData();
                        Log.d(LOG_TAG, " 2: " + mNewPhotoUri.toString());
                    }
                    setUserPhoto(mNewPhotoUri);
                    // Shows the picked photo right away, but nothing is uploaded until the user
                    // confirms saving.
                    mSaveChangesButton.setEnabled(true);
                }

                break;
        }
        // An ACCOUNT_CHANGE_RESULT result from request ACCOUNT_SETTINGS_ACTIVITY_ID is passed on unchanged, so the caller learns that data
        // changed further down the chain.
        if(resultCode == Const.ACCOUNT_CHANGE_RESULT) {
            switch (requestCode) {
                case Const.ACCOUNT_SETTINGS_ACTIVITY_ID:
                    setResult(Const.ACCOUNT_CHANGE_RESULT);
                    break;
            }
        }
    }

    /**
     * Sizes the loaded photo to match the button's current compound drawable: the last non-null
     * drawable's intrinsic size wins, and 120x120 is used when the button has none. For example, a
     * 96x96 end icon makes Glide decode a 96x96 circle-cropped bitmap.
     */
    private void setUserPhoto(Uri photoUri) {
        Drawable[] drawables = mPhotoButton.getCompoundDrawables();

        int imageHeight = 120;
        int imageWidth = 120;
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                imageHeight = drawable.getIntrinsicHeight();
                imageWidth = drawable.getIntrinsicWidth();
            }
        }

        // Only onResourceReady is overridden, so a failed load leaves the button's current
        // drawable unchanged.
        Glide.with(SettingsActivity.this)
                .asBitmap()
                .load(photoUri)
                .apply(new RequestOptions().override(imageWidth, imageHeight).circleCrop())
                .into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap,
                                                @Nullable Transition<? super Bitmap> transition) {
                        BitmapDrawable photo = new BitmapDrawable(getResources(),
                                (bitmap));
                        // The photo becomes the end drawable and the start, top and bottom slots
                        // are cleared, so the next call measures this photo's size.
                        mPhotoButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, photo, null);
                    }
                });
    }


    /**
     * Both paths end in the same step: a Firebase profile update and, if that succeeds, a UniAuth
     * silent login. The photo path first chains upload, then download-URL lookup, then the update.
     * The name is read from the field only when the update request is built, after any upload has
     * finished.
     */
    private void saveChanges() {
        Log.d(LOG_TAG, "saveChanges");
        mProgressDialog.show();
        if (mNewPhotoUri != null) {
            StorageReference storageReference = FirebaseStorage.getInstance().getReference();
            //setting the path on the server
            StorageReference photoRef = storageReference.child("user/" + App.getCurrentUser().getUid() + "/photo.jpg");
            // Upload file to Firebase Storage
            photoRef.putFile(mNewPhotoUri)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Handle errors
                            Toast.makeText(SettingsActivity.this, getString(R.string.change_photo_fail) + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            Log.d(LOG_TAG, "\u043e\u0448\u0438\u0431\u043a\u0430 " + e.getMessage());
                            mProgressDialog.dismiss();
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                            // The profile needs a URL that other devices can load, not the local
                            // content URI, so the uploaded object's download URL is requested
                            // before updating the profile.
                            taskSnapshot.getMetadata().getReference().getDownloadUrl()
                                    .addOnCompleteListener(new OnCompleteListener<Uri>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Uri> task) {
                                            if (!task.isSuccessful()) {
                                                Toast.makeText(SettingsActivity.this, getString(R.string.change_photo_fail) + ": " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                                mProgressDialog.dismiss();
                                                return;
                                            }
                                            Uri downloadUrl = task.getResult();
                                            Log.d(LOG_TAG, "\u0443\u0441\u043f\u0435\u0448\u043d\u043e " + downloadUrl.toString());

                                            // Name and photo URL go into one profile update, so
                                            // both change together or neither does.
                                            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                                    .setDisplayName(mNameEditText.getText().toString())
                                                    .setPhotoUri(downloadUrl)
                                                    .build();

                                            //обновляем данные авторизации Firebase
                                            App.getCurrentUser().updateProfile(profileUpdates)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            // On success the server callbacks close the progress
                                                            // dialog; if updateProfile fails, no request is sent
                                                            // and the dialog is closed here.
                                                            if (task.isSuccessful()) {
                                                                //изменяет данные на сервере
                                                                new UniAuth(SettingsActivity.this, SettingsActivity.this, SettingsActivity.this, Const.UNI_AUTH_ID)
                                                                        .uniLoginSilent(false);
                                                            } else {
                                                                mProgressDialog.dismiss();
                                                                Toast.makeText(SettingsActivity.this, getString(R.string.change_fail) + " " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                        }
                    });

        } else {
            // Without a new photo only the display name is sent, so the profile's existing photo
            // URL stays as it is.
            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                    .setDisplayName(mNameEditText.getText().toString())
                    .build();

            App.getCurrentUser().updateProfile(profileUpdates)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                //изменяет данные на сервере
                                new UniAuth(SettingsActivity.this, SettingsActivity.this, SettingsActivity.this, Const.UNI_AUTH_ID)
                                        .uniLoginSilent(false);
                            } else {
                                mProgressDialog.dismiss();
                                Toast.makeText(SettingsActivity.this, getString(R.string.change_fail) + " " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }

    }


    /**
     * Fills the screen from App's current user. Signed out, the name field is disabled, so the
     * TextWatcher cannot enable saving from it.
     */
    private void setUserData() {
        if (App.getCurrentUser() != null) {
            Log.d(LOG_TAG, "setUserData");
            setUserPhoto(Helper.getValueOrDefault(mNewPhotoUri, App.getCurrentUser().getPhotoUrl()));
            mNameEditText.setText(App.getCurrentUser().getDisplayName());
            mPhotoButton.setEnabled(true);
            mNameEditText.setEnabled(true);
        } else {
            // Signed out, the photo button leads to signing in (see onClick).
            mPhotoButton.setEnabled(true);
            mNameEditText.setEnabled(false);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mNewPhotoUri != null) {
            // Stored only when a photo was picked; onRestoreInstanceState reads the same
            // "newPhotoUri" key.
            outState.putString("newPhotoUri", mNewPhotoUri.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate, so this redraws the button over the photo
        // setUserData drew from the profile.
        String uriString = savedInstanceState.getString("newPhotoUri");
        if (uriString != null) {
            mNewPhotoUri = Uri.parse(uriString);
            setUserPhoto(Helper.getValueOrDefault(mNewPhotoUri, App.getCurrentUser().getPhotoUrl()));
        }
    }

    /*
     ******************************************************************************
     * взаимодействие с клиентом
     *******************************************************************************
     */

    // из класса UniAuth
    @Override
    public void onGetToken(String token, int requestId) {
        // The token from UniAuth is only logged; the server reply that matters arrives in
        // onGetJsonResponse.
        Log.d(LOG_TAG, "token received");
    }

    // из класса UniversalHttpRequest
    @Override
    public void onGetJsonResponse(String response, int requestId) {

        Log.d(LOG_TAG, "onGetJsonResponse  unReqID = " + requestId);
        // Any server response marks the caller's data as changed (ACCOUNT_CHANGE_RESULT), even a non-zero error code
        // or a parse failure.
        setResult(Const.ACCOUNT_CHANGE_RESULT);
        mProgressDialog.dismiss();
        // After a server reply the save button is disabled until the next edit or photo pick.
        mSaveChangesButton.setEnabled(false);
        // UN_REQ_FIREBASE_LOGIN_ID is the request id whose body is parsed as an array whose first element holds
        // result.code; code 0 means success.
        if (requestId == Const.UN_REQ_FIREBASE_LOGIN_ID) {
            try {
                JSONArray jsonArray = new JSONArray(response);
                JSONObject serverResponse = jsonArray.getJSONObject(0);

                // анализируем ответ сервера
                int resultCode = serverResponse.getJSONObject("result").getInt("code");
                String resultMessage = serverResponse.getJSONObject("result").getString("message");

                // Code 0 shows the success toast; any other code is shown numerically in the
                // failure toast, e.g. code 3 gives change_fail followed by " 3".
                if (resultCode == 0) {
                    Toast.makeText(this, getString(R.string.change_data), Toast.LENGTH_SHORT).show();

                } else {
                    //ошибка сервера
                    Toast.makeText(this, getString(R.string.change_fail) + " " + resultCode, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                // A body that is not an array, or lacks result, code or message in its first
                // element, ends up here.
                Toast.makeText(this, getString(R.string.change_fail) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    // из класса UniversalHttpRequest
    @Override
    public void onGetResponseError(VolleyError error, int requestId) {

        Log.d(LOG_TAG, "onGetResponseError  unReqID = " + requestId);
        // The dialog is closed for any request id, but only the login request gets a toast, and no
        // result is set, so the caller is not told about a failed server update.
        mProgressDialog.dismiss();
        if (requestId == Const.UN_REQ_FIREBASE_LOGIN_ID) {
            // With no networkResponse no HTTP reply arrived at all; otherwise the HTTP status code
            // is shown with the error message.
            if (error.networkResponse == null) {
                Toast.makeText(this, "No server connection", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "ErrorCode: " + String.valueOf(error.networkResponse.statusCode) + " " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
