/*
 * Shows a paged, vertically scrolling list of rental vehicles for the city, dates and vehicle type
 * passed in the launching Intent. onCreate reads the extras, sets the title, wires the
 * RecyclerView and its adapter, and requests the first page. ScrollListener then calls loadData
 * for each further page as the user nears the end. Server replies come back through the
 * JsonListener callbacks, where onGetJsonResponse appends the parsed cars to the shared list and
 * refreshes the adapter. The paging fields firstLoad, loading, previousTotal and currentPage are
 * shared by loadData, the scroll listener and the error callback, and the order in which they
 * change decides the skip value of the next request.
 */
package rent.localcars.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rent.localcars.R;
import rent.localcars.model.Car;
import rent.localcars.utils.Const;
import rent.localcars.utils.Helper;
import rent.localcars.utils.UniversalHttpRequest;
import rent.localcars.utils.adapters.ArrayAdapterFactory;
import rent.localcars.utils.adapters.CarSearchAdapter;

public class SearchActivity extends AppCompatActivity implements UniversalHttpRequest.JsonListener {

    static final String LOG_TAG = "SearchActivity";


    /**
     * Shown only while the first page loads; onGetJsonResponse dismisses it for UN_REQ_ID replies
     * and onGetResponseError dismisses it for any error.
     */
    ProgressDialog mProgressDialog;

    /**
     * Stays true until the first onScrolled call; until then loadData shows the progress dialog
     * and the scroll listener does no paging.
     */
    private boolean firstLoad = true;
    private int previousTotal = 0;
    /**
     * Starts true because onCreate already requests page 0; while true, the listener waits for the
     * item count to grow before it advances currentPage.
     */
    private boolean loading = true;
    /**
     * Page size, sent as limit and multiplied by currentPage for skip, so page 2 skips 40 items.
     */
    int visibleThreshold  = 20;
    int currentPage       = 0;
    int totalItemCount;
    /**
     * A new page is requested once fewer than this many items lie past the last visible position,
     * e.g. 20 items with last visible index 14 gives 20 - 14 = 6, which is below 7.
     */
    int beforeLastCount         = 7;

    private long   mDateFrom;
    private long   mDateTo;
    private int    mAnyDates    = 0;
    private int    mVehicleType;

    String mCityId;
    String mCity2Id;

    /**
     * Replaced on every loadData call, so it holds the most recent request; onDestroy hands that
     * one to closeAllRequest.
     */
    UniversalHttpRequest mUniRequest;

    /**
     * Given to the adapter at construction; responses append to it in place and then notify the
     * adapter.
     */
    List<Car>        mCarList        = new ArrayList<>();

    public long getDateFrom() {
        return mDateFrom;
    }

    public void setDateFrom(long dateFrom) {
        mDateFrom = dateFrom;
    }

    public long getDateTo() {
        return mDateTo;
    }

    public void setDateTo(long dateTo) {
        mDateTo = dateTo;
    }

    public int getAnyDates() {
        return mAnyDates;
    }

    public void setAnyDates(int anyDates) {
        mAnyDates = anyDates;
    }

    public int getVehicleType() {
        return mVehicleType;
    }

    public void setVehicleType(int vehicleType) {
        mVehicleType = vehicleType;
    }

    private RecyclerView       mRecyclerView;
    private CarSearchAdapter   mAdapter;
    /**
     * Tags each request so the callbacks can tell its replies from others; a reply with another id
     * is ignored by onGetJsonResponse.
     */
    final static int UN_REQ_ID = 5002;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        Intent intent = getIntent();
        mCityId = intent.getStringExtra("cityId");
        mCity2Id = intent.getStringExtra("city2Id");

        // Missing date extras default to the current time, so both ends of the range then equal
        // now.
        setDateFrom(intent.getLongExtra("dateFrom", new Date().getTime()));
        setDateTo(intent.getLongExtra("dateTo", new Date().getTime()));
        setAnyDates(intent.getIntExtra("anyDates", 0));
        setVehicleType(intent.getIntExtra("vehicleType", 0));

        String cityName = intent.getStringExtra("cityName");
        String city2Name = intent.getStringExtra("city2Name");
        String countryName = intent.getStringExtra("countryName");

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            String title = cityName + ", " + countryName + ": ";

            // 0 = car, 1 = bike, 2 = transfer between two cities
            actionBar.setTitle(getVehicleType() == 0 ? title + getText(R.string.car) :
                     getVehicleType() == 1 ? title + getText(R.string.bike) :
                     getVehicleType() == 2 ? cityName + "->" + city2Name + ", " + countryName : title + countryName);
        }

        mRecyclerView = findViewById(R.id.cs_recycler_view);

        mRecyclerView.setHasFixedSize(false);

        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(llm);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));

        mRecyclerView.addOnScrollListener(new ScrollListener());

        mAdapter = new CarSearchAdapter(mCarList, this, new CarSearchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Car car, final View view, int position) {
                Intent intent = new Intent(SearchActivity.this, CarItemExtActivity.class);

                Bundle bundle = new Bundle();
                bundle.putSerializable("car", car);
                intent.putExtras(bundle);
                intent.putExtra("dateFrom", getDateFrom());
                intent.putExtra("dateTo",   getDateTo());

                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

                // The shared-element animation needs API 21 or later, and it is also skipped when
                // the tapped row sits above the first fully visible row, for example a row partly
                // scrolled off the top.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || layoutManager.findFirstCompletelyVisibleItemPosition() > position) {
                    startActivity(intent);
                } else {
                    // Flags the launch as animated for the receiving activity.
                    intent.putExtra("transition", 1);

                    String transitionCarItem = getString(R.string.transition_car_item);
                    String transitionCarPrice = getString(R.string.transition_car_price);
                    String transitionCarModel = getString(R.string.transition_car_model);

                    View viewPreview = view.findViewById(R.id.cs_iv_preview);
                    View viewPrice = view.findViewById(R.id.cs_tv_price_val);
                    View viewModel = view.findViewById(R.id.cs_tv_model);

                    ActivityOptionsCompat options = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(SearchActivity.this,
                                    Pair.create(viewPreview, transitionCarItem),
                                    Pair.create(viewPrice, transitionCarPrice),
                                    Pair.create(viewModel, transitionCarModel));
                    ActivityCompat.startActivity(SearchActivity.this, intent, options.toBundle());
                }
            }
        });

        mRecyclerView.setAdapter(mAdapter);

        loadData();

    }

    public void loadData(){
        // Only the first page blocks the screen; later pages load while the user keeps scrolling.
        if(firstLoad)
            mProgressDialog.show();

        mUniRequest = new UniversalHttpRequest(SearchActivity.this, UN_REQ_ID, SearchActivity.this);

        Map<String, String> params = new HashMap<>();
        params.put("method", "carGet");

        params.put("city_id", mCityId);
        params.put("city2_id", mCity2Id);
        params.put("days", Helper.daysBetween(getDateFrom(), getDateTo()) + "");
        params.put("sort_type", "1");
        params.put("limit", String.valueOf(visibleThreshold));
        // Uses currentPage as the scroll listener last set it, so after the first 20 items arrive
        // currentPage is 1 and skip is 20.
        params.put("skip", String.valueOf(visibleThreshold * currentPage));

        // A value of 0 sends the exact date range; any other value leaves date_from and date_to
        // out of the request.
        if(getAnyDates() == 0){
            params.put("date_from", getDateFrom() + "");
            params.put("date_to", getDateTo() + "");
        }
        params.put("vehicle_type", getVehicleType() + "");

        mUniRequest.makeRequest (Const.HTTP_URL_DO, Request.Method.GET, params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home) {
            finish();
            // The slide animation plays after finish; super still runs afterwards and its result
            // is returned.
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            totalItemCount = layoutManager.getItemCount();

            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            // The first callback only clears firstLoad, so that pass can't count as a page arrival
            // or trigger a request.
            if(firstLoad){
                firstLoad = false;
                return;
            }

            // A larger item count means the requested page arrived, so the new total is recorded
            // and currentPage moves on to the next page number.
            if(loading && (totalItemCount > previousTotal)) {
                loading = false;
                previousTotal = totalItemCount;
                currentPage++;
            }
            // Once idle and near the end, the next page is requested and further requests are held
            // back until the item count grows again.
            if(!loading && (totalItemCount - lastVisibleItem) < beforeLastCount) {
                loadData();
                loading = true;
            }
        }
    }

    @Override
    public void onGetJsonResponse(String response, int requestId) {

        if (requestId == UN_REQ_ID){

            Gson gson = new GsonBuilder()
                    .registerTypeAdapterFactory(new ArrayAdapterFactory())
                    .create();

            Type listType = new TypeToken<List<Car>>() {}.getType();
            // Parsed with ArrayAdapterFactory registered; a null result leaves the list untouched,
            // but the dialog is still dismissed.
            List<Car> scList = gson.fromJson(response, listType);

            if(scList != null) {
                Log.d("onGetJsonResponse", String.valueOf(scList.size()));
                mCarList.addAll(scList);

                // Checks the whole list, so the toast appears only when nothing has ever arrived,
                // not when a later page is empty.
                if(mCarList.size() == 0)
                    Toast.makeText(this, getString(R.string.no_cars), Toast.LENGTH_LONG).show();
                mAdapter.notifyDataSetChanged();
            }

            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onGetResponseError(VolleyError error, int requestId) {
        mProgressDialog.dismiss();
        // The page did not arrive: the next scroll near the end asks for it again.
        loading = false;

        if (requestId == UN_REQ_ID){
            // A missing networkResponse means no HTTP reply came back at all; otherwise the status
            // code is shown with the error message.
            if(error.networkResponse == null)
                Toast.makeText(SearchActivity.this, "No server connection", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(SearchActivity.this, "ErrorCode: "
                        + String.valueOf(error.networkResponse.statusCode)
                        + " " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

// ====================== Stop all requests ==========================
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops pending requests when the activity goes away, so callbacks don't reach a destroyed
        // activity; a page still loading when the user switches away arrives on return.
        UniversalHttpRequest.closeAllRequest(mUniRequest);
    }
}
