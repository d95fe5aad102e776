package rent.localcars.activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

import rent.localcars.R;

/**
 * Shows a point on the map. Unless started with "readOnly", a tap moves the marker and the done
 * item returns "address", "latitude" and "longitude" to the caller.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener {

    final static String LOG_TAG = "MapsActivity";

    String mAddress;
    double mLatitude, mLongitude;
    boolean mReadOnly;
    Marker mMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        Intent intent = getIntent();
        mAddress = intent.getStringExtra("address");
        mLatitude = intent.getDoubleExtra("latitude", 0);
        mLongitude = intent.getDoubleExtra("longitude", 0);
        mReadOnly = intent.getBooleanExtra("readOnly", false);
        // A point picked before recreation wins over the one passed in.
        if (savedInstanceState != null) {
            mLatitude = savedInstanceState.getDouble("latitude", mLatitude);
            mLongitude = savedInstanceState.getDouble("longitude", mLongitude);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mAddress);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_container);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng point = new LatLng(mLatitude, mLongitude);
        mMarker = googleMap.addMarker(new MarkerOptions().position(point).title(mAddress));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 12));
        if (!mReadOnly) {
            googleMap.setOnMapClickListener(this);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        mLatitude = latLng.latitude;
        mLongitude = latLng.longitude;
        mMarker.setPosition(latLng);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.maps_menu, menu);
        menu.findItem(R.id.mi_done).setVisible(!mReadOnly);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.mi_done:
                Intent data = new Intent();
                data.putExtra("address", getAddressLine());
                data.putExtra("latitude", mLatitude);
                data.putExtra("longitude", mLongitude);
                setResult(RESULT_OK, data);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The platform geocoder's first line for the point; the given address when it has none.
     */
    private String getAddressLine() {
        try {
            List<Address> addresses = new Geocoder(this).getFromLocation(mLatitude, mLongitude, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            Log.d(LOG_TAG, "geocoder: " + e.getMessage());
        }
        return mAddress;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("latitude", mLatitude);
        outState.putDouble("longitude", mLongitude);
    }
}
