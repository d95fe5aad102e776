package rent.localcars.fragments;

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
import android.widget.Toast;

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
import rent.localcars.activities.AddCarActivity;
import rent.localcars.dialogs.BuyPremiumDialog;
import rent.localcars.model.Car;
import rent.localcars.utils.Const;
import rent.localcars.utils.UniAuth;
import rent.localcars.utils.UniversalHttpRequest;
import rent.localcars.utils.adapters.ArrayAdapterFactory;
import rent.localcars.utils.adapters.CarListAdapter;

/**
 * Базовый класс для формирования списков Car, которые размещают пользователи
 */
public class CarListFragment extends Fragment implements CarListAdapter.OnItemClickListener, UniversalHttpRequest.JsonListener, UniAuth.TokenListener, CarListAdapter.OnMakePremiumButtonClickListener, BuyPremiumDialog.DialogPositiveClickListener {
    static final String LOG_TAG = "CarListFragment";

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    CarListAdapter mAdapter;
    ProgressDialog mProgressDialog;
    private boolean firstLoad = true;
    public CarListAdapter getAdapter() {
        return mAdapter;
    }

    // Параметры
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    UniversalHttpRequest mUniRequest;

    // Пагинация списка
    private int previousTotal = 0;  // общее количество проглоченых на данное число элементов

    /**
     * Starts true so the first scroll after a load completes a page instead of requesting another
     * one.
     */
    private boolean loading = true; // продолжать ли обновлять список существующий список
    /**
     * Also used as the page size: limit is 20 and skip is currentPage * 20, e.g. page 2 skips 40.
     */
    int visibleThreshold = 20; // сколько элементов загружается за раз
    int currentPage = 0;
    int totalItemCount; // общее количество объявлений в списке
    int beforeLastCount = 7; // когда до конца осталось 7 объявлений можно начинать загрузку новой пачки
    List<Car> mCarList = new ArrayList<>(); // список объявлений с сервера

    /**
     * Sent to the server as the state filter; subclasses set it in their constructors, e.g. 0 for
     * the on-edit list.
     */
    int mState = 0; // состояние объявлений, запрашиваемых с сервера

    public List<Car> getCarList() {
        return mCarList;
    }

    public CarListFragment() {
        // Required empty public constructor
    }

    /**
     * Создаёт новый экземпляр фрагмента
     * @param param1 параметр 1
     * @param param2 параметр 2
     * @return новая форма
     */
    public static CarListFragment newInstance(String param1, String param2) {
        CarListFragment fragment = new CarListFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_car_list, container, false);

        // Список всех объявлений пользователя
        mRecyclerView = rootView.findViewById(R.id.car_list_recycler_view);
        // The list size changes as pages arrive, but the view size does not depend on its content.
        mRecyclerView.setHasFixedSize(true);

        // Линейное расположение для элементов списка
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mProgressDialog = new ProgressDialog(getActivity());
        // Dialog cannot be dismissed by the user, so it stays until a response or an error closes
        // it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));

        mRecyclerView.addOnScrollListener(new ScrollListener()); // обработчик скролла для запросов

        // определяем адаптер, который заполняет список элементами
        mAdapter = new CarListAdapter(mCarList, getActivity(), this, this);

        mRecyclerView.setAdapter(mAdapter);
        // Silent login with request type UNI_AUTH_USER_GET_CAR_LISTENER_ID; onGetToken then starts the first page load.
        mUniRequest = new UniAuth(this, getActivity(), this, Const.UNI_AUTH_USER_GET_CAR_LISTENER_ID).uniLoginSilent(true);

        return rootView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        mListener = null;
    }

    /**
     * Обработчик нажатия на объявление Car
     * @param position
     */
    @Override
    public void onItemClick(int position) {
        Log.d(LOG_TAG, " onItemClick(Car car)");
        Log.d(LOG_TAG, position + " " + mCarList.get(position).toString() + " " + mCarList.get(position).getEngine());

        Intent intent = new Intent(getActivity(), AddCarActivity.class); // переход в окно добавления объявления
        Bundle bundle = new Bundle();
        bundle.putSerializable("car", mCarList.get(position));
        bundle.putInt("position", position); // позиция объекта для удаления или же изменения
        intent.putExtras(bundle); // закинуть в следующую активити
        // Edits always come back with code ADD_CAR_ACTIVITY_FROM_CAR_FRAGMENT_ID, which CarOnEditFragment treats as an edit of its
        // own list.
        startActivityForResult(intent, Const.ADD_CAR_ACTIVITY_FROM_CAR_FRAGMENT_ID);
    }

    @Override
    public void onGetToken(String token, int requestType) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Only UNI_AUTH_USER_GET_CAR_LISTENER_ID starts a load; each page load goes through the token request again.
        if(requestType == Const.UNI_AUTH_USER_GET_CAR_LISTENER_ID) {
            loadData(user, token);
        }
    }

    @Override
    public void onGetJsonResponse(String response, int requestType) {
        // UN_REQ_USER_GET_CAR is the type given to the list request in loadData.
        if (requestType == Const.UN_REQ_USER_GET_CAR) { // получить все объявления опубликованные пользователем
            Gson gson = new GsonBuilder()
                    .registerTypeAdapterFactory(new ArrayAdapterFactory())
                    .create();
            Type listType = new TypeToken<List<Car>>() {}.getType();
            List<Car> cars = gson.fromJson(response, listType);

            // Null response leaves the list as it is, but the progress dialog is still closed.
            if(cars != null) {
                if(mState == 0)
                    Log.d(LOG_TAG, "хрень " + String.valueOf(cars.size()));
                Log.d("onGetJsonResponse", String.valueOf(cars.size()));
                // Pages are appended, so the list grows by up to 20 ads per response.
                mCarList.addAll(cars);
                mAdapter.notifyDataSetChanged();
            }
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onGetResponseError(VolleyError error, int requestType) {
        mProgressDialog.dismiss();
        // The page did not arrive: the next scroll near the end asks for it again.
        loading = false;
        if (requestType == Const.UN_REQ_USER_GET_CAR) {
            // No network response means the server was not reached; otherwise the HTTP status is
            // shown.
            if(error.networkResponse == null) {
                Toast.makeText(getActivity(), "No server connection", Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(getActivity(), "ErrorCode: " + String.valueOf(error.networkResponse.statusCode) + " " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels pending requests so responses do not arrive after the view is gone.
        UniversalHttpRequest.closeAllRequest(mUniRequest);
    }

    // ************************************ ацкий слушатель нажатий на бойкую кнопку ********************************

    /**
     * Слушатель подключения премиума
     * @param button
     * @param position
     */
    @Override
    public void onMakePremiumButtonClick(Button button, int position) {
        BuyPremiumDialog.newInstance(mCarList.get(position), position, this).show(getChildFragmentManager(), "buyPremiumDialog");
    }

    @Override
    public void onDialogPositiveClick(int position) {
        // Color 1 marks the ad as premium after the dialog is confirmed.
        mCarList.get(position).setColor(1);
        mAdapter.notifyItemChanged(position);
    }

    public void loadData( FirebaseUser user, String token){

        // The blocking dialog is shown only before the first scroll; later pages load in the
        // background.
        if(firstLoad) {
            mProgressDialog.show();
        }

        mUniRequest = new UniversalHttpRequest(CarListFragment.this, Const.UN_REQ_USER_GET_CAR, getActivity());
        Map<String, String> params = new HashMap<>(); // закинуть в карту все параметры
        params.put("method", "carUserGet");
        params.put("firebase_id", user.getUid());
        params.put("token", token);
        params.put("state", "" + mState);
        params.put("limit", String.valueOf(visibleThreshold)); // с какого по какой объект в запросе
        // Skip counts from the page number, e.g. currentPage 3 and limit 20 give skip 60.
        params.put("skip", String.valueOf(currentPage * visibleThreshold));
        mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.GET, params);
    }
    /**
     * слушатель скроллинга для подгрузки объявлений Car при каждом новом скроллинге
     */
    public class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            super.onScrolled(rv, dx, dy);

            LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) rv.getLayoutManager()); // данные о текущем списке в линейном представлении
            totalItemCount = linearLayoutManager.getItemCount(); // размер списка объявлений
            int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition(); // последний видимый элемент списка

            // The first scroll event is skipped and only clears firstLoad, so later loads run
            // without the progress dialog.
            if(firstLoad) {
                firstLoad = false;
                return;
            }

            if (loading) {
                // Growth in item count means the requested page has arrived, so the next page
                // number is set and loading can resume.
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount; // всего проглочено объявлений и нужно поставить следующую страницу для подгрузки
                    currentPage++;
                }
            }
            // A new page is requested when fewer than 7 items remain below the last visible one,
            // e.g. 40 items with item 34 visible.
            if (!loading && (totalItemCount - lastVisibleItem) < beforeLastCount) {

                mUniRequest = new UniAuth(CarListFragment.this, getActivity(),CarListFragment.this, Const.UNI_AUTH_USER_GET_CAR_LISTENER_ID).uniLoginSilent(true);

                // Blocks further requests until the item count grows again.
                loading = true;
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
