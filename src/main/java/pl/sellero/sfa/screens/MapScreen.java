/*
 * Shows up to three markers on a map, built from "lat,lon" text passed as intent extras: the
 * customer location in blue, the visit start in green and the visit end in red. onCreate copies
 * the extras into fields and asks the map fragment for its map; onMapReady later parses each
 * string and adds a marker for each one that parses. The camera centres at zoom 12 on the first
 * location present in that order.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import pl.sellero.sfa.R;
import pl.sellero.sfa.presentation.base.BaseActivity;

public class MapScreen extends BaseActivity implements OnMapReadyCallback {

	/**
	 * Extra keys whose values are "latitude,longitude" strings.
	 */
	public static final String CUSTOMER_LOC = "customer_location";
	public static final String START_LOC = "start_location";
	public static final String END_LOC = "end_location";

	/**
	 * Filled in onCreate and read only in onMapReady, which runs afterwards.
	 */
	private String custLoc;
	private String startLoc;
	private String endLoc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_fragment);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
		}


		Intent intent = getIntent();
		custLoc = intent.getStringExtra(CUSTOMER_LOC);
		startLoc = intent.getStringExtra(START_LOC);
		endLoc = intent.getStringExtra(END_LOC);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// The map fragment must be present in the layout; onMapReady is called once the map is
		// ready.
		mapFragment.getMapAsync(this);
	}

	/**
	 * Returns a {latitude, longitude} pair, or null when the input is null, does not split into
	 * exactly two parts, or holds a part that is not a number. Example: "52.2, 21.0" gives {52.2,
	 * 21.0}; "52.2" and "1,2,3" give null.
	 */
	private double[] getParseLocation(String location) {
		double coord[] = null;
		try {
			String[] latLonSeparated = location.split(",");
			if (latLonSeparated.length == 2) {
				coord = new double[] { Double.parseDouble(latLonSeparated[0]
						.trim()), Double.parseDouble(latLonSeparated[1].trim()) };
			}
		} catch (Exception e) {
			// missing or malformed location: no coordinates
		}

		return coord;
	}

        @Override
        public void onMapReady(GoogleMap map) {
            // Stays true until the camera has been placed, so only the first parsed location sets
            // the view.
            boolean setZoom = true;
            double coord[] = getParseLocation(custLoc);
            if (coord != null) {
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(coord[0], coord[1]))
                        .title(getString(R.string.visit_kos_details_customer_location))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                        coord[0], coord[1]), 12));
                setZoom = false;
            }
            coord = getParseLocation(startLoc);
            if (coord != null) {
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(coord[0], coord[1]))
                        .title(getString(R.string.visit_kos_details_visit_start_location))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

                // Centres here only when the customer location was absent or unparsable.
                if (setZoom) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                            coord[0], coord[1]), 12));
                    setZoom = false;
                }
            }
            coord = getParseLocation(endLoc);
            if (coord != null) {
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(coord[0], coord[1]))
                        .title(getString(R.string.visit_kos_details_visit_end_location))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                // If none of the three locations parse, no markers are added and the camera stays
                // at the map's default.
                if (setZoom) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                            coord[0], coord[1]), 12));
                }

            }
    }

}
