/*
 * Hosts the user's listings as a three-page ViewPager with matching tabs: published, on edit, and
 * orders, in that order. Tab clicks move the pager and pager swipes move the tab indicator, so the
 * two stay in step. The add button needs a signed-in Firebase user; it asks for a vehicle type and
 * opens AddCarActivity with a request code offset by the current page. onActivityResult appends
 * the returned Car to the on-edit or the published page, chosen by the "state" extra. The
 * published and on-edit pages are linked to each other so a result in one can move a car into the
 * other, and the host activity must implement OnCarFragmentInteractionListener.
 */
package rent.localcars.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

import rent.localcars.R;
import rent.localcars.activities.AddCarActivity;
import rent.localcars.model.Car;
import rent.localcars.utils.Const;
import rent.localcars.utils.Helper;
import rent.localcars.utils.adapters.CarFragmentPagerAdapter;

/**
 *  Список объявлений о рентале пользователя в CarFragmentPagerAdapter:
 *   - Опубликованные
 *   - На редактировании
 *   - Заказанные
 */
public class CarFragment extends Fragment implements View.OnClickListener {
    static final String LOG_TAG = "CarFragment";

    /**
     * Holds the three page fragments in list order; onActivityResult fetches pages 0 and 1 from it
     * by index, so that order must not change.
     */
    CarFragmentPagerAdapter mAdapter;
    ViewPager mViewPager;
    TabLayout mTabLayout;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Page to show when the view is built; it is read only in onCreateView, so a value set later
     * takes effect at the next view creation.
     */
    int mCurrentItem = 0;

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int mCurrentItem) {
        this.mCurrentItem = mCurrentItem;
    }

    private OnCarFragmentInteractionListener mListener;

    public CarFragment() {
    }

    /**
     * @param param1 Параметр 1.
     * @param param2 Параметр 2.
     * @return Объект типа Fragment.
     */
    public static CarFragment newInstance(String param1, String param2) {
        // Values go into the arguments bundle rather than fields, so the framework restores them
        // when it recreates the fragment, and onCreate reads them back.
        CarFragment fragment = new CarFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the bare constructor, so both
        // params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_car, container, false);

        // кнопка добавления объявления
        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(this);

        // список вкладок
        mTabLayout = rootView.findViewById(R.id.tab_car_fragment_layout);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(LOG_TAG, "page = " + tab.getPosition());
                mViewPager.setCurrentItem(tab.getPosition()); // меняем страницу
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        Log.d(LOG_TAG, "CarFragment.onCreateView 0");

        // After a recreation (e.g. a rotation) the child manager has restored the pages under the
        // pager's tags; those are the ones shown, so they are used instead of new ones.
        CarPublishedFragment tab1 = (CarPublishedFragment) Helper.getValueOrDefault(getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_car_fragment + ":0"), new CarPublishedFragment());
        CarOnEditFragment tab2 = (CarOnEditFragment) Helper.getValueOrDefault(getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_car_fragment + ":1"), new CarOnEditFragment());
        // The links must join the same instances the adapter shows, so that a publish result in
        // CarOnEditFragment appends to the visible published list.
        tab1.setCarOnEditFragment(tab2); // убираем из отредактированного опубликованное, а в опубликованное, отредактированное
        tab2.setCarPublishedFragment(tab1);

        // Initializing the ViewPagerAdapter
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(tab1);
        fragments.add(tab2);
        // The orders page gets no tag lookup, so a fresh instance is built on every view creation.
        fragments.add(new CarOrdersFragment());

        Log.d(LOG_TAG, "CarFragment.onCreateView");

        FragmentManager fm =  getChildFragmentManager();
        if(fm == null){ // если дочерний менеджер фрагментов недоступен, берём менеджер активити
            fm = getActivity().getSupportFragmentManager();
        }
        mAdapter = new CarFragmentPagerAdapter(fm, fragments); // находим адаптер списка вкладок с объявлениями

        // Initializing ViewPager
        mViewPager = rootView.findViewById(R.id.vp_car_fragment);
        mViewPager.setAdapter(mAdapter); // присоединяем адаптер списка вкладок с объявлениями к списку вкладок
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

        mViewPager.setCurrentItem(getCurrentItem()); // текущая вкладка со списком объявлений
        return rootView;
    }

    /**
     * Forwards to the host only while attached, because onDetach clears mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onCarFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface throws, so the fragment fails
        // at attach time rather than at first use.
        if (context instanceof OnCarFragmentInteractionListener) {
            mListener = (OnCarFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCarFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches an activity that is gone.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                // A user who is not signed in only sees a toast; no dialog opens.
                if(FirebaseAuth.getInstance().getCurrentUser() == null){
                    Toast.makeText(getActivity(), getString(R.string.please_sign_in), Toast.LENGTH_LONG).show();
                }else {
                    Log.d(LOG_TAG, "current pos = " + mViewPager.getCurrentItem());

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext()); // вызываем диалог выбора типа добавляемого средства передвижения
                    builder.setTitle(getString(R.string.pick_vehicle))
                            .setItems(R.array.vehicle_type, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), AddCarActivity.class); // переход в окно добавления объявления с указанием на тип выбранного транспорта
                                    // which is the index of the chosen entry in
                                    // R.array.vehicle_type.
                                    intent.putExtra("vehicleType", which);
                                    // Request code encodes the current page: page 0 gives
                                    // ADD_CAR_ACTIVITY_FROM_CAR_FRAGMENT_ID, pages 1 and 2 the two codes after it.
                                    startActivityForResult(intent, (mViewPager.getCurrentItem() + Const.ADD_CAR_ACTIVITY_FROM_CAR_FRAGMENT_ID));
                                }
                            });
                    builder.show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results whose code lies in the three-code range from the add button are handled;
        // for example, adding from page 1 sends ADD_CAR_ACTIVITY_FROM_CAR_FRAGMENT_ID + 1, which
        // falls inside the range.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null)
                if (requestCode >= Const.ADD_CAR_ACTIVITY_FROM_CAR_FRAGMENT_ID && requestCode <= Const.ADD_CAR_ACTIVITY_FROM_CAR_FRAGMENT_ID + 2) {
                    Bundle extras = data.getExtras(); // получаем данные из AddCarActivity
                    Car car = (Car) extras.getSerializable("car"); // объект отсылается из AddCarActivity
                    int position = extras.getInt("position");
                    int state = extras.getInt("state"); // добавить в список состояние удалить из списка или же изменить объект
                    // State 0 appends to the on-edit page and state 1 to the published page; any
                    // other state is ignored.
                    switch (state) {
                        case 0: // копировать объект и добавить в "На редактировании"
                            // Index 1 is the on-edit page, by the order the list was built in
                            // onCreateView.
                            CarOnEditFragment tab2 = (CarOnEditFragment)mAdapter.getItem(1);
                            tab2.getCarList().add(car);
                            // The new car sits at the end, so with three cars before the add the
                            // size becomes 4 and row 3 is reported as inserted.
                            tab2.getAdapter().notifyItemInserted(tab2.getCarList().size() - 1);
                            break;
                        case 1:
                            CarPublishedFragment tab1 = (CarPublishedFragment)mAdapter.getItem(0);
                            tab1.getCarList().add(car);
                            tab1.getAdapter().notifyItemInserted(tab1.getCarList().size() - 1);
                            break;
                    }
                }
        }
    }

    /**
     * Implemented by the host activity and checked in onAttach.
     */
    public interface OnCarFragmentInteractionListener {
        void onCarFragmentInteraction(Uri uri);
    }

}
