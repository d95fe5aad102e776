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

import java.lang.reflect.Type;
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

public class RentalFragment extends Fragment implements CarBookRequestListAdapter.OnItemClickListener,UniversalHttpRequest.JsonListener,UniAuth.TokenListener,CarBookRequestListAdapter.OnImageButtonClickListener{
    static final String LOG_TAG="RentalFragment";
    private OnRentalFragmentInteractionListener mListener;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private RecyclerView mRecyclerView;
    CarBookRequestListAdapter mAdapter;
    UniversalHttpRequest mUniRequest;
    private LinearLayoutManager mLayoutManager;
    ProgressDialog mProgressDialog;
    private boolean firstLoad = true;
    private int previousTotal = 0; // Total list item count after last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    int visibleThreshold = 20;//No. of items requested per page
    int currentPage = 0; //No. of pages loaded already.
    int totalItemCount;//Total list items count
    List<CarBookRequest> mCarBookRequestList=new ArrayList<>();


    public CarBookRequestListAdapter getAdapter(){
        return mAdapter;
    }

    public List<CarBookRequest> getCarList() {
        return mCarBookRequestList;
    }


    public RentalFragment() {
        // Required empty public constructor
    }


    public static RentalFragment newInstance(String param1, String param2) {
        RentalFragment fragment = new RentalFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paging state is reset here, not only at declaration, so a recreated fragment starts
        // again from page 0 with an empty list.
        firstLoad = true;
        previousTotal = 0; // Total list item count after last load
        loading = true; // True if we are still waiting for the last set of data to load.
        visibleThreshold = 20;//No. of items requested per page
        currentPage = 0; //No. of pages loaded already.
        beforeLastCount = 7;
        // The list is replaced before onCreateView builds the adapter around it; the adapter and
        // this field must keep pointing to the same list for notifyDataSetChanged to show added
        // items.
        mCarBookRequestList=new ArrayList<>();
        Log.d(LOG_TAG,"onCreate");
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(LOG_TAG,"onCreateView");
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_rental, container, false);
        mRecyclerView = view.findViewById(R.id.car_rental_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));
        // add onScroll listener which should be called when the RecyclerView is scrolled
        mRecyclerView.addOnScrollListener(new ScrollListener());
        mAdapter = new CarBookRequestListAdapter(mCarBookRequestList,getActivity(),this,this);
        mRecyclerView.setAdapter(mAdapter);
        mUniRequest = new UniAuth(this, getActivity(), this, Const.UNI_AUTH_GET_ORDERS_LISTENER_ID).uniLoginSilent(true);
        return view;
    }



    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onRentalFragmentInteraction(uri);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnRentalFragmentInteractionListener) {
            mListener = (OnRentalFragmentInteractionListener) context;
        } else {
            // The hosting activity must implement the listener; attaching to any other context
            // fails immediately.
            throw new RuntimeException(context.toString()
                    + " must implement OnRentalFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onItemClick(int position) {//при нажатии на бронирование/запрос открываем детальное описание запроса
        Log.d(LOG_TAG," onItemClick(int position)");
        Intent intent = new Intent(getActivity(), CarItemExtActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("car", mCarBookRequestList.get(position).getCar());
        bundle.putSerializable("carBookRequest", mCarBookRequestList.get(position));
        intent.putExtras(bundle);
        intent.putExtra("dateFrom", Long.valueOf(mCarBookRequestList.get(position).getDateFrom().get$numberLong()));
        intent.putExtra("dateTo", Long.valueOf(mCarBookRequestList.get(position).getDateTo().get$numberLong()));
        intent.putExtra("source", 2);//источник 2 - запрос
        intent.putExtra("position", position);
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();//для плавного открытия карточки
        // The shared-element animation needs the card view on screen; findViewByPosition returns
        // null for a row that is not laid out, so the transition is used only when the clicked
        // position is not above the first fully visible row.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && (layoutManager.findFirstCompletelyVisibleItemPosition() <= position)) {//выбираем только при видимой карточке
            intent.putExtra("transition", 1);
            String transitionName = getString(R.string.transition_car_item);
            View viewStart = layoutManager.findViewByPosition(position).findViewById(R.id.iv_car_book_request_pic);
            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                            viewStart,   // работает плохо если карточка не видна целиком
                            transitionName);
            // Started through the activity so the scene transition bundle is honored, while the
            // result for CAR_ITEM_EXT_ACTIVITY is still routed back to this fragment's onActivityResult.
            getActivity().startActivityFromFragment(this, intent, Const.CAR_ITEM_EXT_ACTIVITY, options.toBundle());//обрати внимание что стартуем с фрагмента а трансформашка идет в активити
        } else {
            startActivityForResult(intent, Const.CAR_ITEM_EXT_ACTIVITY);
        }
    }

    @Override
    public void onGetToken(String token, int requestId) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Only UNI_AUTH_GET_ORDERS_LISTENER_ID tokens trigger a list load; both the initial load and each scroll page use
        // this id.
        if (requestId == Const.UNI_AUTH_GET_ORDERS_LISTENER_ID){
            loadData(currentUser,token);
        }
    }

    @Override
    public void onGetJsonResponse(String response, int requestId) {
        // UN_REQ_GET_BOOK_REQUEST is the id given to the list request in loadData; other ids are ignored here.
        if (requestId == Const.UN_REQ_GET_BOOK_REQUEST){
            Log.d(LOG_TAG,"json = " + response);
            List<CarBookRequest> carBookRequestList;
            Type type = new TypeToken<List<CarBookRequest>>() {}.getType();
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapterFactory(new ArrayAdapterFactory());
            Gson gson = gsonBuilder.create();
            carBookRequestList = gson.fromJson(response, type);
            // Gson returns null for an empty or "null" body, in which case the list is left as is
            // and only the dialog is closed.
            if (carBookRequestList!=null) {
                Log.d(LOG_TAG,String.valueOf(carBookRequestList.size()));
                // Pages are appended, never replaced, so page order depends on responses arriving
                // in request order.
                mCarBookRequestList.addAll(carBookRequestList);
                mAdapter.notifyDataSetChanged();
            }
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onGetResponseError(VolleyError error, int requestId) {
        // Dismissed for every request id so a failed load never leaves the non-cancelable dialog
        // blocking the screen.
        mProgressDialog.dismiss();
        // The page did not arrive: the next scroll near the end asks for it again.
        loading = false;
        if (requestId == Const.UN_REQ_GET_BOOK_REQUEST) {
            // A null networkResponse means no HTTP reply arrived at all, as opposed to a server
            // status code.
            if (error.networkResponse == null) {
                Toast.makeText(getActivity(), "No server connection", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "ErrorCode: " + String.valueOf(error.networkResponse.statusCode) + " " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Pending requests are cancelled when the view goes so their callbacks do not touch views
        // after it is gone; a page still loading when the user switches away arrives on return.
        mUniRequest.closeAllRequest(mUniRequest);
    }

    @Override
    public void onImageButtonClick(ImageButton imageButton, int position) {
        Log.d(LOG_TAG,"ЧАТ onImageButtonClick " + position);
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("carBookRequest", mCarBookRequestList.get(position));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public interface OnRentalFragmentInteractionListener {
        void onRentalFragmentInteraction(Uri uri);
    }


    /**
     * Callback method to be invoked when the RecyclerView has been scrolled. This will be
     * called after the scroll has completed.
     * <p/>
     * This callback will also be called if visible item range changes after a layout
     * calculation. In that case, dx and dy will be 0.
     *
     * @param recyclerView The RecyclerView which scrolled.
     * @param dx           The amount of horizontal scroll.
     * @param dy           The amount of vertical scroll.
     */
    public class ScrollListener extends RecyclerView.OnScrollListener{

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int lastVisibleItemPosition;//the position of the last visible item

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            totalItemCount = layoutManager.getItemCount();
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();

            // The first scroll event after layout only consumes the flag; page 0 is requested from
            // onCreateView, so counting here would skip it.
            if (firstLoad) {
                //since we loaded already the first page in onCreateView, then we ignore it
                firstLoad = false;
                return;
            }

            //if the total item count is more than the previous then it means we are loading more items.
            if (loading && (totalItemCount > previousTotal)) {
                loading = false;
                previousTotal = totalItemCount;
                currentPage++;
            }

            // if fewer than beforeLastCount items remain after the last visible position then we're about to
            // reach the last item and we need to load the next page.
            if (!loading && (totalItemCount - lastVisibleItemPosition < beforeLastCount)) {
                //здесь подгружаем следующие данные
                mUniRequest = new UniAuth(RentalFragment.this, getActivity(), RentalFragment.this, Const.UNI_AUTH_GET_ORDERS_LISTENER_ID).uniLoginSilent(true);
                // Set right after starting the request so further scroll events before the
                // response cannot start a second identical page request.
                loading = true;
            }

        }

    }

    int beforeLastCount = 7;


    public void loadData(FirebaseUser user, String token) {

            Log.d(LOG_TAG,"LoadData");

            // The blocking dialog is shown only for the initial load; later pages load in the
            // background while scrolling.
            if(firstLoad){
                mProgressDialog.show();
            }

            // A new request object is kept in mUniRequest so onDestroyView cancels the most recent one.
            mUniRequest = new UniversalHttpRequest(this, Const.UN_REQ_GET_BOOK_REQUEST, getActivity());
            Map<String, String> params = new HashMap<>();
            params.put("method", "getCarBookRequest");
            params.put("firebase_id", user.getUid());
            params.put("token", token);
            params.put("limit", String.valueOf(visibleThreshold));
            // Offset is pages already consumed times page size: after the first page arrives
            // (currentPage 1) the next call asks limit 20, skip 20; after two pages, skip 40.
            params.put("skip", String.valueOf(currentPage*visibleThreshold));
            Log.d(LOG_TAG,"firebase_id" + " " + user.getUid());
            Log.d(LOG_TAG,"limit" + " " + String.valueOf(visibleThreshold));
            Log.d(LOG_TAG,"skip" + " " + String.valueOf(currentPage*visibleThreshold));
            mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.GET, params);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);//Выбираем различные результаты onActivityResult и их отрабатываем
        Log.d(LOG_TAG,"resultCode = " + resultCode);
        Log.d(LOG_TAG,"requestCode = " + requestCode);
        switch (requestCode) {
            case Const.CAR_ITEM_EXT_ACTIVITY: {
                // The detail screen returns the edited request together with the position it was
                // opened with.
                if (resultCode == Activity.RESULT_OK) {     //пришли данные для добавления
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        CarBookRequest carBookRequest = (CarBookRequest)bundle.getSerializable("carBookRequest");
                        int position = bundle.getInt("position");
                        // Replaces the item in place; the position must still be valid in the
                        // list, which holds as long as the list only grows while the detail screen
                        // is open.
                        mCarBookRequestList.set(position,carBookRequest);
                        mAdapter.notifyItemChanged(position);
                    }
                }
                break;
            }
        }
    }

}
