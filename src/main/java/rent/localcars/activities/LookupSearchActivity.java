/*
 * Shows a pick list of countries, cities, car makes or car models fetched from the server, and
 * returns the tapped entry to the calling activity. onCreate reads the "method" extra, builds GET
 * parameters for it and sends one request tagged UN_REQ_ID while a non-cancelable progress dialog
 * blocks the screen. onGetJsonResponse parses the reply into the model type that matches mMethod
 * and installs the adapter, which the search view then filters as the user types. onItemClick
 * casts the tapped item back to that same type, so mMethod selects the request, the parsing and
 * the result extras.
 */
package rent.localcars.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rent.localcars.R;
import rent.localcars.model.CarMake;
import rent.localcars.model.CarModel;
import rent.localcars.model.City;
import rent.localcars.model.Country;
import rent.localcars.model.Currency;
import rent.localcars.utils.Const;
import rent.localcars.utils.UniversalHttpRequest;
import rent.localcars.utils.adapters.ListViewLookupSearchAdapter;

public class LookupSearchActivity extends AppCompatActivity implements UniversalHttpRequest.JsonListener,
                                                                       AdapterView.OnItemClickListener,
                                                                       SearchView.OnQueryTextListener {

    final static String LOG_TAG = "LookupSearchActivity";
    /**
     * Tags the single request made here. Parsing, dismissing the dialog on success and the error
     * toasts all happen only for callbacks that carry this id.
     */
    final static int UN_REQ_ID = 5001;

    /**
     * Holds the "method" extra, which must be one of countryGet, cityGet, carMakeGet or
     * carModelGet. Any other value sends only the method parameter, leaves the list unparsed and
     * returns an empty result on tap.
     */
    String mMethod;
    UniversalHttpRequest mUniRequest;
    ListViewLookupSearchAdapter mAdapter;
    ListView mlistView;
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lookup_search);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final ActionBar ab = getSupportActionBar();
        if(ab!=null){
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);

        }

        mlistView = findViewById(R.id.lookup_search_list);
        mlistView.setDivider(null);
        mlistView.setOnItemClickListener(this);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.show();

        mUniRequest = new UniversalHttpRequest(this, UN_REQ_ID, this);

        Intent intent = getIntent();
        mMethod = intent.getStringExtra("method");
        // Defaults to 0 when the caller omits it. It is sent as text, so 2 becomes "2", and only
        // for car makes and car models.
        int vehicleType = intent.getIntExtra("vehicleType", 0);

        Map<String, String> params = new HashMap<>();
        params.put("method", mMethod);
        // equals is called on mMethod, so a caller that omits the "method" extra causes a
        // NullPointerException here.
        if(mMethod.equals("cityGet")){
            params.put("country_code",intent.getStringExtra("country_code"));
        }
        if(mMethod.equals("carMakeGet")){
            params.put("vehicle_type", ""+vehicleType);
        }
        if(mMethod.equals("carModelGet")){
            params.put("car_make_id", intent.getStringExtra("car_make_id"));
            params.put("vehicle_type", ""+vehicleType);
        }

        // The reply arrives later through onGetJsonResponse or onGetResponseError, because this
        // activity is the listener given to mUniRequest.
        mUniRequest.makeRequest(Const.HTTP_URL_DO,  Request.Method.GET, params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.lookup_search_option_menu, menu);
        MenuItem item =  menu.findItem(R.id.lookup_search_view);
        // The cast requires the menu item's action view to be the androidx SearchView. Turning off
        // iconified mode keeps the text field open.
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Finishing without setResult gives the caller RESULT_CANCELED, so going up means no
            // selection was made.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled only when the screen goes away: a list still loading when the user switches
        // away arrives on return. The filter accepts every request, so this cancels everything
        // queued on this queue, not only UN_REQ_ID.
        if(mUniRequest.getRequestQueue() != null){
            mUniRequest.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    @Override
    public void onGetJsonResponse(String message, int requestId) {
        // items stays null when mMethod matches none of the four names, and that null is still
        // passed to the adapter below.
        List items = null;

        if(requestId == UN_REQ_ID){
            Gson gson = new Gson();
            if(mMethod.equals("countryGet")){
                items = gson.fromJson(message, new TypeToken<List<Country>>() {}.getType());
            }
            else if(mMethod.equals("cityGet")){
                items = gson.fromJson(message, new TypeToken<List<City>>() {}.getType());
            }
            else if(mMethod.equals("carMakeGet")){
                items = gson.fromJson(message, new TypeToken<List<CarMake>>() {}.getType());
            }
            else if(mMethod.equals("carModelGet")){
                items = gson.fromJson(message, new TypeToken<List<CarModel>>() {}.getType());
            }
            if(items != null)Log.d("onGetJsonResponse", String.valueOf(items.size()));

            // The adapter is rebuilt from each successful response, and the search view filters
            // this instance.
            mAdapter = new ListViewLookupSearchAdapter(items, this);
            mlistView.setAdapter(mAdapter);
            mlistView.setTextFilterEnabled(true);

            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onGetResponseError(VolleyError error, int requestId) {
        Log.d(LOG_TAG, String.valueOf(error.getMessage()));
        // The dialog is dismissed before the id check, so any request error unblocks the screen.
        mProgressDialog.dismiss();

        if(requestId == UN_REQ_ID) {
            // A null networkResponse means no HTTP reply was received, as with a timeout or no
            // connection. Otherwise the status is shown, e.g. a 404 with no message reads
            // "ErrorCode: 404 null".
            if(error.networkResponse == null){
                Toast.makeText(this, "No server connection", Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(this,  "ErrorCode: "+ String.valueOf(error.networkResponse.statusCode) +" "+ error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent result = new Intent();

        // The extra keys differ for each method and must match what the caller reads, including
        // "countyCode" exactly as spelled.
        if(mMethod.equals("countryGet")){
            Country country = (Country) mAdapter.getItem(position);
            result.putExtra("countryName", country.getName());
            result.putExtra("countyCode", country.getCode());

            Currency currency = country.getCurrency();
            // A country without a currency falls back to "USD", so the caller always receives
            // countryCurrency.
            if(currency != null) {
                result.putExtra("countryCurrency", currency.getCode1());
            }
            else{result.putExtra("countryCurrency", "USD");};
        }
        else if(mMethod.equals("cityGet")){
            City city = (City) mAdapter.getItem(position);
            result.putExtra("cityName", city.getName());
            // The city id comes from the nested id object returned by getId(), not from the City
            // itself.
            result.putExtra("cityId", city.getId().get$oid());
        }
        else if(mMethod.equals("carMakeGet")){
            CarMake carMake = (CarMake) mAdapter.getItem(position);
            result.putExtra("carMakeName", carMake.getName());
            Log.d("LOOKUPSEARCH", String.valueOf(carMake.getMakeId()));
            result.putExtra("carMakeId", carMake.getMakeId());
        }
        else if(mMethod.equals("carModelGet")){
            CarModel carModel = (CarModel) mAdapter.getItem(position);
            result.putExtra("carModelName", carModel.getName());
            result.putExtra("carModelId", carModel.getModelId());
        }
        // setResult must come before finish, or the caller would not receive the selection.
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling, because filtering
        // already happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // mAdapter is null until the list arrives. Text typed before that filters nothing and is
        // not applied once the list loads.
        if(s != null && mAdapter != null && mAdapter.getFilter() != null)
            mAdapter.getFilter().filter(s);
        return true;
    }

    public void onBtnClick(View view) {


    }
}
