/*
 * Shows nearby users on a Google map around a centre and radius passed in the fragment arguments.
 * onCreateView reads the arguments and starts loading the map asynchronously. onMapReady sets the
 * map type and calls populateMarkers, which posts the search to the nearest_users API. The
 * response becomes one marker per distinct coordinate, with users at the same spot grouped under
 * that marker, and the camera is fitted to them. Tapping a marker opens a dialog listing its
 * users, and choosing one opens ProfileActivity with that user's id.
 */
package couk.basedating.datingpro.modules.users;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.Base;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MapFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Set only in onMapReady, so populateMarkers runs after the map exists.
     */
    private GoogleMap mMap;
    private View view;
    private boolean mEditable = false;
    /**
     * Codes "1" to "4" select normal, satellite, hybrid and terrain in onMapReady; any other value
     * falls back to normal.
     */
    private String mMapType = "1";
    /**
     * With "1" the camera fits all markers; otherwise it centres on the search point at
     * mDefaultZoom.
     */
    private String mUseSmartZoom = "1";
    private Double mLatitudePos = 0.0;
    private Double mLongitudePos = 0.0;
    private Integer mRange = 10;
    private float mDefaultZoom = 10;

    /**
     * Replaced by the "users" list of each response; each entry is read for "lat", "lon", "gid"
     * and "info".
     */
    private ArrayList<Map<String, Object>> dataArray = new ArrayList<>();
    /**
     * Path prefix that populateMarkers extends with order, direction, page and a final "true".
     */
    private String getNearestUsersMethod = "nearest_users/searchNearestUsers/";
    private String order = "date_created";
    private String orderDirection = "DESC";
    private int page = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // "lat" and "lon" must be string arguments and "range" an Integer; a missing, mistyped
            // or unparsable value reports the error, queues a message, finishes the host activity
            // and returns no view.
            mLatitudePos = Double.parseDouble((String) getArguments().get("lat"));
            mLongitudePos = Double.parseDouble((String) getArguments().get("lon"));
            mRange = (Integer) getArguments().get("range");
        } catch (Exception e) {
            Base.reportCrash(e);
            Messages.getInstance().add("Coordinates not defined!");
            getActivity().finish();
            return null;
        }

        // The inflated view is kept, so a later onCreateView returns the same view and the map is
        // requested only once.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_map, null);
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        switch (mMapType) {
            case "1":
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;

            case "2":
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;

            case "3":
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;

            case "4":
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;

            default:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }
        populateMarkers();
    }

    private void populateMarkers() {
        RequestParams params = new RequestParams();
        params.put("circle_center_lat", mLatitudePos);
        params.put("circle_center_lon", mLongitudePos);
        // A range of 10 becomes a radius of 10000.
        params.put("circle_radius", mRange * 1000);  // In meters!

        // With the defaults this posts to
        // "nearest_users/searchNearestUsers/date_created/DESC/1/true"; page never changes here, so
        // only that page is requested.
        ApiClient.getInstance().post(getNearestUsersMethod + order + "/" + orderDirection + "/" + page + "/true", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                Log.d("APP", "Success = " + response);

                // Stops when checkPermissions rejects the response, leaving the map without
                // markers.
                if (!Base.getInstance().checkPermissions(response)) {
                    return;
                }

                Map<String, Object> data = (Map<String, Object>) response.get("data");
                // "count" arrives as a string; zero queues a message and closes the activity,
                // checking getActivity first because the fragment may be detached by the time the
                // response arrives.
                if (Integer.parseInt((String) data.get("count")) == 0) {
                    Messages.getInstance().add("No users found!");
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    dataArray = (ArrayList<Map<String, Object>>) data.get("users");

                    final LatLngBounds.Builder builder = new LatLngBounds.Builder();

                    final Map<Marker, ArrayList<Map<String, Object>>> markerMap = new HashMap<>();
                    ArrayList<Integer> usedPositions = new ArrayList<>();

                    Integer index = 0;
                    // Loop to create Markers, grouping users with the same position into one marker
                    for (Map<String, Object> user : dataArray) {
                        // For users at indices 0, 1 and 2 where 0 and 2 share coordinates, index 0
                        // collects itself and 2 and marks both used, index 1 gets its own marker,
                        // and index 2 is skipped.
                        if (usedPositions.contains(index)) {
                            index++;
                            continue;
                        }
                        ArrayList<Map<String, Object>> markerInfo = new ArrayList<>();
                        Double lat = (Double) user.get("lat");
                        Double lon = (Double) user.get("lon");

                        Integer otherIndex = 0;
                        for (Map<String, Object> other : dataArray) {
                            Double otherLat = (Double) other.get("lat");
                            Double otherLon = (Double) other.get("lon");
                            String otherGid = (String) other.get("gid");
                            String otherName = (String) other.get("info");
                            // Coordinates are compared with Double.equals, so only exactly equal
                            // values share a marker; the outer user matches itself and so is
                            // always in its own group.
                            if (lat.equals(otherLat) && lon.equals(otherLon)) {
                                Map<String, Object> marker = new HashMap<>();
                                marker.put("id", otherGid);
                                marker.put("name", otherName);
                                markerInfo.add(marker);
                                usedPositions.add(otherIndex);
                            }
                            otherIndex++;
                        }

                        LatLng pos = new LatLng(lat, lon);
                        MarkerOptions newMarker = new MarkerOptions().position(pos);
                        // Every marker position goes into the bounds builder used for the camera
                        // after the loop.
                        builder.include(pos);
                        if (mEditable == true) {
                            newMarker.draggable(true);
                        }
                        Marker marker = mMap.addMarker(newMarker);
                        // markerMap links each marker to its grouped users for the click handler.
                        markerMap.put(marker, markerInfo);
                        Log.d("APP", "Color = " + "FFFFFF");
                        // Changing marker icon
                        if (!"FFFFFF".equals("null")) {
                            marker.setIcon(getMarkerIcon("#" + "FFFFFF"));
                        }


                        // Each pass replaces the click listener, but all versions read the shared
                        // markerMap, so the last one serves every marker.
                        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                ArrayList<Map<String, Object>> markerInfo = markerMap.get(marker);
                                Log.d("APP", "MArker clicked! = " + markerInfo);

                                final Dialog chooseMarker = new Dialog(getActivity());
                                chooseMarker.setTitle(LanguagePages.getInstance().get("text_select", getString(R.string.text_select)));
                                chooseMarker.setContentView(R.layout.marker_dialog_content);

                                ListView usersListView = (ListView) chooseMarker.findViewById(R.id.usersListView);

                                // namesMarked and idsMap share list positions, so the row clicked
                                // in the dialog selects the matching gid.
                                String[] namesMarked = new String[markerInfo.size()];
                                final Map<Integer, Object> idsMap = new HashMap<>();
                                Integer counter = 0;
                                for (Map<String, Object> m : markerInfo) {
                                    namesMarked[counter] = (String) m.get("name");
                                    idsMap.put(counter, m.get("id"));
                                    counter++;
                                }

                                usersListView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, namesMarked));
                                chooseMarker.show();

                                usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                        // The gid string is parsed to an int and passed as the
                                        // "id" extra to ProfileActivity.
                                        int profileId = Integer.parseInt((String) idsMap.get(position));

                                        Intent intent = new Intent(getContext(), ProfileActivity.class);
                                        intent.putExtra("id", profileId);
                                        startActivity(intent);
                                    }
                                });

                                // Returning true consumes the click, so the map's default marker
                                // behaviour does not also run.
                                return true;
                            }
                        });
                        index++;
                    }

                    LatLngBounds bounds = builder.build();
                    // A single user gives bounds of one point, so after fitting them the camera
                    // zooms to mDefaultZoom; this test counts users, not markers.
                    if (dataArray.size() == 1) {
                        // The explicit 100 by 100 pixel size with no padding lets newLatLngBounds
                        // work before the map view has been laid out.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100, 100, 0));
                        mMap.moveCamera(CameraUpdateFactory.zoomTo(mDefaultZoom));
                    } else if (mUseSmartZoom.equals("1")) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100, 100, 0));
                    } else {
                        LatLng pos = new LatLng(mLatitudePos, mLongitudePos);
                        mMap.moveCamera(CameraUpdateFactory.newLatLng(pos));
                        mMap.moveCamera(CameraUpdateFactory.zoomTo(mDefaultZoom));
                    }
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                // Failures are only logged; no message is shown and no markers are added.
                Log.d("APP", "Failure = " + response);
            }

        });
    }


    public BitmapDescriptor getMarkerIcon(String color) {
        float[] hsv = new float[3];
        // Only the hue of the parsed colour is kept, because defaultMarker tints the standard pin
        // by hue alone.
        Color.colorToHSV(Color.parseColor(color), hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    public void showMessage(String message) {
        // The snackbar is attached to the host activity's content_edit view, and its "X" action
        // dismisses it early.
        final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.content_edit), message, Snackbar.LENGTH_LONG);
        snackbar.setAction("X", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    public void showMessages(String[] messages) {
        // Messages ["a", "b"] show as "a, b".
        showMessage(TextUtils.join(", ", messages));
    }
}
