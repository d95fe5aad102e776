/*
 * Gets the signed-in Firebase user's ID token and hands it to a TokenListener, then, unless told
 * not to, reports the login to the server. uniLoginSilent starts the token fetch and returns the
 * UniversalHttpRequest at once. onComplete receives the token, calls the listener with the id
 * given at construction, then fetches the Firebase instance id and posts a userLogin form to
 * Const.HTTP_URL_DO. The server's reply reaches the constructor's JsonListener, tagged with
 * Const.UN_REQ_FIREBASE_LOGIN_ID.
 */
package rent.localcars.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

import rent.localcars.App;

public class UniAuth implements OnCompleteListener<GetTokenResult>{
    static final String LOG_TAG = "UniAuth";

    private UniversalHttpRequest mUniRequest;
    private TokenListener mTokenListener;
    private int mTokenListenerId;
    /**
     * Read once when the object is built; if nobody is signed in then, uniLoginSilent starts
     * nothing and neither listener is ever called.
     */
    private FirebaseUser mUser = App.getCurrentUser();

    /**
     * When true, onComplete stops after calling the TokenListener and sends nothing to the server;
     * each uniLoginSilent call sets it.
     */
    private boolean mNoUpdate = false;

    public interface TokenListener {
        void onGetToken(String token, int uniAuthListenerId);
    }

    public boolean isNoUpdate() {
        return mNoUpdate;
    }

    public void setNoUpdate(boolean noUpdate) {
        mNoUpdate = noUpdate;
    }

    /**
     * tokenListenerId is passed back unchanged with every token, so a listener shared by several
     * instances can tell them apart.
     */
    public UniAuth(UniversalHttpRequest.JsonListener jsonListener, Context context, TokenListener tokenListener, int tokenListenerId) {
        this.mUniRequest = new UniversalHttpRequest(jsonListener, Const.UN_REQ_FIREBASE_LOGIN_ID, context);
        this.mTokenListener = tokenListener;
        this.mTokenListenerId = tokenListenerId;
    }

    /**
     * Returns the request before any network call; its queue stays null until onComplete posts, so
     * closeAllRequest on it does nothing before then.
     */
    public UniversalHttpRequest uniLoginSilent(boolean noUpdate) {
        setNoUpdate(noUpdate);
        if (mUser != null) {
            Log.d(LOG_TAG, "\u043B\u043E\u0433\u0438\u043D");
            // false asks Firebase for the current token without forcing a refresh; the result
            // arrives later in onComplete.
            mUser.getIdToken(false).addOnCompleteListener(this);
        }

        return mUniRequest;
    }

    /**
     * получение нового токена пользователя
     */
    @Override
    public void onComplete(Task<GetTokenResult> task) {
        if (task.isSuccessful()) {
            Log.d(LOG_TAG, "\u0442\u043E\u043A\u0435\u043D \u043F\u043E\u043B\u0443\u0447\u0435\u043D");
            final String token = task.getResult().getToken();
            // Runs before the server post, and also when noUpdate is true.
            mTokenListener.onGetToken(token, mTokenListenerId);
            if (!isNoUpdate()) {
                // name, email, token, firebase_id
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                final String insId = instanceIdResult.getToken();

                                Log.d(LOG_TAG, "udpdate user data");
                                Log.d(LOG_TAG, "insatnce id = " + insId);

                                Map<String, String> params = new HashMap<>();
                                params.put("method", "userLogin");
                                // Name and email are sent only when Firebase has them; token,
                                // firebase_id and instance_id are always included.
                                if (mUser.getDisplayName() != null) {
                                    params.put("name", mUser.getDisplayName());
                                }
                                if (mUser.getEmail() != null) {
                                    params.put("email", mUser.getEmail());
                                }
                                params.put("token", token);
                                params.put("firebase_id", mUser.getUid());
                                params.put("instance_id", insId);

                                // As a POST, the params travel as a form body through
                                // UniversalStringRequest.getParams.
                                mUniRequest.makeRequest(Const.HTTP_URL_DO, com.android.volley.Request.Method.POST, params);
                            }
                        });
            }
        }
        else {
            // Only logged; neither listener hears of the failure.
            Log.d("UNIAUTH", "ошибка получения токена");
        }

    }

}
