/*
 * Loads feedback for one user in pages of 20 into a vertical list. onCreate reads "type" and
 * "userId" from the arguments. onCreateView builds the list and calls loadData directly, with no
 * token step. onGetJsonResponse appends the parsed Feedback items and refreshes the adapter.
 * ScrollListener uses the same count-based paging as the orders list and calls loadData for the
 * next page.
 */
package rent.localcars.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rent.localcars.R;
import rent.localcars.model.Feedback;
import rent.localcars.utils.Const;
import rent.localcars.utils.Helper;
import rent.localcars.utils.UniversalHttpRequest;
import rent.localcars.utils.adapters.ArrayAdapterFactory;
import rent.localcars.utils.adapters.FeedbackListAdapter;

/**
 * A simple {@link Fragment} subclass.
 */
public class FeedbackFragment extends Fragment implements UniversalHttpRequest.JsonListener {
    static final String LOG_TAG = "FeedbackFragment";
    FeedbackListAdapter mAdapter;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;

    ProgressDialog mProgressDialog;
    UniversalHttpRequest mUniRequest;

    private boolean firstLoad = true;
    private int previousTotal = 0;
    private boolean loading = true;
    int totalItemCount;
    int visibleThreshold = 20;
    int currentPage = 0;
    int beforeLastCount = 7;
    /**
     * Taken from the "userId" argument. loadData passes it, together with the Firebase uid, to
     * Helper.getValueOrDefault to form "user_id".
     */
    String mUserID = null;

    List<Feedback> mFeedbackList = new ArrayList<>();
    /**
     * Taken from the "type" argument. It is sent as the "type" parameter and also handed to the
     * adapter.
     */
    int mType = 0;

    public FeedbackFragment() {
        // Required empty public constructor
    }

    /**
     * Stores type and userId in the arguments, where onCreate reads them back.
     */
    public static FeedbackFragment newInstance(int type, String userId) {
        FeedbackFragment feedbackFragment = new FeedbackFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("userId", userId);
        feedbackFragment.setArguments(bundle);
        return feedbackFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getInt returns 0 when "type" is absent.
            mType = getArguments().getInt("type");
            mUserID = getArguments().getString("userId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        mRecyclerView = view.findViewById(R.id.feedback_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));

        mRecyclerView.addOnScrollListener(new ScrollListener());
        // The adapter shares mFeedbackList and receives mType.
        mAdapter = new FeedbackListAdapter(mFeedbackList, getActivity(), mType);
        mRecyclerView.setAdapter(mAdapter);
        // The first page is requested at once. loading starts true, so ScrollListener waits for
        // this page.
        loadData();
        return view;
    }

    /**
     * When the count grows past previousTotal, the page number advances. Near the end of the list
     * loadData is called directly, and loading goes back to true.
     */
    public class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int lastVisibleItem;
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            totalItemCount = layoutManager.getItemCount();
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            if(firstLoad == true) {
                firstLoad = false;
                return;
            }
            if (loading) {
                // A page that adds no items leaves loading true, so paging stops there.
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;
                }
            }
            // near the end of the list: load the next page
            if (!loading && (totalItemCount - lastVisibleItem) < beforeLastCount) {
                loadData();
                loading = true;
            }
        }
    }

    @Override
    public void onGetJsonResponse(String json, int service) {
        // Only feedback responses are handled. The JSON is parsed into a list of Feedback with the
        // ArrayAdapterFactory registered.
        if(service == Const.UN_REQ_GET_FEEDBACK) {
            Log.d(LOG_TAG, "json = " + json);
            Gson gson = new GsonBuilder()
                    .registerTypeAdapterFactory(new ArrayAdapterFactory())
                    .create();
            List<Feedback> feedbackList = gson.fromJson(json, new TypeToken<List<Feedback>>(){}.getType());
            if (feedbackList != null) {
                Log.d(LOG_TAG, String.valueOf(feedbackList.size()));

                // Appends the new page to the list the adapter shares, and the adapter is then
                // told the whole data set changed.
                mFeedbackList.addAll(feedbackList);
                mAdapter.notifyDataSetChanged();
            }
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onGetResponseError(VolleyError error, int service) {
        // The dialog is closed for every service, but a message is shown only for UN_REQ_GET_FEEDBACK.
        mProgressDialog.dismiss();
        // The page did not arrive: the next scroll near the end asks for it again.
        loading = false;
        if( service == Const.UN_REQ_GET_FEEDBACK) {
            if( error.networkResponse==null) {
                Toast.makeText( getActivity(), "No server connection", Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText( getActivity(), "ErrorCode: " + String.valueOf( error.networkResponse.statusCode ) + " " + error.getMessage(), Toast.LENGTH_LONG ).show();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the last request stored in mUniRequest when the view is destroyed.
        UniversalHttpRequest.closeAllRequest(mUniRequest);
    }

    public void loadData() {
        Log.d(LOG_TAG, "LoadData");
        if(firstLoad) {
            mProgressDialog.show();
        }

        // Stays empty when no user is signed in. Otherwise it holds the current user's uid.
        String firebase_id = "";
        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            firebase_id = FirebaseAuth.getInstance().getCurrentUser().getUid();
        }
        mUniRequest = new UniversalHttpRequest(this, Const.UN_REQ_GET_FEEDBACK, getActivity());

        Map<String, String> params = new HashMap<>();
        params.put("method","getUserFeedbacks");
        params.put("user_id", Helper.getValueOrDefault(mUserID, firebase_id));
        params.put("type", "" + mType);
        params.put("limit", String.valueOf(visibleThreshold));
        // Skip is currentPage times the page size: page 3 gives skip 60 with limit 20.
        params.put("skip", String.valueOf(currentPage * visibleThreshold));
        mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.GET, params);
    }

}
