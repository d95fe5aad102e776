/*
 * Shows the chat for one car booking request between the signed-in user and the other party. Every
 * server call first goes through UniAuth, which fetches a token and calls onGetToken with a
 * listener id; that id picks loadData (an older page), sendMessage, or loadDataFromDate (messages
 * newer than the last one held). Each of those sends a UniversalHttpRequest whose JSON reply
 * reaches onGetJsonResponse, which prepends older pages or appends newer messages to
 * mChatMessageList, the list the adapter displays. Scrolling near the top asks for the next older
 * page, and a local "NEW_MESSAGE" broadcast received between onStart and onStop fetches newer
 * messages.
 */
package rent.localcars.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rent.localcars.R;
import rent.localcars.model.Car;
import rent.localcars.model.CarBookRequest;
import rent.localcars.model.ChatMessage;
import rent.localcars.model.Image;
import rent.localcars.utils.Const;
import rent.localcars.utils.UniAuth;
import rent.localcars.utils.UniversalHttpRequest;
import rent.localcars.utils.adapters.ArrayAdapterFactory;
import rent.localcars.utils.adapters.ChatMessagesListAdapter;

public class ChatActivity extends AppCompatActivity implements UniversalHttpRequest.JsonListener, UniAuth.TokenListener, View.OnClickListener {
    static final String LOG_TAG="ChatActivity";
    UniversalHttpRequest mUniRequest;
    CarBookRequest mCarBookRequest;
    Car mCar;
    FirebaseUser mFirebaseUser;
    /**
     * Firebase id of the other party, sent as to_user_id with each new message.
     */
    String mUserTo;
    String mUserToName;

    ChatMessagesListAdapter mAdapter;
    ProgressDialog mProgressDialog;
    EditText mMessageEditText;
    ImageButton mSendButton;
    ProgressBar mSendProgressBar;

    /**
     * Item count seen by the last scroll event, compared with previousTotal to detect that a
     * requested page has arrived.
     */
    int totalItemCount;

    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * Also decides whether loadData shows the blocking dialog and whether a loaded page scrolls to
     * the bottom; the first onScrolled call clears it.
     */
    private boolean firstLoad=true;
    private int previousTotal = 0;
    /**
     * Starts true so no older page is requested until the list has first grown past previousTotal.
     */
    private boolean loading = true;
    /**
     * Page size, sent as the limit for each older-messages request.
     */
    int visibleThreshold = 20;
    int currentPage = 0;
    /**
     * An older page is requested once the first visible position drops below this value.
     */
    int beforeFirstCount=3;

    List<ChatMessage> mChatMessageList = new ArrayList<>();

    /**
     * Only broadcasts whose requestId matches this booking's id trigger a fetch, through the
     * GET_MESSAGES listener id, of messages newer than the last one held.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getStringExtra("requestId").equals(mCarBookRequest.getId().get$oid())) {
                Log.d(LOG_TAG, "сообщение получено, обновить чат");
                mUniRequest = new UniAuth(ChatActivity.this, ChatActivity.this, ChatActivity.this, Const.UNI_AUTH_CHAT_ACTIVITY_GET_MESSAGES_LISTENER_ID).uniLoginSilent(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Bundle extras = getIntent().getExtras();
        // The booking request is read from the "carBookRequest" extra; the code below relies on it
        // for both users, the action bar and every request id.
        mCarBookRequest = (CarBookRequest) extras.getSerializable("carBookRequest");

        mFirebaseUser= FirebaseAuth.getInstance().getCurrentUser();
        if(mCarBookRequest!=null) mCar=mCarBookRequest.getCar();
        else mCar = (Car) extras.getSerializable("car");

        // If the signed-in user made the booking, the other party is the car's owner; otherwise it
        // is the user who booked.
        if(mFirebaseUser.getUid().equals(mCarBookRequest.getUser().getFirebase_id())){
            mUserTo=mCarBookRequest.getCar().getUser().getFirebase_id();
            mUserToName=mCarBookRequest.getCar().getUser().getName();
        }else {
            mUserTo=mCarBookRequest.getUser().getFirebase_id();
            mUserToName=mCarBookRequest.getUser().getName();
        }

        String logo_url=null;

        // Uses the same rule as above, so the avatar shows the other party.
        if(mFirebaseUser.getUid().equals(mCarBookRequest.getUser().getFirebase_id()))
            logo_url=mCarBookRequest.getCar().getUser().getPhotoUrl();
        else logo_url=mCarBookRequest.getUser().getPhotoUrl();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // Adds the custom-view flag to the existing display options instead of replacing them,
            // so the home/up settings above remain.
            actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);

            LayoutInflater inflator = (LayoutInflater) this .getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.chat_action_bar, null);

            Glide.with(this)
                    .load(logo_url)
                    .apply(new RequestOptions().circleCrop().placeholder(R.mipmap.ic_account_white).error(R.mipmap.ic_account_white))
                    .into((ImageView) v.findViewById(R.id.iv_chat_user_logo));
            ((TextView) v.findViewById(R.id.iv_chat_user_name)).setText(mUserToName);

            List<Image> images = mCarBookRequest.getCar().getImages();
            // Image URLs are relative, so they are prefixed with server_url; only the first image
            // is shown.
            if(images!=null && images.size()>0) Glide.with(this)
                    .load(getString(R.string.server_url)+images.get(0).getUrl())
                    .apply(new RequestOptions().circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into((ImageView) v.findViewById(R.id.iv_chat_car_logo));

            // Vehicle type 2 shows the owner's two city names joined by "->"; any other type shows
            // make and model.
            if(mCarBookRequest.getCar().getVehicleType()==2) ((TextView) v.findViewById(R.id.iv_chat_car_name))
                    .setText(mCarBookRequest.getCar().getUser().getCity().getName()+"->"+mCarBookRequest.getCar().getUser().getCity2().getName());
            else ((TextView) v.findViewById(R.id.iv_chat_car_name)).setText(mCarBookRequest.getCar().getMake()+" "+mCarBookRequest.getCar().getModel());
            actionBar.setCustomView(v);
        }


        mSendButton = findViewById(R.id.btn_send_message);
        mSendButton.setOnClickListener(this);

        mMessageEditText = findViewById(R.id.et_chat_input_text);

        mRecyclerView = findViewById(R.id.chat_recycler_view);
        mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        mRecyclerView.setLayoutManager(mLayoutManager);

        // Not cancelable, so it stays until a response or an error dismisses it; loadData shows it
        // only for the first page.
        mProgressDialog=new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));

        mSendProgressBar = findViewById(R.id.send_progress_bar);

        mRecyclerView.addOnScrollListener(new ScrollListener());

        mAdapter=new ChatMessagesListAdapter(mChatMessageList, this);
        mRecyclerView.setAdapter(mAdapter);

        // The initial token request uses the plain chat listener id, so onGetToken routes it to
        // loadData for the newest page.
        mUniRequest = new UniAuth(this, this, this, Const.UNI_AUTH_CHAT_ACTIVITY_LISTENER_ID).uniLoginSilent(true);
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Finishing here plays the same slide animation as onBackPressed.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void onGetToken(String token, int requestCode) {
        // Reads the user again from FirebaseAuth rather than using mFirebaseUser, and passes it
        // with the fresh token to the chosen request.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        switch (requestCode){
            case Const.UNI_AUTH_CHAT_ACTIVITY_LISTENER_ID:
                loadData(firebaseUser, token);
                break;
            case Const.UNI_AUTH_CHAT_ACTIVITY_SEND_MESSAGE_LISTENER_ID:
                sendMessage(firebaseUser, token);
                break;
            case Const.UNI_AUTH_CHAT_ACTIVITY_GET_MESSAGES_LISTENER_ID:
                loadDataFromDate(firebaseUser, token);
                break;
        }
    }

    @Override
    public void onGetJsonResponse(String response, int requestCode) {
        if(requestCode==Const.UN_REQ_GET_MESSAGES_REQUEST
                || requestCode==Const.UN_REQ_SEND_MESSAGE){
            Gson gson = new GsonBuilder()
                    .registerTypeAdapterFactory(new ArrayAdapterFactory())
                    .create();
            // ArrayAdapterFactory is registered so the reply is parsed into a ChatMessage list.
            List<ChatMessage> chatMessages = gson.fromJson(response, new TypeToken<List<ChatMessage>>(){}.getType());
            if(chatMessages!=null && requestCode==Const.UN_REQ_GET_MESSAGES_REQUEST){
                Log.d(LOG_TAG, "(UN_REQ_GET_MESSAGES_REQUEST) добавлено "+String.valueOf(chatMessages.size()));
                // The page is reversed and inserted at index 0, so a reply [c, b, a] becomes rows
                // a, b, c above the messages already held.
                Collections.reverse(chatMessages);
                mChatMessageList.addAll(0, chatMessages);
                mAdapter.notifyItemRangeInserted(0, chatMessages.size());
                // On the first page the view jumps to the last item, so the newest message is
                // visible.
                if(firstLoad) mRecyclerView.scrollToPosition(mChatMessageList.size()-1);
            }else if(chatMessages!=null && requestCode==Const.UN_REQ_SEND_MESSAGE){
                Log.d(LOG_TAG, "(UN_REQ_SEND_MESSAGE) добавлено "+String.valueOf(chatMessages.size()));
                // The old size is taken before addAll because it is the start of the inserted
                // range; e.g. 20 held plus 2 new notifies positions 20 and 21.
                int lastPos=mChatMessageList.size();
                mChatMessageList.addAll(chatMessages);
                mAdapter.notifyItemRangeInserted(lastPos, chatMessages.size());
                mRecyclerView.scrollToPosition(mChatMessageList.size()-1);
            }
            // Runs for both request codes even when parsing gives null, so the send button and
            // progress bar are always restored.
            mProgressDialog.dismiss();
            mSendButton.setVisibility(View.VISIBLE);
            mSendProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGetResponseError(VolleyError error, int requestCode) {
        // The UI is restored for every request code before the chat-specific toast is chosen.
        mProgressDialog.dismiss();
        mSendButton.setVisibility(View.VISIBLE);
        mSendProgressBar.setVisibility(View.GONE);

        if(requestCode==Const.UN_REQ_GET_MESSAGES_REQUEST
                || requestCode==Const.UN_REQ_SEND_MESSAGE){
            // A null networkResponse means no HTTP response arrived, so there is no status code to
            // show.
            if (error.networkResponse==null) Toast.makeText(this, "No server connection", Toast.LENGTH_LONG).show();
            else Toast.makeText(this, "ErrorCode: "+ String.valueOf(error.networkResponse.statusCode)+ " "+error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        // Empty input is ignored; otherwise the button is swapped for a progress bar until
        // onGetJsonResponse or onGetResponseError restores it.
        if(view.getId()==R.id.btn_send_message && mMessageEditText.getText().toString().length()>0){
            Log.d(LOG_TAG, "AUTH send message");
            mSendButton.setVisibility(View.INVISIBLE);
            mSendProgressBar.setVisibility(View.VISIBLE);
            mUniRequest = new UniAuth(ChatActivity.this, ChatActivity.this, ChatActivity.this, Const.UNI_AUTH_CHAT_ACTIVITY_SEND_MESSAGE_LISTENER_ID).uniLoginSilent(true);

            hideSoftKeyboard(this);
        }
    }

    public class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The item count and first visible position come from the layout manager at each
            // scroll event.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            totalItemCount = layoutManager.getItemCount();

            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

            if(firstLoad){
                firstLoad=false;
                return;
            }

            // The list has grown past the last recorded size, so the requested page is in; e.g.
            // previousTotal 0 and 20 items clears loading and records 20.
            if (loading && totalItemCount>previousTotal) {
                //The count of the list has finished loading
                loading = false;
                previousTotal = totalItemCount;

                currentPage++;
            }

            // With loading cleared and the first visible row above position 3, the next older page
            // is requested; loading stays true until the count again exceeds previousTotal, so a
            // page that adds nothing triggers no more requests.
            if (!loading && firstVisibleItem<beforeFirstCount) {
                // load the next page of older messages
                mUniRequest = new UniAuth(ChatActivity.this, ChatActivity.this, ChatActivity.this, Const.UNI_AUTH_CHAT_ACTIVITY_LISTENER_ID).uniLoginSilent(true);
                loading = true;
            }
        }
    }

    public void loadData(FirebaseUser firebaseUser, String idToken){
        Log.d(LOG_TAG, "LoadData");
        // Later pages load without the blocking dialog; only the scroll-triggered state of the
        // list shows progress.
        if(firstLoad)mProgressDialog.show();

        mUniRequest=new UniversalHttpRequest(this, Const.UN_REQ_GET_MESSAGES_REQUEST, this);
        Map<String, String> args = new HashMap<>();
        args.put("method", "getRequestChatMessages");
        args.put("firebase_id", firebaseUser.getUid());
        args.put("token", idToken);
        args.put("request_id", mCarBookRequest.getId().get$oid());
        // With 20 messages held, the request asks for 20 more, skipping those 20.
        args.put("limit", String.valueOf(visibleThreshold));
        // Older messages start after all those held, sent and received ones included.
        args.put("skip", String.valueOf(mChatMessageList.size()));

        Log.d(LOG_TAG, "limit = "+String.valueOf(visibleThreshold));
        Log.d(LOG_TAG, "skip = "+String.valueOf(mChatMessageList.size()));

        mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.GET, args);
    }

    public void loadDataFromDate(FirebaseUser firebaseUser, String idToken){
        Log.d(LOG_TAG, "loadDataFromDate");

        // Only messages after the newest one held are asked for; last time 1000 gives date 1001,
        // and an empty list sends 0.
        long date=0;
        if(mChatMessageList.size()>0){
            date=mChatMessageList.get(mChatMessageList.size() - 1).getTime().get$date()+1;
        }
        // Uses the send-message request code, so onGetJsonResponse appends these messages at the
        // bottom instead of prepending them.
        mUniRequest=new UniversalHttpRequest(this, Const.UN_REQ_SEND_MESSAGE, this);
        Map<String, String> args = new HashMap<>();
        args.put("method", "getRequestChatMessagesFromDate");
        args.put("firebase_id", firebaseUser.getUid());
        args.put("token", idToken);
        args.put("request_id", mCarBookRequest.getId().get$oid());
        args.put("limit", "100");
        args.put("skip", "0");
        args.put("date", date+"");

        Log.d(LOG_TAG, date+"");

        mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.GET, args);
    }

    public void sendMessage(FirebaseUser firebaseUser, String idToken){
        Log.d(LOG_TAG, "sendMessage");
        mUniRequest=new UniversalHttpRequest(this, Const.UN_REQ_SEND_MESSAGE, this);
        Map<String, String> args = new HashMap<>();
        args.put("method", "addChatMessage");
        args.put("token", idToken);
        args.put("from_user_id", firebaseUser.getUid());
        args.put("to_user_id", mUserTo);
        args.put("request_id", mCarBookRequest.getId().get$oid());
        // The text is read here, before the field is cleared below; the server's reply, handled
        // under the send-message code, is appended to the list.
        args.put("text", mMessageEditText.getText().toString());


        mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.POST, args);

        mMessageEditText.setText("");
        mMessageEditText.clearFocus();
        // Moves focus off the input onto the send button.
        findViewById(R.id.btn_send_message).requestFocus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is active only while the activity is started, so broadcasts arriving while
        // it is stopped do not refresh the chat.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("NEW_MESSAGE"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests still on their way when the user switches away arrive on return.
        UniversalHttpRequest.closeAllRequest(mUniRequest);
    }

    /**
     * Hides the keyboard using the window token of the view that currently has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }
}
