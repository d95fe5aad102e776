/*
 * Screen for creating or editing a vehicle listing: it gathers location, make and model, specs,
 * three price tiers and up to six photos, then posts them all as one JSON payload to the server.
 * Location fields start from the activity's preferences. When editing, the passed car's owner data
 * replaces them, and onDestroy writes them back. Picker fields open other screens whose results
 * come back through onActivityResult, matched by request code. Saving runs in a fixed chain:
 * confirmation, a silent token fetch (UNI_AUTH_USER_UPDATE_CAR_INFO_LISTENER_ID) handled in onGetToken, photo encoding through Glide
 * and ConvertTask, then updateCarInfo's POST, whose reply (UN_REQ_UPDATE_CAR_INFO) returns the saved car to the
 * caller.
 */
package rent.localcars.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rent.localcars.App;
import rent.localcars.R;
import rent.localcars.model.Car;
import rent.localcars.model.City;
import rent.localcars.model.Country;
import rent.localcars.model.Currency;
import rent.localcars.model.Image;
import rent.localcars.model.Price;
import rent.localcars.model.User;
import rent.localcars.utils.Const;
import rent.localcars.utils.Helper;
import rent.localcars.utils.UniAuth;
import rent.localcars.utils.UniversalHttpRequest;
import rent.localcars.utils.adapters.ArrayAdapterFactory;
import rent.localcars.utils.adapters.CarGridViewImageAdapter;

/**
 * Acts as click, HTTP-response and token listener for its own requests, so each callback switches
 * on the request code the request was created with.
 */
public class AddCarActivity extends AppCompatActivity implements View.OnClickListener, UniversalHttpRequest.JsonListener, UniAuth.TokenListener {
    static final String LOG_TAG_BILLING = "AddCarActivityBilling";
    static final String LOG_TAG = "ADDCARACTIVITY";
    /**
     * The cap applies only when the user picks photos; images already on an edited car are added
     * to the list without this check.
     */
    static final int MAX_IMAGES_COUNT = 6;
    /**
     * Values 0, 1 and 2 select which controls setControlsValues hides and which fields
     * CheckMandatoryFields requires. It is read from the intent extra and replaced by the edited
     * car's own type.
     */
    int mVehicleType;
    ProgressDialog mProgressDialog;
    UniversalHttpRequest mUniRequest;
    /**
     * Stays -1 only when the intent has no extras at all; with extras but no position key, getInt
     * yields 0. It is returned unchanged to the caller together with the saved car.
     */
    int mPosition = -1;
    /**
     * Holds the car being edited, or a fresh Car for a new listing. updateCarInfo writes every
     * form value into it before serializing, and a successful server reply replaces it.
     */
    Car mCar;
    private String mCountryName;
    /**
     * Starts empty, but onCreate overwrites it from preferences, where the default is null, so
     * every check tests for both null and empty.
     */
    private String mCountryCode = "";
    private String mCityName;
    private String mCityId;
    private String mCity2Name;
    private String mCity2Id;
    private String mCurrency;
    private String mMakeName;
    private String mModelName;
    private String mAddress;
    /**
     * Zero means no selection. CheckMandatoryFields treats a make id of 0 or less as missing, and
     * setControlsEnabled keeps the model picker disabled until it is set.
     */
    private int mMakeId = 0;
    private int mModelId = 0;
    private int mTransmission;
    /**
     * Holds 0 or 1, mirroring the air-conditioning switch through its listener.
     */
    private int mAirConditioning = 1;
    /**
     * 1 while the publish switch is on. On save it is copied into the car's state, where the
     * delete path uses 2 instead.
     */
    private int mPublish;
    private double mLatitude;
    private double mLongitude;
    private EditText mEditMake;
    private EditText mEditModel;
    private EditText mEditCity;
    private EditText mEditCity2;
    private EditText mEditPrice1;
    private EditText mEditPrice2;
    private EditText mEditPrice3;
    private EditText mEditEngine;
    private EditText mEditLicensePlate;
    private EditText mEditCountry;
    private EditText mEditAddress;
    private EditText mEditAdditionalInfo;
    private TextView mCurrencyTextView;
    private TextView mManualTextView;
    private TextView mAutomaticTextView;
    private Spinner mFuelSpinner;
    private Spinner mDoorsSpinner;
    private Spinner mSeatsSpinner;
    private SwitchCompat mTransmissionSwitchCompat;
    private SwitchCompat mAirCondSwitchCompat;
    private SwitchCompat mPublishSwitchCompat;
    private Button mSaveButton;
    private Button mDeleteButton;
    private Button mAdButton1;
    private Button mAdButton2;

    CarGridViewImageAdapter mAdapter;
    private GridView mGridView;
    /**
     * Photo sources shown in the grid: content URIs picked by the user plus URLs parsed from an
     * edited car's images. Every change to it is followed by notifyDataSetChanged on the adapter
     * built over this list.
     */
    private List<Uri> mUriList = new ArrayList<>();


    /**
     * Encoded JPEGs appended by ConvertTask. It is recreated empty at each save attempt, and its
     * size reaching the size of mUriList signals that all photos are ready.
     */
    private List<String> mBase64List;
    /**
     * Tells updateCarInfo whether to start photo conversion or to build and send the payload;
     * reset to false at each save.
     */
    boolean mBase64Converted = false;

    /**
     * Blocks repeated Save or Delete taps while a request is in flight; cleared after the update
     * response or its error.
     */
    boolean mSaving = false;
    boolean mPhotoEdited = false;

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public void setCountryName(String countryName) {
        mCountryName = countryName;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public String getCityName() {
        return mCityName;
    }

    public void setCityName(String cityName) {
        mCityName = cityName;
    }

    public String getCityId() {
        return mCityId;
    }

    public void setCityId(String cityId) {
        mCityId = cityId;
    }

    public String getCity2Name() {
        return mCity2Name;
    }

    public void setCity2Name(String cityName) {
        mCity2Name = cityName;
    }

    public String getCity2Id() {
        return mCity2Id;
    }

    public void setCity2Id(String cityId) {
        mCity2Id = cityId;
    }

    public String getMakeName() {
        return mMakeName;
    }

    public void setMakeName(String makeName) {
        mMakeName = makeName;
    }

    public int getMakeId() {
        return mMakeId;
    }

    public void setMakeId(int makeId) {
        mMakeId = makeId;
    }

    public int getModelId() {
        return mModelId;
    }

    public void setModelId(int modelId) {
        mModelId = modelId;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public int getTransmission() {
        return mTransmission;
    }

    public void setTransmission(int transmission) {
        mTransmission = transmission;
    }

    public int getAirConditioning() {
        return mAirConditioning;
    }

    public void setAirConditioning(int airConditioning) {
        mAirConditioning = airConditioning;
    }

    public boolean isSaving() {
        return mSaving;
    }

    public void setSaving(boolean saving) {
        mSaving = saving;
    }

    public int getPublish() {
        return mPublish;
    }

    public void setPublish(int publish) {
        mPublish = publish;
    }

    public boolean isPhotoEdited() {
        return mPhotoEdited;
    }

    public void setPhotoEdited(boolean photoEdited) {
        mPhotoEdited = photoEdited;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double mLatitude) {
        this.mLatitude = mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double mLongitude) {
        this.mLongitude = mLongitude;
    }

    public int getVehicleType() {
        return mVehicleType;
    }

    public void setVehicleType(int mVehicleType) {
        this.mVehicleType = mVehicleType;
    }

    /**
     * Copies the selection fields into their views and hides controls by vehicle type. It only
     * ever hides, so calling it again after each picker result is harmless.
     */
    private void setControlsValues() {
        mEditCountry.setText(getCountryName());
        mEditCity.setText(getCityName());
        mEditCity2.setText(getCity2Name());
        mEditMake.setText(getMakeName());
        mEditModel.setText(getModelName());
        mCurrencyTextView.setText(getCurrency());
        mEditAddress.setText(getAddress());

        // City2 is hidden for types 0 and 1, so it shows only for other types; for type 2
        // CheckMandatoryFields also requires it.
        if (getVehicleType() == 0 || getVehicleType() == 1)
            findViewById(R.id.til_city2).setVisibility(View.GONE);

        // Types 1 and 2 drop the transmission, fuel, seats, doors and air-conditioning controls.
        // updateCarInfo still writes these values into the car from the controls' current state.
        if (getVehicleType() == 1 || getVehicleType() == 2) {
            findViewById(R.id.tv_transmission).setVisibility(View.GONE);
            findViewById(R.id.tv_manual).setVisibility(View.GONE);
            findViewById(R.id.tv_automatic).setVisibility(View.GONE);
            mTransmissionSwitchCompat.setVisibility(View.GONE);
            findViewById(R.id.tv_fuel).setVisibility(View.GONE);
            mFuelSpinner.setVisibility(View.GONE);
            mSeatsSpinner.setVisibility(View.GONE);
            findViewById(R.id.tv_seats).setVisibility(View.GONE);
            mDoorsSpinner.setVisibility(View.GONE);
            findViewById(R.id.cs_tv_doors).setVisibility(View.GONE);
            mAirCondSwitchCompat.setVisibility(View.GONE);
        }
        // Type 2 also drops make, model, engine, plate, address, the second and third price rows
        // and the first price label, matching the checks CheckMandatoryFields skips for that type.
        if (getVehicleType() == 2) {
            findViewById(R.id.til_car_brand).setVisibility(View.GONE);
            findViewById(R.id.til_car_model).setVisibility(View.GONE);
            findViewById(R.id.til_engine).setVisibility(View.GONE);
            findViewById(R.id.til_license_plate).setVisibility(View.GONE);
            findViewById(R.id.rl_address).setVisibility(View.GONE);
            findViewById(R.id.ll_price2).setVisibility(View.GONE);
            findViewById(R.id.ll_price3).setVisibility(View.GONE);
            findViewById(R.id.tv_price1).setVisibility(View.GONE);
        }
    }

    /**
     * Fills the form from the edited car and syncs the mirrored fields (transmission, air
     * conditioning, currency, make), so a save without changes sends the same values back.
     */
    private void setControlsValuesFromCar() {
        mEditMake.setText(mCar.getMake());
        mEditModel.setText(mCar.getModel());
        mEditEngine.setText(mCar.getEngine());
        mEditLicensePlate.setText(mCar.getLicensePlate());

        // Transmission may be null on the car; in that case the switch keeps its layout state and
        // mTransmission stays 0.
        if (mCar.getTransmission() != null) {
            mTransmissionSwitchCompat.setChecked(mCar.getTransmission() == 1);
            setTransmission(mCar.getTransmission());
        }
        setAirConditioning(mCar.getAirCondition());
        mAirCondSwitchCompat.setChecked(mCar.getAirCondition() == 1);

        // Only state 1 turns the publish switch on. When this changes the switch, the listener set
        // in onCreate updates mPublish.
        mPublishSwitchCompat.setChecked(mCar.getState() == 1);

        // Fuel is restored by index because updateCarInfo saves the selected position. Doors and
        // seats are restored by matching text because they are saved as the selected item's text.
        ArrayAdapter<CharSequence> fuelAdapter = ArrayAdapter.createFromResource(this, R.array.fuel_list, android.R.layout.simple_spinner_item);
        fuelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFuelSpinner.setAdapter(fuelAdapter);
        mFuelSpinner.setSelection(mCar.getFuel());

        ArrayAdapter<CharSequence> doorsAdapter = ArrayAdapter.createFromResource(this, R.array.doors_list, android.R.layout.simple_spinner_item);
        doorsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDoorsSpinner.setAdapter(doorsAdapter);
        int doorsSpinnerPosition = doorsAdapter.getPosition(mCar.getDoors());
        mDoorsSpinner.setSelection(doorsSpinnerPosition);

        ArrayAdapter<CharSequence> seatsAdapter = ArrayAdapter.createFromResource(this, R.array.seats_list, android.R.layout.simple_spinner_item);
        seatsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSeatsSpinner.setAdapter(seatsAdapter);
        int seatsSpinnerPosition = seatsAdapter.getPosition(mCar.getSeats());
        mSeatsSpinner.setSelection(seatsSpinnerPosition);

        List<TextView> pricesTextViewList = new ArrayList<>();
        pricesTextViewList.add(mEditPrice1);
        pricesTextViewList.add(mEditPrice2);
        pricesTextViewList.add(mEditPrice3);

        // Prices fill the three edit fields in list order, so the first price lands in
        // mEditPrice1. The first price's currency also replaces the currency taken from the
        // owner's country in onCreate.
        List<Price> carPrices = mCar.getPrices();
        for (int i = 0; i < carPrices.size(); i++) {
            pricesTextViewList.get(i).setText(String.valueOf(carPrices.get(i).getPrice()));
            if (i == 0) {
                mCurrencyTextView.setText(carPrices.get(0).getCurrency());
                setCurrency(carPrices.get(0).getCurrency());
            }
        }

        // The make and model names are set together with the id so that the later
        // setControlsValues call shows them.
        if (mCar.getMakeId() != null) {
            setMakeId(mCar.getMakeId());
            setMakeName(mCar.getMake());
            setModelName(mCar.getModel());
        }

        // Server image URLs go into the same list as picked photos. convertImagesToBase64 later
        // prefixes the server URL to those containing /pic/ and re-encodes them as well.
        if (mCar.getImages() != null) {
            for (Image image : mCar.getImages()) {
                Uri imageUri = Uri.parse(image.getUrl());
                mUriList.add(imageUri);
                Log.d(LOG_TAG, " ничего не понятно " + imageUri.toString());
            }
            mAdapter.notifyDataSetChanged();
            // The grid height is fixed here because there are now images to show.
            SetGridViewSize();
        }


        mEditAdditionalInfo.setText(mCar.getAdditionalInfo());
    }

    /**
     * City pickers need a country code because they pass it to the lookup. The price fields follow
     * the first city field, and the model picker needs a chosen make id. For example, with no
     * country chosen both cities and all three prices are disabled.
     */
    void setControlsEnabled() {
        mEditCity.setEnabled(getCountryCode() != null && getCountryCode().length() > 0);
        mEditCity2.setEnabled(getCountryCode() != null && getCountryCode().length() > 0);

        mEditPrice1.setEnabled(mEditCity.isEnabled());
        mEditPrice2.setEnabled(mEditCity.isEnabled());
        mEditPrice3.setEnabled(mEditCity.isEnabled());

        mEditModel.setEnabled(getMakeId() != 0);
    }

    /**
     * Order matters: preferences load first, a passed car then overrides them, and only then do
     * setControlsValues and setControlsEnabled render the final state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_car);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(R.string.aca_title);
        }

        // getPreferences is private to this activity. The same keys are written in onDestroy, so a
        // new listing starts with the last used location.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        setCountryName(prefs.getString("countryNameAddCar", null));
        setCountryCode(prefs.getString("countryCodeAddCar", null));
        setCityName(prefs.getString("cityNameAddCar", null));
        setCityId(prefs.getString("cityIdAddCar", null));
        setCity2Name(prefs.getString("city2NameAddCar", null));
        setCity2Id(prefs.getString("city2IdAddCar", null));
        setAddress(prefs.getString("addressAddCar", null));
        setCurrency(prefs.getString("currencyAddCar", null));
        // Coordinates are kept as floats in preferences, so they come back with float precision.
        setLatitude(prefs.getFloat("latitude", 0));
        setLongitude(prefs.getFloat("longitude", 0));

        // Non-cancelable dialog shown during network calls; every response and error callback
        // dismisses it first.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));

        mEditMake = findViewById(R.id.et_car_brand);
        mEditMake.setOnClickListener(this);

        mEditModel = findViewById(R.id.et_car_model);
        mEditModel.setOnClickListener(this);

        mEditCountry = findViewById(R.id.et_country); //countryEditText
        mEditCountry.setOnClickListener(this);

        mEditCity = findViewById(R.id.et_city); //city1EditText
        mEditCity.setOnClickListener(this);

        mEditCity2 = findViewById(R.id.et_city2);
        mEditCity2.setOnClickListener(this);

        mEditAddress = findViewById(R.id.et_address); //addressEditText

        mCurrencyTextView = findViewById(R.id.tv_currency); //currencyTextView

        mEditPrice1 = findViewById(R.id.et_price1); //price1EditText
        mEditPrice2 = findViewById(R.id.et_price2); //price2EditText
        mEditPrice3 = findViewById(R.id.et_price3); //price3EditText

        mEditEngine = findViewById(R.id.et_engine); //engineEditText
        mFuelSpinner = findViewById(R.id.sp_fuel); //fuelSpinner
        mDoorsSpinner = findViewById(R.id.sp_doors); //doorsSpinner
        mSeatsSpinner = findViewById(R.id.sp_seats); //seatsSpinner

        mSaveButton = findViewById(R.id.btn_update_car); //uploadCarButton
        mSaveButton.setOnClickListener(this);
        mDeleteButton = findViewById(R.id.btn_delete_car);
        mDeleteButton.setOnClickListener(this);

        mAutomaticTextView = findViewById(R.id.tv_automatic);
        mManualTextView = findViewById(R.id.tv_manual);

        mTransmissionSwitchCompat = findViewById(R.id.sw_transmission);
        // Checked stores 1 and darkens the automatic label; unchecked stores 0 and darkens the
        // manual label.
        mTransmissionSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    setTransmission(1);
                    mAutomaticTextView.setTextColor(getResources().getColor(R.color.colorBlack));
                    mManualTextView.setTextColor(getResources().getColor(R.color.colorDarkerGray));
                } else {
                    setTransmission(0);
                    mAutomaticTextView.setTextColor(getResources().getColor(R.color.colorDarkerGray));
                    mManualTextView.setTextColor(getResources().getColor(R.color.colorBlack));
                }

            }
        }); //transmissionSwitchCompat sw_transmission

        mAirCondSwitchCompat = findViewById(R.id.sw_air_conditioning);
        // Stores 1 or 0 and dims the switch's own text when it is off.
        mAirCondSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    setAirConditioning(1);
                    mAirCondSwitchCompat.setTextColor(getResources().getColor(R.color.colorBlack));
                } else {
                    setAirConditioning(0);
                    mAirCondSwitchCompat.setTextColor(getResources().getColor(R.color.colorDarkerGray));
                }

            }
        }); //airCondSwitchCompat

        mPublishSwitchCompat = findViewById(R.id.sw_publish);
        // Sets mPublish to 1 or 0, which decides both the car's saved state and whether the full
        // mandatory checks run.
        mPublishSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    setPublish(1);
                    mPublishSwitchCompat.setTextColor(getResources().getColor(R.color.colorBlack));
                } else {
                    setPublish(0);
                    mPublishSwitchCompat.setTextColor(getResources().getColor(R.color.colorDarkerGray));
                }

            }
        }); //mPublishSwitchCompat

        mEditLicensePlate = findViewById(R.id.et_license_plate); //licenceEditText
        mEditAdditionalInfo = findViewById(R.id.et_additional_info); //descriptionEditText

        findViewById(R.id.fab_add_photo).setOnClickListener(this);

        mGridView = findViewById(R.id.gv_photos);
        // The adapter receives mUriList and thumbnail sizes of 640 by 640, the same size Glide
        // uses when encoding for upload.
        mAdapter = new CarGridViewImageAdapter(mUriList, this, Const.CAR_IMAGE_WIDTH, Const.CAR_IMAGE_HEIGHT);
        mGridView.setAdapter(mAdapter);


        Intent intent = getIntent();
        Bundle args = intent.getExtras();

        // Read before the car so that an edited car's own type can replace it below.
        setVehicleType(intent.getIntExtra("vehicleType", 0));

        if (args != null) {
            // A Serializable car in the extras switches the screen to edit mode; the position is
            // returned with the result.
            mCar = (Car) args.getSerializable("car");
            mPosition = args.getInt("position");
        }


        if (mCar != null) {
            // The owner's country, city, address and currency override the preference values
            // loaded above. City2 is replaced only when the owner has one; otherwise the stored
            // value remains.
            setCountryCode(mCar.getUser().getCountry().getCode());
            setCountryName(mCar.getUser().getCountry().getName());
            setCityName(mCar.getUser().getCity().getName());
            setCityId(mCar.getUser().getCity().getCity_id());
            if (mCar.getUser().getCity2() != null) {
                setCity2Name(mCar.getUser().getCity2().getName());
                setCity2Id(mCar.getUser().getCity2().getCity_id());
            }
            setAddress(mCar.getUser().getAddress());
            setCurrency(mCar.getUser().getCountry().getCurrency().getCode1());
            // Missing coordinates and vehicle type fall back to 0 through
            // Helper.getValueOrDefault.
            setLatitude(Helper.getValueOrDefault(mCar.getLatitude(), 0.0));
            setLongitude(Helper.getValueOrDefault(mCar.getLongitude(), 0.0));
            setVehicleType(Helper.getValueOrDefault(mCar.getVehicleType(), 0));

            setControlsValuesFromCar();

        } else {
            // Defaults for a new listing: transmission 1, air conditioning on, unpublished. Only
            // the fields are set here, not the switches.
            mCar = new Car();

            setTransmission(1);
            setAirConditioning(1);
            setPublish(0);
        }

        Button mapsSelectButton = findViewById(R.id.btn_maps_select);
        mapsSelectButton.setOnClickListener(this);

        setControlsValues();
        setControlsEnabled();
    }

    /**
     * Persists the location fields so the next new listing starts from them, including after
     * editing an existing car. Address and currency are read from their views rather than from the
     * fields, so typed address text is kept.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("countryNameAddCar", getCountryName());
        editor.putString("countryCodeAddCar", getCountryCode());
        editor.putString("cityNameAddCar", getCityName());
        editor.putString("cityIdAddCar", getCityId());
        editor.putString("city2NameAddCar", getCity2Name());
        editor.putString("city2IdAddCar", getCity2Id());
        editor.putString("addressAddCar", mEditAddress.getText().toString());
        editor.putString("currencyAddCar", mCurrencyTextView.getText().toString());
        editor.putFloat("latitude", (float) getLatitude());
        editor.putFloat("longitude", (float) getLongitude());
        Log.d(LOG_TAG, mEditAddress.getText().toString());
        editor.apply();
    }

    /**
     * The up arrow closes the screen with a slide animation; super still runs afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the save chain. It sets mSaving so repeated taps are ignored, clears any previous
     * photo encodings, and requests a token silently with code UNI_AUTH_USER_UPDATE_CAR_INFO_LISTENER_ID, which onGetToken routes to
     * updateCarInfo.
     */
    void saveAfterConfirm(){
        setSaving(true);
        mBase64Converted = false;
        mBase64List = new ArrayList<>();
        mUniRequest = new UniAuth(AddCarActivity.this, this, AddCarActivity.this, Const.UNI_AUTH_USER_UPDATE_CAR_INFO_LISTENER_ID).uniLoginSilent(true);
    }

    /**
     * Picker fields launch LookupSearchActivity with a method name, and onActivityResult matches
     * each request code.
     */
    @Override
    public void onClick(View view) {
        Log.d(LOG_TAG, "onClick");
        switch (view.getId()) {
            case R.id.et_country:
                Intent countryIntent = new Intent(AddCarActivity.this, LookupSearchActivity.class);
                countryIntent.putExtra("method", "countryGet");
                startActivityForResult(countryIntent, Const.ADD_CAR_ACTIVITY_COUNTRY);
                break;
            case R.id.et_city:
                Intent cityIntent = new Intent(AddCarActivity.this, LookupSearchActivity.class);
                cityIntent.putExtra("method", "cityGet");
                // City lookups are scoped by the selected country code; setControlsEnabled keeps
                // these fields disabled until a code exists.
                cityIntent.putExtra("country_code", getCountryCode());
                startActivityForResult(cityIntent, Const.ADD_CAR_ACTIVITY_CITY);
                break;
            case R.id.et_city2:
                Intent city2Intent = new Intent(AddCarActivity.this, LookupSearchActivity.class);
                city2Intent.putExtra("method", "cityGet");
                city2Intent.putExtra("country_code", getCountryCode());
                startActivityForResult(city2Intent, Const.ADD_CAR_ACTIVITY_CITY2);
                break;
            case R.id.et_car_brand:
                Intent makeIntent = new Intent(AddCarActivity.this, LookupSearchActivity.class);
                makeIntent.putExtra("method", "carMakeGet");
                makeIntent.putExtra("vehicleType", getVehicleType());
                startActivityForResult(makeIntent, Const.ADD_CAR_ACTIVITY_MAKE);
                break;
            case R.id.et_car_model:
                Intent modelIntent = new Intent(AddCarActivity.this, LookupSearchActivity.class);
                modelIntent.putExtra("method", "carModelGet");
                // Model lookup is scoped by the chosen make id, sent as text.
                modelIntent.putExtra("car_make_id", String.valueOf(getMakeId()));
                modelIntent.putExtra("vehicleType", getVehicleType());
                startActivityForResult(modelIntent, Const.ADD_CAR_ACTIVITY_MODEL);
                break;
            // Multiple selection is requested. When Google Photos is installed the intent targets
            // it directly; otherwise a chooser is shown.
            case R.id.fab_add_photo:
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                if (App.isGooglePhotosInstalled(this))
                    intent.setPackage("com.google.android.apps.photos");
                else
                    intent = Intent.createChooser(intent, getText(R.string.select_pictures));
                startActivityForResult(intent, Const.ADD_CAR_ACTIVITY_PHOTO);
                break;
            case R.id.btn_maps_select:
                Log.d(LOG_TAG, getLatitude() + " " + getLongitude());
                Intent mapsIntent = new Intent(AddCarActivity.this, MapsActivity.class);
                // The map starts from a city-and-country string and the current coordinates; its
                // result comes back under MAPS_ACTIVITY.
                mapsIntent.putExtra("address", getCityName() + ", " + getCountryName());
                mapsIntent.putExtra("latitude", getLatitude());
                mapsIntent.putExtra("longitude", getLongitude());
                startActivityForResult(mapsIntent, Const.MAPS_ACTIVITY);
                break;
            case R.id.btn_update_car:
                // Validation runs first. The car's state is set from the publish flag before any
                // dialog, so every Save also overwrites a state of 2 left by a declined delete.
                if (!isSaving()) {
                    if (CheckMandatoryFields()) {
                        mCar.setState(getPublish());
                        // Publishing asks for confirmation; saving an unpublished car goes
                        // straight through.
                        if (getPublish() == 1) {
                            new AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.confirmation))
                                    .setMessage(getString(R.string.save_and_publish))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            saveAfterConfirm();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();
                        }else{
                            saveAfterConfirm();
                        }
                    }
                }
                break;
            case R.id.btn_delete_car:
                // Delete applies only to a car that already has a server id. It reuses the save
                // chain with state 2, which the response handler reports as deleted.
                if (!isSaving() && mCar.getId() != null) {
                    mCar.setState(2);
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.confirmation))
                            .setMessage(getString(R.string.delete_car))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    saveAfterConfirm();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
                break;
        }
    }


    /**
     * Non-OK results, such as a cancelled picker, are ignored, and each case also ignores a
     * missing data intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == AddCarActivity.RESULT_OK) {
            switch (requestCode) {
                // A new country clears both cities, since they were chosen within the old
                // country's lookup, and brings its own currency.
                case Const.ADD_CAR_ACTIVITY_COUNTRY:
                    if (data != null) {
                        setCountryName(data.getStringExtra("countryName"));
                        setCountryCode(data.getStringExtra("countyCode"));
                        setCurrency(data.getStringExtra("countryCurrency"));
                        setCityName(null);
                        setCityId(null);
                        setCity2Name(null);
                        setCity2Id(null);
                        setControlsValues();
                        setControlsEnabled();
                    }
                    break;
                case Const.ADD_CAR_ACTIVITY_CITY:
                    if (data != null) {
                        setCityName(data.getStringExtra("cityName"));
                        setCityId(data.getStringExtra("cityId"));
                        setControlsValues();
                        setControlsEnabled();
                    }
                    break;
                case Const.ADD_CAR_ACTIVITY_CITY2:
                    if (data != null) {
                        setCity2Name(data.getStringExtra("cityName"));
                        setCity2Id(data.getStringExtra("cityId"));
                        setControlsValues();
                        setControlsEnabled();
                    }
                    break;
                // A new make clears the model name and id, and setControlsEnabled then enables the
                // model picker.
                case Const.ADD_CAR_ACTIVITY_MAKE:
                    if (data != null) {
                        setMakeName(data.getStringExtra("carMakeName"));
                        setMakeId(data.getIntExtra("carMakeId", 0));
                        setModelName(null);
                        setModelId(0);
                        setControlsValues();
                        setControlsEnabled();
                    }
                    break;
                case Const.ADD_CAR_ACTIVITY_MODEL:
                    if (data != null) {
                        setModelName(data.getStringExtra("carModelName"));
                        setModelId(data.getIntExtra("carModelId", 0));
                        setControlsValues();
                        setControlsEnabled();
                    }
                    break;
                // Multi-selection arrives as ClipData and a single pick as getData; both stop
                // adding at MAX_IMAGES_COUNT. For example, with 4 photos already present and 5
                // picked, only the first 2 are added.
                case Const.ADD_CAR_ACTIVITY_PHOTO:
                    if (data != null) {
                        Log.d(LOG_TAG, "загрузка фото");
                        SetGridViewSize();
                        if (data.getClipData() != null) {
                            Log.d(LOG_TAG, data.getClipData().getItemCount() + "");
                            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                                Log.d(LOG_TAG, data.getClipData().getItemAt(i).getUri() + "");
                                if (mUriList.size() < MAX_IMAGES_COUNT)
                                    mUriList.add(data.getClipData().getItemAt(i).getUri());
                            }
                        } else if (data.getData() != null && mUriList.size() < MAX_IMAGES_COUNT) {
                            Uri imageUri = data.getData();
                            Log.d(LOG_TAG, imageUri.toString());
                            mUriList.add(imageUri);
                        }
                        // Marked edited even when nothing was added because the cap was already
                        // reached.
                        setPhotoEdited(true);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                // The map result updates the address and coordinates; setControlsEnabled is not
                // called since these enable nothing.
                case Const.MAPS_ACTIVITY:
                    if (data != null) {
                        setAddress(data.getStringExtra("address"));
                        setLatitude(data.getDoubleExtra("latitude", 0));
                        setLongitude(data.getDoubleExtra("longitude", 0));
                        setControlsValues();
                    }
                    break;
            }
        }
    }

    /**
     * Wraps each encoded image as an object with a single b64data key, in mBase64List order; an
     * empty list gives an empty array.
     */
    JSONArray getImageBase64JsonArray() {
        JSONArray result = new JSONArray();

        for (String b64 : mBase64List) {
            Map json = new HashMap();
            json.put("b64data", b64);
            result.put(new JSONObject(json));
        }
        return result;
    }

    /**
     * Starts one asynchronous Glide load per URI, scaled and center-cropped to 640 by 640.
     * Relative /pic/ paths from existing images are first made absolute with the server URL. Each
     * ready bitmap is encoded in its own ConvertTask, whose completion check triggers the upload;
     * a load that fails ends the save.
     */
    void convertImagesToBase64(final FirebaseUser firebaseUser, final String token) {
        for (Uri uri : mUriList) {
            if (uri.toString().contains("/pic/"))
                    uri = Uri.parse(getString(R.string.server_url) + uri.toString());
            Log.d(LOG_TAG, " convertImagesToBase64 " + uri.toString());
            Glide.with(this)
                    .asBitmap()
                    .load(uri)
                    .apply(new RequestOptions().override(Const.CAR_IMAGE_WIDTH, Const.CAR_IMAGE_HEIGHT).centerCrop())
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            new ConvertTask(firebaseUser, token, resource).execute();
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // A photo that cannot be loaded ends the save: the count would never match.
                            mProgressDialog.dismiss();
                            setSaving(false);
                            Toast.makeText(AddCarActivity.this, "Error", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Fetches the signed-in user's profile with code UN_REQ_GET_USER_INFO; onGetJsonResponse uses it to prefill
     * country, cities, currency and address.
     */
    void userGetInfo(FirebaseUser firebaseUser, String token) {
        Log.d(LOG_TAG, "вход в userGetInfo");

        mProgressDialog.show();

        mUniRequest = new UniversalHttpRequest(AddCarActivity.this, Const.UN_REQ_GET_USER_INFO, AddCarActivity.this);
        Map<String, String> requestMap = new HashMap<String, String>();
        requestMap.put("method", "userGetInfo");
        requestMap.put("firebase_id", firebaseUser.getUid());
        requestMap.put("token", token);
        mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.GET, requestMap);
    }

    /**
     * Called twice when there are photos: first it only starts conversion and returns, then
     * ConvertTask calls it again with mBase64Converted set. Without photos it builds and sends the
     * payload at once.
     */
    void updateCarInfo(FirebaseUser firebaseUser, final String token) {
        mProgressDialog.show();
        Log.d(LOG_TAG, "вход в updateCarInfo");

        if (!mBase64Converted && mUriList.size() > 0) {
            Log.d(LOG_TAG, "конвертация фото");
            convertImagesToBase64(firebaseUser,token);
            return;
        }
        // Owner data is rebuilt from the Firebase account and the current form, so the car's user
        // carries this screen's location choices.
        User u = new User();
        u.setFirebase_id(firebaseUser.getUid());
        u.setName(firebaseUser.getDisplayName());
        u.setCountry(new Country(getCountryName(), getCountryCode(), new Currency(getCurrency())));
        u.setCity(new City(getCityName(), getCityId(), getCountryCode()));
        u.setCity2(new City(getCity2Name(), getCity2Id(), getCountryCode()));
        u.setAddress(mEditAddress.getText().toString());

        if (firebaseUser.getPhotoUrl() != null)
            u.setPhotoUrl(firebaseUser.getPhotoUrl().toString());

        // Each non-empty price field becomes a Price whose first two arguments are 1 and 3, 4 and
        // 7, or 8 and 999. The text must parse as an integer, or Integer.valueOf throws. Empty
        // fields produce no entry, so an unpublished car may carry fewer than three prices.
        List<Price> prices = new ArrayList<>();

        if (mEditPrice1.getText() != null && !mEditPrice1.getText().toString().equals(""))
            prices.add(new Price(1, 3, Integer.valueOf(mEditPrice1.getText().toString()), getCurrency()));

        if (mEditPrice2.getText() != null && !mEditPrice2.getText().toString().equals(""))
            prices.add(new Price(4, 7, Integer.valueOf(mEditPrice2.getText().toString()), getCurrency()));

        if (mEditPrice3.getText() != null && !mEditPrice3.getText().toString().equals(""))
            prices.add(new Price(8, 999, Integer.valueOf(mEditPrice3.getText().toString()), getCurrency()));

        mCar.setMake(getMakeName());
        mCar.setMakeId(getMakeId());
        mCar.setModel(getModelName());
        mCar.setCityId(getCityId());
        mCar.setCity2Id(getCity2Id());
        mCar.setTransmission(getTransmission());
        mCar.setEngine(mEditEngine.getText().toString());
        mCar.setLicensePlate(mEditLicensePlate.getText().toString());
        // Fuel is stored as the spinner index, while doors and seats are stored as the selected
        // item's text.
        mCar.setFuel(mFuelSpinner.getSelectedItemPosition());
        mCar.setDoors(mDoorsSpinner.getSelectedItem().toString());
        mCar.setSeats(mSeatsSpinner.getSelectedItem().toString());
        mCar.setAirCondition(getAirConditioning());
        mCar.setAdditionalInfo(mEditAdditionalInfo.getText().toString());
        mCar.setUser(u);
        mCar.setPrices(prices);
        mCar.setLatitude(getLatitude());
        mCar.setLongitude(getLongitude());
        mCar.setVehicleType(getVehicleType());
        mCar.setColor(0);


        // Payload shape: a data object wrapping the token, the car object and an images array.
        // total_price and unavailable_dates are removed from the serialized car before sending.
        String carJsonString = new Gson().toJson(mCar);

        JSONObject dataContainer = new JSONObject();

        JSONObject dataJsonObject = null;
        try {
            dataJsonObject = new JSONObject()
                    .put("token", token)
                    .put("car", new JSONObject(carJsonString));

            dataJsonObject.getJSONObject("car").remove("total_price");
            dataJsonObject.getJSONObject("car").remove("unavailable_dates");
            dataJsonObject.put("images",getImageBase64JsonArray());
            dataContainer.put("data", dataJsonObject);
        } catch (JSONException e) {
            // On a JSONException the stack trace is printed and the container built so far is
            // still sent.
            e.printStackTrace();
        }

        Log.d(LOG_TAG, dataContainer.toString());

        // Sent as the form field data with method carUpdateInfo; the reply arrives in
        // onGetJsonResponse under UN_REQ_UPDATE_CAR_INFO.
        mUniRequest = new UniversalHttpRequest(AddCarActivity.this, Const.UN_REQ_UPDATE_CAR_INFO, AddCarActivity.this);
        Map<String, String> requestMap = new HashMap<String, String>();
        requestMap.put("method", "carUpdateInfo");
        requestMap.put("data", dataContainer.toString());
        mUniRequest.makeRequest(Const.HTTP_URL_DO, Request.Method.POST, requestMap);
    }

    /**
     * Token callback from UniAuth. The current Firebase user is read here and passed on with the
     * token: UNI_AUTH_USER_UPDATE_CAR_INFO_LISTENER_ID continues the save chain, and UNI_AUTH_ID loads the user profile.
     */
    @Override
    public void onGetToken(String token, int requestCode) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        switch (requestCode) {
            case Const.UNI_AUTH_ID:
                userGetInfo(firebaseUser, token);
                break;
            case Const.UNI_AUTH_USER_UPDATE_CAR_INFO_LISTENER_ID:
                updateCarInfo(firebaseUser, token);
                break;
        }

    }

    /**
     * The dialog is dismissed before parsing, so it closes on every reply. Gson is built with
     * ArrayAdapterFactory for both list parses below.
     */
    @Override
    public void onGetJsonResponse(String response, int requestCode) {
        java.lang.reflect.Type listType;
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new ArrayAdapterFactory())
                .create();
        mProgressDialog.dismiss();
        switch (requestCode) {
            case Const.UN_REQ_GET_USER_INFO:
                listType = new TypeToken<List<User>>() {
                }.getType();
                List<User> userList = gson.fromJson(response, listType);

                // Only the first user is used. Its country, cities and currency replace the
                // current selections, and its address goes straight into the address field.
                if (userList != null && userList.size() > 0) {
                    Country c = userList.get(0).getCountry();
                    City city = userList.get(0).getCity();
                    setCountryCode(c.getCode());
                    setCountryName(c.getName());
                    setCityId(city.getCity_id());
                    setCityName(city.getName());
                    City city2 = userList.get(0).getCity2();
                    setCountryCode(c.getCode());
                    setCountryName(c.getName());
                    // City2 keeps its previous value when the profile has none.
                    if (city2 != null) {
                        setCity2Id(city2.getCity_id());
                        setCity2Name(city2.getName());
                    }

                    Log.d(LOG_TAG, response);

                    Currency currency = c.getCurrency();
                    if (currency != null)
                        setCurrency(currency.getCode1());

                    setControlsValues();
                    setControlsEnabled();
                    mEditAddress.setText(userList.get(0).getAddress());
                }
                break;
            // The reply is an array whose first element carries result.code and result.message;
            // code 0 means success.
            case Const.UN_REQ_UPDATE_CAR_INFO:
                 try {
                    Log.d(LOG_TAG, response);

                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject jsonObj = jsonArray.getJSONObject(0);
                    int code = jsonObj.getJSONObject("result").getInt("code");
                    String message = jsonObj.getJSONObject("result").getString("message");

                    if (code == 0) {

                        listType = new TypeToken<List<Car>>() {
                        }.getType();

                        // On success the same reply is parsed again as a list of cars, and the
                        // first one replaces mCar, so the caller receives the server's version.
                        List<Car> carList = gson.fromJson(response, listType);

                        if (carList.size() > 0)
                            mCar = carList.get(0);

                        // State 2, set by the delete path, selects the deleted message.
                        Toast.makeText(this, mCar.getState() == 2 ? getString(R.string.deleted) : getString(R.string.saved), Toast.LENGTH_SHORT).show();

                        // The caller gets the car, its list position and its state, and this
                        // screen closes.
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("car", mCar);
                        bundle.putInt("position", mPosition);
                        bundle.putInt("state", mCar.getState());
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(this, "Fail: " + message, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(this, "Fail: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                // Saving is re-enabled after failures too, so the user can retry.
                setSaving(false);
                break;
        }

    }

    /**
     * Dismisses the dialog for any failed request, but only codes UN_REQ_UPDATE_USER_INFO and UN_REQ_UPDATE_CAR_INFO show a message and
     * clear mSaving. A missing networkResponse means the server was not reached; otherwise the
     * HTTP status code is shown.
     */
    @Override
    public void onGetResponseError(VolleyError error, int requestCode) {
        mProgressDialog.dismiss();
        if (requestCode == Const.UN_REQ_UPDATE_USER_INFO || requestCode == Const.UN_REQ_UPDATE_CAR_INFO) {

            if (error.networkResponse == null) {
                Toast.makeText(this, "No server connection", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "ErrorCode: " + String.valueOf(error.networkResponse.statusCode) + " " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
            setSaving(false);
        }
    }

    /**
     * Sets the photo area height to two thirds of the screen width using integer division. For
     * example, width 1080 gives 1080/3 = 360, times 2 = 720 pixels, while width 1000 gives 333 × 2
     * = 666.
     */
    void SetGridViewSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        RelativeLayout rl = findViewById(R.id.rl_photos_gridview);
        ViewGroup.LayoutParams layoutParams = rl.getLayoutParams();
        layoutParams.height = width / 3 * 2;
        rl.setLayoutParams(layoutParams);
        Log.d(LOG_TAG, width + " " + height);
    }

    /**
     * true (field filled) gives the normal dark gray; false gives the highlight color that flags a
     * missing field.
     */
    int getCheckColor(boolean filled){
        if (filled)
            return getResources().getColor(R.color.colorDarkerGray);
        else
            return getResources().getColor(R.color.colorHighLight);

    }

    /**
     * Sets the private default and focused hint colors of a TextInputLayout by reflection, using a
     * single-entry ColorStateList. If the fields are not found, the exception is printed and the
     * colors stay unchanged.
     */
    public static void setInputTextLayoutColor(TextInputLayout textInputLayout, int color) {
        try {
            Field fDefaultTextColor = TextInputLayout.class.getDeclaredField("defaultHintTextColor");
            fDefaultTextColor.setAccessible(true);
            fDefaultTextColor.set(textInputLayout, new ColorStateList(new int[][]{new int[]{0}}, new int[]{color}));

            Field fFocusedTextColor = TextInputLayout.class.getDeclaredField("focusedTextColor");
            fFocusedTextColor.setAccessible(true);
            fFocusedTextColor.set(textInputLayout, new ColorStateList(new int[][]{new int[]{0}}, new int[]{color}));

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Colors each checked label or layout as filled or missing, and returns true only if nothing
     * is missing. Each failing check overwrites focusView, so the scroll target is the last
     * failing check in code order, which runs from photos up to brand. For example, missing prices
     * plus a missing make scroll to the brand layout.
     */
    boolean CheckMandatoryFields(){
        ScrollView scrollView = findViewById(R.id.add_car_scroll_view);
        View focusView = null;
        boolean cancel = false;

        // Photos, prices and location are required only when publishing; make and model below are
        // required for types other than 2 on every save.
        if (getPublish() == 1) {

            TextView photosTextView = findViewById(R.id.tv_photos);
            photosTextView.setTextColor(getCheckColor(!(mUriList == null || mUriList.size() <= 0)));
            if (mUriList == null || mUriList.size() <= 0 ) {
                focusView = photosTextView;
                cancel = true;
            }

            // Types other than 2 need the second and third prices; every type needs the first.
            if (getVehicleType() != 2) {
                ((TextView) findViewById(R.id.tv_price3)).setTextColor(getCheckColor((mEditPrice3.getText().toString().length() > 0)));
                if (mEditPrice3.getText().toString().length() == 0) {
                    focusView = findViewById(R.id.tv_prices);
                    cancel = true;
                }

                ((TextView) findViewById(R.id.tv_price2)).setTextColor(getCheckColor((mEditPrice2.getText().toString().length() > 0)));
                if (mEditPrice2.getText().toString().length() == 0) {
                    focusView = findViewById(R.id.tv_prices);
                    cancel = true;
                }
            }

            ((TextView) findViewById(R.id.tv_price1)).setTextColor(getCheckColor((mEditPrice1.getText().toString().length() > 0)));
            if (mEditPrice1.getText().toString().length() == 0) {
                focusView = findViewById(R.id.tv_prices);
                cancel = true;
            }

            if (getVehicleType() != 2) {
                // The address is typed rather than picked, so its field stays focusable in touch
                // mode after receiving focus.
                TextInputLayout addressInputLayout = findViewById(R.id.til_address);
                TextView addressEditText = findViewById(R.id.et_address);
                setInputTextLayoutColor(addressInputLayout, getCheckColor((mEditAddress.getText().toString().length() > 0)));
                if (mEditAddress.getText().toString().length() == 0) {
                    addressEditText.setFocusableInTouchMode(true);
                    addressEditText.requestFocus();
                    focusView = addressInputLayout;
                    cancel = true;
                }
            }

            if (getVehicleType() == 2) {
                // Picker fields become focusable in touch mode only long enough for requestFocus
                // to succeed, then are switched off again.
                TextInputLayout city2InputLayout = findViewById(R.id.til_city2);
                TextView city2EditText = findViewById(R.id.et_city2);
                setInputTextLayoutColor(city2InputLayout, getCheckColor((getCity2Id() != null && getCity2Id().length() > 0)));
                if (getCity2Id() == null || getCity2Id().length() == 0) {
                    city2EditText.setFocusableInTouchMode(true);
                    city2EditText.requestFocus();
                    city2EditText.setFocusableInTouchMode(false);
                    focusView = city2InputLayout;
                    cancel = true;
                }
            }

            TextInputLayout cityInputLayout = findViewById(R.id.til_city);
            TextView cityEditText = findViewById(R.id.et_city);
            setInputTextLayoutColor(cityInputLayout, getCheckColor((getCityId() != null && getCityId().length() > 0)));
            if (getCityId() == null || getCityId().length() == 0) {
                cityEditText.setFocusableInTouchMode(true);
                cityEditText.requestFocus();
                cityEditText.setFocusableInTouchMode(false);
                focusView = cityInputLayout;
                cancel = true;
            }

            TextInputLayout countryInputLayout = findViewById(R.id.til_country);
            TextView countryEditText = findViewById(R.id.et_country);
            setInputTextLayoutColor(countryInputLayout, getCheckColor((getCountryCode() != null && getCountryCode().length() > 0)));
            if (getCountryCode() == null || getCountryCode().length() == 0) {
                countryEditText.setFocusableInTouchMode(true);
                countryEditText.requestFocus();
                countryEditText.setFocusableInTouchMode(false);
                focusView = countryInputLayout;
                cancel = true;
            }
        }

        // Make and model are checked even for unpublished saves.
        if (getVehicleType() != 2) {
            TextInputLayout modelInputLayout = findViewById(R.id.til_car_model);
            TextView modelEditText = findViewById(R.id.et_car_model);
            setInputTextLayoutColor(modelInputLayout, getCheckColor((getModelName() != null && getModelName().length() > 0)));
            if (getModelName() == null || getModelName().length() == 0) {
                modelEditText.setFocusableInTouchMode(true);
                modelEditText.requestFocus();
                modelEditText.setFocusableInTouchMode(false);
                focusView = modelInputLayout;
                cancel = true;
            }

            TextInputLayout brandInputLayout = findViewById(R.id.til_car_brand);
            TextView brandEditText = findViewById(R.id.et_car_brand);
            setInputTextLayoutColor(brandInputLayout, getCheckColor((getMakeId() > 0)));
            if (getMakeId() <= 0) {
                brandEditText.setFocusableInTouchMode(true);
                brandEditText.requestFocus();
                brandEditText.setFocusableInTouchMode(false);
                focusView = brandInputLayout;
                cancel = true;
            }
        }

        // Scrolls to the top edge of the last failing view; getTop is measured relative to that
        // view's parent.
        if (cancel)
            if (focusView != null)
                scrollView.smoothScrollTo(0, focusView.getTop());

        return !cancel;
    }

    /**
     * Encodes one bitmap off the main thread and appends it to the shared mBase64List.
     * onPostExecute runs on the main thread and starts the upload once the list is as long as
     * mUriList. The token and user are carried so that the second updateCarInfo call has them.
     */
    class ConvertTask extends AsyncTask<Void, Void, Void> {

        private FirebaseUser mTaskFirebaseUser;
        private String mTaskToken;
        private Bitmap mBitmap;

        ConvertTask(FirebaseUser firebaseUser, String token, Bitmap bitmap) {
            mTaskFirebaseUser = firebaseUser;
            mTaskToken = token;
            mBitmap = bitmap;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Fires once, when the number of encodings reaches the number of photo sources.
            if (!mBase64Converted && mBase64List.size() == mUriList.size()) {
                Log.d(LOG_TAG, "Размеры совпадают, можно загружать");
                mBase64Converted = true;
                updateCarInfo(mTaskFirebaseUser, mTaskToken);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation shows a short error toast instead of uploading.
            Toast.makeText(AddCarActivity.this, "Error", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // JPEG at quality 50, then Base64 in the URL-safe alphabet without padding or line
            // breaks, forming the b64data value.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, Const.CAR_IMAGE_QUALITY, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            String encoded = Base64.encodeToString(byteArray, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            Log.d(LOG_TAG, encoded);
            mBase64List.add(encoded);
            return null;
        }
    }

}
