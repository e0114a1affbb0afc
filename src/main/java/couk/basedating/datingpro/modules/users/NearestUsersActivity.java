/*
 * Reads the current position from the GPS and network providers. For each provider it shows the
 * enabled flag, status and latest fix, then opens a list of nearby users within a typed radius.
 * onResume registers one shared listener for both providers, asking for any missing permission
 * first, and onPause removes it. Each fix is shown and stored in mLocation. findPeople requires
 * that stored fix, checks that the radius is between 1 and 500, and passes lat, lon and range to
 * NearestUsersListActivity.
 */
package couk.basedating.datingpro.modules.users;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;

import java.util.ArrayList;
import java.util.Date;

public class NearestUsersActivity extends BaseActivity {

    EditText editRange;
    TextView tvEnabledGPS;
    TextView tvEnabledNet;
    TextView tvStatusGPS;
    TextView tvStatusNet;
    TextView tvLocationGPS;
    TextView tvLocationNet;
    private LocationManager locationManager;

    private Button mLocationSettings;
    private Button mBtnFind;

    /**
     * Latest fix from either provider; whichever reported last wins, and it stays null until the
     * first fix arrives.
     */
    private Location mLocation = null;

    /**
     * Captured when the activity is constructed and used by the listener and helpers to look up
     * translated text with resource fallbacks.
     */
    LanguagePages lang = LanguagePages.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Elements
        tvEnabledGPS = (TextView) findViewById(R.id.tvEnabledGPS);
        tvStatusGPS = (TextView) findViewById(R.id.tvStatusGPS);
        tvLocationGPS = (TextView) findViewById(R.id.tvLocationGPS);
        tvEnabledNet = (TextView) findViewById(R.id.tvEnabledNet);
        tvStatusNet = (TextView) findViewById(R.id.tvStatusNet);
        tvLocationNet = (TextView) findViewById(R.id.tvLocationNet);
        editRange = (EditText) findViewById(R.id.editRange);

        // Location manager
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Location Settings
        mLocationSettings = (Button) findViewById(R.id.btn_location_settings);
        mLocationSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickLocationSettings(v);
            }
        });

        // Find People
        mBtnFind = (Button) findViewById(R.id.btn_find_people_near);
        mBtnFind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findPeople();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both permissions must be granted before updates are registered directly; otherwise
        // registration waits for the permission request.
        int result_fine_location = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int result_coarse_location = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (result_fine_location == PackageManager.PERMISSION_GRANTED &&
                result_coarse_location == PackageManager.PERMISSION_GRANTED) {

            // A minimum interval of 10000 ms and a minimum distance of 10 metres between updates;
            // the same listener serves both providers.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);

            checkEnabled();

        } else {

            // Permissions
            ArrayList<String> list = new ArrayList<>();

            // Only the permissions still missing are requested; getPermissions also receives the
            // same registration steps as a Runnable.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            getPermissions(list, new Runnable() {

                @Override
                @SuppressLint("MissingPermission")
                public void run() {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
                    checkEnabled();
                }
            });
        }
    }

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            // The fix is displayed before it is stored, so findPeople always uses the last fix
            // shown.
            showLocation(location);

            mLocation = location;
        }

        @Override
        public void onProviderDisabled(String provider) {
            checkEnabled();
        }

        @Override
        public void onProviderEnabled(String provider) {
            checkEnabled();

            int result_fine_location = ActivityCompat.checkSelfPermission(NearestUsersActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
            int result_coarse_location = ActivityCompat.checkSelfPermission(NearestUsersActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (result_fine_location != PackageManager.PERMISSION_GRANTED &&
                    result_coarse_location != PackageManager.PERMISSION_GRANTED) {
                // Permissions were not granted
                Log.d("APP", "permissions onProviderEnabled");
                return;
            }
            // getLastKnownLocation can return null, which showLocation ignores.
            showLocation(locationManager.getLastKnownLocation(provider));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

            // The status is shown as the raw integer the provider reports, prefixed by the
            // translated label.
            String text_status = lang.get("text_status", NearestUsersActivity.this.getString(R.string.text_status));

            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                tvStatusGPS.setText(text_status + ": " + String.valueOf(status));
            } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                tvStatusNet.setText(text_status + ": " + String.valueOf(status));
            }
        }
    };

    private void showLocation(Location location) {
        if (location == null)
            return;
        // Fixes from any provider other than GPS or network are not displayed.
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            tvLocationGPS.setText(formatLocation(location));
        } else if (location.getProvider().equals(
                LocationManager.NETWORK_PROVIDER)) {
            tvLocationNet.setText(formatLocation(location));
        }
    }

    private String formatLocation(Location location) {
        if (location == null)
            return "";

        String text_coordinates = lang.get("text_coordinates", this.getString(R.string.text_coordinates));

        // All three values are formatted with the default locale: latitude 51.5 and longitude
        // -0.12 become "lat = 51.500000, lon = -0.120000". The time argument is used twice, as %tF
        // (year-month-day) and %tT (hours:minutes:seconds).
        return String.format(
                text_coordinates + ": lat = %1$.6f, lon = %2$.6f, time = %3$tF %3$tT",
                location.getLatitude(), location.getLongitude(), new Date(
                        location.getTime()));
    }

    private void checkEnabled() {

        String text_enabled = lang.get("text_enabled", this.getString(R.string.text_enabled));
        String text_true = lang.get("text_true", this.getString(R.string.text_true));
        String text_false = lang.get("text_false", this.getString(R.string.text_false));

        String tvEnabledGPSText = (locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER) ? text_true : text_false);
        String tvEnabledNetText = (locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? text_true : text_false);
        // The label and the true or false text are joined with no separator added.
        tvEnabledGPS.setText(text_enabled + tvEnabledGPSText);
        tvEnabledNet.setText(text_enabled + tvEnabledNetText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        int result_fine_location = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int result_coarse_location = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (result_fine_location != PackageManager.PERMISSION_GRANTED &&
                result_coarse_location != PackageManager.PERMISSION_GRANTED) {
            // Permissions were not granted
            return;
        }
        // One call removes the listener from both providers it was registered with.
        locationManager.removeUpdates(locationListener);
    }

    public void onClickLocationSettings(View view) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void findPeople() {

        if (mLocation == null) {
            showMessage(lang.get("error_coordinates", this.getString(R.string.error_coordinates)));
            return;
        }
        Integer range = null;

        String error_range = lang.get("error_range", this.getString(R.string.error_range));

        try {
            // parseInt throws on empty, non-numeric or out-of-int-range text; that is reported and
            // the range error is shown.
            range = Integer.parseInt(editRange.getText().toString());
        } catch (Exception e) {

            Base.reportCrash(e);

            showMessage(error_range);
            return;
        }
        // Accepts 1 to 500 inclusive: "0" and "501" show the error, while "500" opens the list.
        if (range == null || range < 1 || range > 500) {
            showMessage(error_range);
        } else {
            Intent intent = new Intent(this, NearestUsersListActivity.class);

            // Coordinates are sent as String extras while range is sent as an Integer, so the list
            // screen must read them with matching types.
            String latitude = String.valueOf(mLocation.getLatitude());
            String longitude = String.valueOf(mLocation.getLongitude());

            intent.putExtra("lat", latitude);
            intent.putExtra("lon", longitude);
            intent.putExtra("range", range);
            this.startActivity(intent);
            // Finishing removes this screen from the back stack once the list is opened.
            finish();
        }
    }

    public int getActivityLayout(){
        return R.layout.content_nearest_users;
    }

    protected int getActiveMenuItemId(){
        return R.id.nav_nearest_users;
    }

    /**
     * Reads mLocationSettings and mBtnFind, so it relies on onCreate having assigned them first.
     */
    protected LanguagePages setLangs(){

        LanguagePages lang = super.setLangs();

        // When "title_nearest_users" is missing, the activity's existing title is kept.
        getSupportActionBar().setTitle( lang.get("title_nearest_users", getTitle().toString()) );

        ((TextView) findViewById(R.id.tvTitleRadius)).setText( lang.get("text_radius", this.getString(R.string.text_radius) ) );
        ((TextView) findViewById(R.id.tvTitleNet)).setText( lang.get("text_network", this.getString(R.string.text_network) ) );

        mLocationSettings.setText( lang.get("btn_gps_settings", this.getString( R.string.btn_gps_settings ) ) );
        mBtnFind.setText( lang.get( "find_people", this.getString( R.string.find_people ) ) );

        return lang;
    }
}
