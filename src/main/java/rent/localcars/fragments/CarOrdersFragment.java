/*
 * Shows the signed-in user's car booking requests in a vertical list that loads in pages. Creating
 * the view starts a silent UniAuth login. Its token arrives in onGetToken, which calls loadData to
 * fetch one page. onGetJsonResponse appends the parsed requests to mCarBookRequestList, the list
 * the adapter shows. ScrollListener moves currentPage forward once the item count has grown, and
 * near the end of the list it starts another silent login for the next page. Tapping an item opens
 * CarItemExtActivity, and an OK result replaces that item; the message button opens ChatActivity.
 */
package rent.localcars.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rent.localcars.R;
import rent.localcars.activities.CarItemExtActivity;
import rent.localcars.activities.ChatActivity;
import rent.localcars.model.CarBookRequest;
import rent.localcars.utils.Const;
import rent.localcars.utils.UniAuth;
import rent.localcars.utils.UniversalHttpRequest;
import rent.localcars.utils.adapters.ArrayAdapterFactory;
import rent.localcars.utils.adapters.CarBookRequestListAdapter;

public class CarOrdersFragment extends Fragment implements CarBookRequestListAdapter.OnItemClickListener, UniversalHttpRequest.JsonListener, UniAuth.TokenListener, CarBookRequestListAdapter.OnImageButtonClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    static final String LOG_TAG = "CarOrdersFragment";
    /**
     * Returns the adapter built in onCreateView, so it is null before the view exists.
     */
    public CarBookRequestListAdapter getAdapter() {
        return mAdapter;
    }
    /**
     * Returns the same list object the adapter displays, so a caller that changes it must also
     * notify the adapter.
     */
    public List<CarBookRequest> getCarList() {
        return mCarBookRequestList;
    }
    CarBookRequestListAdapter mAdapter;

    private RecyclerView mRecyclerView;
    ProgressDialog mProgressDialog;
    /**
     * Holds the most recent request: the one returned by uniLoginSilent, or the HTTP request from
     * loadData. onDestroyView closes only this one.
     */
    UniversalHttpRequest mUniRequest;

    private OnFragmentInteractionListener mListener;

    /**
     * Stays true until the first onScrolled callback. While it is true, loadData shows the
     * progress dialog.
     */
    private boolean firstLoad = true;
    /**
     * Item count at the last page advance. ScrollListener compares the current count against it to
     * detect that a page has arrived.
     */
    private int previousTotal = 0;
    /**
     * True while a page is awaited. It starts true because the first page is requested from
     * onCreateView.
     */
    private boolean loading = true;
    int totalItemCount;
    /**
     * Page size, sent as "limit"; "skip" is currentPage times this. With currentPage 2, skip is
     * 40.
     */
    int visibleThreshold = 20;
    int currentPage = 0;
    /**
     * The next page is requested once fewer than this many positions remain after the last visible
     * one.
     */
    int beforeLastCount = 7;

    /**
     * Shared with the adapter, which is built on this same list object. Pages are appended here
     * and the adapter is then notified.
     */
    List<CarBookRequest> mCarBookRequestList = new ArrayList<>();

    public CarOrdersFragment() {
        // Required empty public constructor
    }

    /**
     * The two strings go into the arguments bundle under ARG_PARAM1 and ARG_PARAM2.
     */
    public static CarOrdersFragment newInstance(String param1, String param2) {
        CarOrdersFragment fragment = new CarOrdersFragment();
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
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d(LOG_TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_car_orders, container, false);
        mRecyclerView = view.findViewById(R.id.car_order_list_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager;
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        // The dialog cannot be cancelled by the user. It closes only through the dismiss calls in
        // the response and error handlers.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));

        mRecyclerView.addOnScrollListener(new ScrollListener());
        // The fragment is passed twice, once as the item-click listener and once as the
        // image-button listener.
        mAdapter = new CarBookRequestListAdapter(mCarBookRequestList, getActivity(), this, this);
        mRecyclerView.setAdapter(mAdapter);

        // the token arrives in onGetToken with service UNI_AUTH_USER_GET_ORDERS_LISTENER_ID
        mUniRequest = new UniAuth(this, getActivity(), this, Const.UNI_AUTH_USER_GET_ORDERS_LISTENER_ID).uniLoginSilent(true);

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener; otherwise attaching throws a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference, so onButtonPressed does nothing after detach.
        mListener = null;
    }

    /**
     * Pages by item count. With pages of 20: when the first page lands, count 20 > previousTotal
     * 0, so loading becomes false, previousTotal becomes 20 and currentPage becomes 1. Once the
     * last visible position reaches 14, 20 - 14 = 6 < 7, so a new login starts and loading becomes
     * true. Its token leads to a request with skip 20.
     */
    public class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int lastVisibleItem;
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            totalItemCount = layoutManager.getItemCount();
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            // The first callback only clears firstLoad and skips the paging checks. After this,
            // loadData stops showing the dialog.
            if(firstLoad == true) {
                firstLoad = false;
                return;
            }
            if (loading) {
                // The page counts only when items were added. If a successful page adds none,
                // loading stays true and no further page is requested.
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;
                }
            }
            // near the end of the list: request a fresh token, which then loads the next page
            if (!loading && (totalItemCount - lastVisibleItem) < beforeLastCount) {
                mUniRequest = new UniAuth(CarOrdersFragment.this, getActivity(), CarOrdersFragment.this, Const.UNI_AUTH_USER_GET_ORDERS_LISTENER_ID).uniLoginSilent(true);
                loading = true;
            }
        }
    }
    /**
     * Opens the detail screen for the tapped request and passes the car, the request, both dates,
     * source 1 and the position.
     */
    @Override
    public void onItemClick(int position) {
        Log.d(LOG_TAG, " onItemClick(int position)");
        Intent intent = new Intent(getActivity(), CarItemExtActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("car", mCarBookRequestList.get(position).getCar());
        bundle.putSerializable("carBookRequest", mCarBookRequestList.get(position));
        intent.putExtras(bundle);
        // The dates travel as strings from get$numberLong. Long.valueOf throws
        // NumberFormatException if such a string is not numeric.
        intent.putExtra("dateFrom", Long.valueOf(mCarBookRequestList.get(position).getDateFrom().get$numberLong()));
        intent.putExtra("dateTo", Long.valueOf(mCarBookRequestList.get(position).getDateTo().get$numberLong()));
        intent.putExtra("source", 1);

        // onActivityResult reads a "position" extra from the result to find the item to replace.
        intent.putExtra("position", position);
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

        // A shared-element transition on the car picture is used only on API 21 and later, and
        // only when the item is at or after the first completely visible position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                (layoutManager.findFirstCompletelyVisibleItemPosition() <= position)){

            intent.putExtra("transition", 1);
            String transName = getString(R.string.transition_car_item);
            View view = layoutManager.findViewByPosition(position).findViewById(R.id.iv_car_book_request_pic);
            ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                    view, transName);
            // Started through the activity with this fragment, so the result with code CAR_ITEM_EXT_ACTIVITY still
            // reaches this fragment's onActivityResult.
            getActivity().startActivityFromFragment(this, intent, Const.CAR_ITEM_EXT_ACTIVITY, activityOptions.toBundle());
        }
        else {
            // Otherwise the activity starts without a transition, under the same request code.
            startActivityForResult(intent, Const.CAR_ITEM_EXT_ACTIVITY);
        }
    }

    @Override
    public void onGetToken(String token, int service) {
        // The current Firebase user is passed to loadData, which reads its uid.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Only tokens for service UNI_AUTH_USER_GET_ORDERS_LISTENER_ID load data; tokens for any other service are ignored.
        if(service == Const.UNI_AUTH_USER_GET_ORDERS_LISTENER_ID) {
            loadData(firebaseUser, token);
        }

    }

    @Override
    public void onGetJsonResponse(String json, int service) {
        // Only responses for the book-request service are handled. The ArrayAdapterFactory is
        // registered before parsing into a list of CarBookRequest.
        if(service == Const.UN_REQ_USER_GET_BOOK_REQUEST) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapterFactory(new ArrayAdapterFactory())
                    .create();
            List<CarBookRequest> carBookRequestList = gson.fromJson(json, new TypeToken<List<CarBookRequest>>(){}.getType());
            if (carBookRequestList != null) {
                Log.d("onGetJsonResponse", String.valueOf(carBookRequestList.size()));

                // Appends rather than replaces, so pages build up in the order their responses
                // arrive.
                mCarBookRequestList.addAll(carBookRequestList);
                mAdapter.notifyDataSetChanged();
            }
            // The dialog is dismissed even when the JSON parses to null, so it never stays open
            // after a UN_REQ_USER_GET_BOOK_REQUEST response.
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onGetResponseError(VolleyError error, int service) {
        // The dialog is dismissed for every service, but a toast is shown only for UN_REQ_USER_GET_BOOK_REQUEST. A null
        // networkResponse means no HTTP reply was received.
        mProgressDialog.dismiss();
        // The page did not arrive: the next scroll near the end asks for it again.
        loading = false;
        if( service == Const.UN_REQ_USER_GET_BOOK_REQUEST) {
            if( error.networkResponse==null) {
                Toast.makeText( getActivity(), "No server connection", Toast.LENGTH_LONG).show();
            }
            else {
                // Shows the HTTP status and the error message. A null message is concatenated as
                // the text "null".
                Toast.makeText( getActivity(), "ErrorCode: " + String.valueOf( error.networkResponse.statusCode ) + " " + error.getMessage(), Toast.LENGTH_LONG ).show();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending requests are closed when the view goes, so callbacks do not arrive for a
        // destroyed view.
        UniversalHttpRequest.closeAllRequest(mUniRequest);
    }

    @Override
    public void onImageButtonClick(ImageButton msgBtn, int position) {
        Log.d(LOG_TAG, "ЧАТ onImageButtonClick " + position);
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("carBookRequest", mCarBookRequestList.get(position));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Sends a GET to HTTP_URL_DO with the method name, firebase uid, token, limit and skip. On the
     * first page currentPage is 0, so skip is 0.
     */
    public void loadData(FirebaseUser firebaseUser, String token) {
        Log.d(LOG_TAG, "LoadData");
        if(firstLoad) {
            mProgressDialog.show();
        }

        // Replaces mUniRequest, so onDestroyView closes this latest request.
        mUniRequest = new UniversalHttpRequest(this, Const.UN_REQ_USER_GET_BOOK_REQUEST, getActivity());

        Map<String, String> params = new HashMap<>();
        params.put("method","userGetCarBookRequest");
        params.put("firebase_id", firebaseUser.getUid());
        params.put("token", token);
        params.put("limit", String.valueOf(visibleThreshold));
        params.put("skip", String.valueOf(currentPage * visibleThreshold));
        mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.GET, params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case Const.CAR_ITEM_EXT_ACTIVITY:
                if(intent != null) {
                    Bundle bundle = intent.getExtras();
                    CarBookRequest carBookRequest = (CarBookRequest)bundle.getSerializable("carBookRequest");
                    int position = bundle.getInt("position");
                    // List.set throws IndexOutOfBoundsException if the returned position is
                    // outside the current list.
                    mCarBookRequestList.set(position, carBookRequest);
                    mAdapter.notifyItemChanged(position);
                }
                break;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
