/*
 * Provides a search form where the user picks a country, a city (plus a second city for
 * transfers), a start and end date, an "any dates" toggle and a vehicle type, then opens the
 * search results screen with these values as intent extras. Country and city choices come from a
 * lookup activity started for result; onActivityResult stores the returned name and id in fields,
 * then re-renders the form. The fields are the single state; setControlsValues, setControlsEnabled
 * and setControlsVisibility rebuild the views from them, so they may run only after onCreateView
 * has bound the views. The host activity must implement OnSearchFragmentInteractionListener, or
 * attaching throws.
 */
package rent.localcars.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import rent.localcars.R;
import rent.localcars.activities.LookupSearchActivity;
import rent.localcars.activities.SearchActivity;
import rent.localcars.utils.Const;

public class SearchFragment extends Fragment implements View.OnClickListener{
    static final String LOG_TAG = "SearchFragment";

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached to a host.
     */
    private OnSearchFragmentInteractionListener mListener;

    private String mCountryName;
    public String getCountryName() {
        return mCountryName;
    }

    public void setCountryName(String mCountryName) {
        this.mCountryName = mCountryName;
    }

    /**
     * Starts as an empty string, so both city fields begin disabled until a country is chosen.
     */
    private String mCountryCode = "";
    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String mCountryCode) {
        this.mCountryCode = mCountryCode;
    }

    private String mCityName;
    public String getCityName() {
        return mCityName;
    }

    public void setCityName(String mCityName) {
        this.mCityName = mCityName;
    }

    private String mCityId;
    public String getCityId() {
        return mCityId;
    }

    public void setCityId(String mCityId) {
        this.mCityId = mCityId;
    }

    private String mCity2Id;
    public String getCity2Id() {
        return mCity2Id;
    }

    public void setCity2Id(String mCity2Id) {
        this.mCity2Id = mCity2Id;
    }

    /**
     * These calendars hold the chosen dates; mDateFrom and mDateTo are snapshots that
     * setCalendarDates refreshes from them.
     */
    Calendar calendarFrom = Calendar.getInstance();
    Calendar calendarTo = Calendar.getInstance();

    private Date mDateFrom = calendarFrom.getTime();

    private Date mDateTo = calendarTo.getTime();

    /**
     * Holds 1 while the any-dates switch is on and 0 while it is off; it is sent to the search
     * screen as an int extra.
     */
    private int mAnyDates = 0;
    public int getAnyDates() {
        return mAnyDates;
    }

    public void setAnyDates(int mAnyDates) {
        this.mAnyDates = mAnyDates;
    }

    /**
     * Defaults to 0, so a new fragment shows the car option; any value other than 0, 1 or 2 falls
     * back to the car radio button and the car layout.
     */
    private int mVehicleType;
    public int getVehicleType() {
        return mVehicleType;
    }

    public void setVehicleType(int mVehicleType) {
        this.mVehicleType = mVehicleType;
    }

    private String mCity2Name;
    public String getCity2Name() {
        return mCity2Name;
    }

    public void setCity2Name(String mCity2Name) {
        this.mCity2Name = mCity2Name;
    }

    private EditText mEditCountry;
    private EditText mEditCity;
    private EditText mEditCity2;
    private EditText eTDateFrom;
    private EditText eTDateTo;
    private Button btnSearch;
    private TextInputLayout mTILayoutDateTo;
    private TextInputLayout mTILayoutCity2;

    private static final int LOOKUP_SEARCH_ACTIVITY_COUNTRY_1 = 1001;
    private static final int LOOKUP_SEARCH_ACTIVITY_CITY_1 = 1002;

    /**
     * Moves the start date to tomorrow and the end date to two days ahead. Created on the 10th,
     * the start becomes the 11th and the end the 12th; setCalendarDates in onCreateView later
     * rewrites both Date fields from the calendars.
     */
    public SearchFragment() {
        calendarFrom.add(Calendar.DATE, 1);
        mDateFrom = calendarTo.getTime();

        calendarTo.add(Calendar.DATE, 2);
        mDateTo = calendarTo.getTime();
    }

    private SwitchCompat mAnyDatesSwitchCompat;

    /**
     * Arguments are an empty Bundle; every search value lives in fields set afterwards.
     */
    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes keeps the chosen country, cities,
        // dates and type in the fields; onCreateView then rebuilds the new views from them.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        // Each clickable view shares this fragment as its listener, and onClick tells them apart
        // by view id.
        btnSearch = view.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);

        mEditCountry = view.findViewById(R.id.et_country);
        mEditCountry.setOnClickListener(this);

        mEditCity = view.findViewById(R.id.et_city);
        mEditCity.setOnClickListener(this);

        mEditCity2 = view.findViewById(R.id.et_city2);
        mEditCity2.setOnClickListener(this);
        mTILayoutCity2 = view.findViewById(R.id.til_city2);

        eTDateFrom = view.findViewById(R.id.et_datefrom_1);
        eTDateFrom.setOnClickListener(this);
        eTDateTo = view.findViewById(R.id.et_dateto_1);
        eTDateTo.setOnClickListener(this);
        mTILayoutDateTo = view.findViewById(R.id.til_dateto_1);

        mAnyDatesSwitchCompat = view.findViewById(R.id.sw_any_dates);
        mAnyDatesSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Apart from storing the flag, the switch only changes its text colour to show
                // whether it is active.
                if (isChecked) {
                    setAnyDates(1);
                    mAnyDatesSwitchCompat.setTextColor(getResources().getColor(R.color.colorBlack));
                } else {
                    setAnyDates(0);
                    mAnyDatesSwitchCompat.setTextColor(getResources().getColor(R.color.colorDarkerGray));
                }
            }
        });

        // initiate view controls; vehicle types: 0 car, 1 bike, 2 transfer
        final RadioButton radioButtonCar = view.findViewById(R.id.radioButtonCar);
        // Changing the type re-runs visibility and enabled state, because the second-city field
        // and the search button's rule both depend on whether the type is transfer.
        radioButtonCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVehicleType(0);
                setControlsVisibility();
                setControlsEnabled();
            }
        });

        final RadioButton radioButtonBike = view.findViewById(R.id.radioButtonBike);
        radioButtonBike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVehicleType(1);
                setControlsVisibility();
                setControlsEnabled();
            }
        });

        final RadioButton radioButtonTransfer = view.findViewById(R.id.radioButtonTransfer);
        radioButtonTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVehicleType(2);
                setControlsVisibility();
                setControlsEnabled();
            }
        });

        // init checked state
        if ( getVehicleType() == 0) radioButtonCar.setChecked(true);
        else if ( getVehicleType() == 1) radioButtonBike.setChecked(true);
        else if ( getVehicleType() == 2) radioButtonTransfer.setChecked(true);
        else radioButtonCar.setChecked(true);

        // date fields init
        setCalendarDates();

        // Values are written before the enabled rules run; all three helpers rely on the view
        // references assigned above.
        setControlsValues();
        setControlsEnabled();
        setControlsVisibility();

        return view;
    }

    /**
     * Forwards the URI to the host only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onSearchFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Refuses any host that does not implement the interaction interface, failing early at
        // attach time.
        if (context instanceof OnSearchFragmentInteractionListener) {
            mListener = (OnSearchFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSearchFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int id = v.getId();
        switch (id) {
            case R.id.et_country:
                intent = new Intent(getActivity(), LookupSearchActivity.class);
                intent.putExtra("method", "countryGet");
                // The request codes SEARCH_FRAGMENT_COUNTRY, SEARCH_FRAGMENT_CITY and SEARCH_FRAGMENT_CITY2 must match the cases in onActivityResult.
                startActivityForResult(intent, Const.SEARCH_FRAGMENT_COUNTRY);
                break;
            case R.id.et_city:
                intent = new Intent(getActivity(), LookupSearchActivity.class);
                intent.putExtra("method", "cityGet");
                // City lookups are filtered by the current country code; the city fields stay
                // disabled until that code is non-empty.
                intent.putExtra("country_code", getCountryCode());
                startActivityForResult(intent, Const.SEARCH_FRAGMENT_CITY);
                break;
            case R.id.et_city2:
                intent = new Intent(getActivity(), LookupSearchActivity.class);
                intent.putExtra("method", "cityGet");
                intent.putExtra("country_code", getCountryCode());
                startActivityForResult(intent, Const.SEARCH_FRAGMENT_CITY2);
                break;
            // Dates travel as epoch milliseconds, so the receiving screen reads them as long
            // extras.
            case R.id.btn_search:
                intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("cityId", getCityId());
                intent.putExtra("city2Id", getCity2Id());
                intent.putExtra("dateFrom", mDateFrom.getTime());
                intent.putExtra("dateTo", mDateTo.getTime());
                intent.putExtra("anyDates", getAnyDates());
                intent.putExtra("cityName", getCityName());
                intent.putExtra("city2Name", getCity2Name());
                intent.putExtra("countryName", getCountryName());
                intent.putExtra("vehicleType", getVehicleType());
                this.startActivity(intent);
                // The slide transition is applied only while the fragment still has an activity.
                if (getActivity() != null) {
                    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
                break;
            case R.id.et_datefrom_1:
                DatePickerDialog dateFromDialog = new DatePickerDialog(
                        getActivity(), new DateSetListener(id),
                        calendarFrom.get(Calendar.YEAR),
                        calendarFrom.get(Calendar.MONTH), calendarFrom.get(Calendar.DATE));
                // The earliest start date is tomorrow at the current time of day; opened on the
                // 10th, the picker blocks the 10th and earlier.
                Calendar calendarMin = Calendar.getInstance();
                calendarMin.add(Calendar.DATE, 1);
                dateFromDialog.getDatePicker().setMinDate(calendarMin.getTimeInMillis());
                dateFromDialog.setTitle("Select start date");
                dateFromDialog.show();
                break;
            case R.id.et_dateto_1:
                DatePickerDialog dateToDialog = new DatePickerDialog(
                        getActivity(), new DateSetListener(id),
                        calendarTo.get(Calendar.YEAR),
                        calendarTo.get(Calendar.MONTH), calendarTo.get(Calendar.DATE));
                // The earliest end date is the day after the chosen start; with a start on the
                // 15th, the picker begins at the 16th.
                calendarMin = Calendar.getInstance();
                calendarMin.setTime(calendarFrom.getTime());
                calendarMin.add(Calendar.DATE, 1);
                dateToDialog.getDatePicker().setMinDate(calendarMin.getTimeInMillis());
                dateToDialog.show();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed lookups leave every field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Const.SEARCH_FRAGMENT_COUNTRY:
                    if (data != null) {
                        setCountryName(data.getStringExtra("countryName"));
                        setCountryCode(data.getStringExtra("countyCode"));
                        // A new country clears both cities, because their ids came from the
                        // previous country; the search button then stays disabled until a city is
                        // chosen again.
                        setCityName(null);
                        setCity2Name(null);
                        setCityId(null);
                        setCity2Id(null);
                        setControlsValues();
                        setControlsEnabled();
                    }
                    break;
                case Const.SEARCH_FRAGMENT_CITY:
                    if (data != null) {
                        setCityName(data.getStringExtra("cityName"));
                        setCityId(data.getStringExtra("cityId"));
                        setControlsValues();
                        setControlsEnabled();
                    }
                    break;
                case Const.SEARCH_FRAGMENT_CITY2:
                    if (data != null) {
                        setCity2Name(data.getStringExtra("cityName"));
                        setCity2Id(data.getStringExtra("cityId"));
                        setControlsValues();
                        setControlsEnabled();
                    }
                    break;
            }
        }
    }

    /**
     * Formats both dates with the locale's medium date style and copies the calendar times into
     * the Date fields sent by the search button.
     */
    void setCalendarDates() {
        DateFormat fDate = DateFormat.getDateInstance(DateFormat.MEDIUM);

        mDateFrom = calendarFrom.getTime();
        eTDateFrom.setText(fDate.format(mDateFrom));

        mDateTo = calendarTo.getTime();
        eTDateTo.setText(fDate.format(mDateTo));
    }

    /**
     * Null names produce empty text fields, as after a country change.
     */
    private void setControlsValues() {
        mEditCountry.setText(getCountryName());
        mEditCity.setText(getCityName());
        mEditCity2.setText(getCity2Name());
    }

    /**
     * Both city fields need a non-empty country code. Search needs a city id, and for transfers
     * also a second city id. For example, with type 2, a city set and no second city, the button
     * is disabled; switching to type 0 enables it.
     */
    void setControlsEnabled() {
        mEditCity.setEnabled(getCountryCode() != null && getCountryCode().length() > 0);
        mEditCity2.setEnabled(getCountryCode() != null &&  getCountryCode().length() > 0);
        btnSearch.setEnabled(getCityId() != null &&
                getCityId().length() > 0 &&
                (
                        (getCity2Id() != null && getCity2Id().length() > 0) ||
                                (getVehicleType() != 2)
                )
        );
    }

    /**
     * Transfers show the second city and hide the end date; car, bike and any other value show the
     * end date and hide the second city.
     */
    void setControlsVisibility(){
        if (getVehicleType() == 0) {
            mTILayoutCity2.setVisibility(View.GONE);
            mTILayoutDateTo.setVisibility(View.VISIBLE);
        }
        else if (getVehicleType() == 1) {
            mTILayoutCity2.setVisibility(View.GONE);
            mTILayoutDateTo.setVisibility(View.VISIBLE);
        }
        else if (getVehicleType() == 2) {
            mTILayoutCity2.setVisibility(View.VISIBLE);
            mTILayoutDateTo.setVisibility(View.GONE);
        }
        else {
            mTILayoutCity2.setVisibility(View.GONE);
            mTILayoutDateTo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Remembers which date field opened the dialog, so one listener class serves both pickers.
     */
    class DateSetListener implements DatePickerDialog.OnDateSetListener {
        int id;

        DateSetListener(int id) {
            this.id = id;
        }

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {

            switch (id) {
                case R.id.et_datefrom_1:
                    // The month from the picker is zero-based, as Calendar expects, and the time
                    // of day stays as it was. If the new start is not before the end, the end
                    // moves to one day after it: with the end on the 12th, picking the 15th sets
                    // the end to the 16th.
                    calendarFrom.set(year, monthOfYear, dayOfMonth);
                    if(calendarFrom.getTimeInMillis() >= calendarTo.getTimeInMillis())
                    {
                        calendarTo.setTime(calendarFrom.getTime());
                        calendarTo.add(Calendar.DATE, 1);
                    }
                    setCalendarDates();
                    break;
                case R.id.et_dateto_1:
                    // No ordering check happens here; the dialog's minimum date already keeps the
                    // end after the start.
                    calendarTo.set(year, monthOfYear, dayOfMonth);
                    setCalendarDates();
                    break;
            }
        }
    }

    /**
     * Adds nothing to the default resume behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Host activities implement this to receive URIs passed through onButtonPressed.
     */
    public interface OnSearchFragmentInteractionListener {
        void onSearchFragmentInteraction(Uri uri);
    }
}
