/*
 * Shows where the taxis linked to one alert are on a map. onCreate keeps the alert id from the
 * intent, builds the presenter and asks the map fragment for its map. Only onMapReady starts the
 * request, so the map is in place before any reply can be drawn. A successful reply clears the
 * map, adds one marker per taxi and moves the camera. A failed reply only shows its message.
 */
package com.fenrolix.taxista.activities;

import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.alerts.get.GetAlertContract;
import com.fenrolix.taxista.alerts.get.GetAlertPresenter;
import com.fenrolix.taxista.maps.taxis.model.ObtainTaxisResponse;
import com.fenrolix.taxista.maps.taxis.model.Taxi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * Map of a panic alert (extra "alert_id", opened from the alert pop-up): once the map is ready it
 * asks for GET alert/{id}/map and draws each taxi as a marker (green free, red busy) with its
 * licence and phone, then fits the camera to them.
 */
public class MapaAlerta extends AppCompatActivity implements OnMapReadyCallback, GetAlertContract.GetAlertView {

    /**
     * Pixels left free on every side of the fitted box when there are several taxis.
     */
    private static final int PADDING_MAP = 100;
    /**
     * One position gives a box with no size to fit, so a fixed close zoom is used instead.
     */
    private static final float ZOOM_ONE_TAXI = 16f;

    /**
     * Set only in onMapReady. drawTaxis relies on it, which holds because the request starts
     * there.
     */
    private GoogleMap googleMap;
    private GetAlertPresenter presenter;
    private String alertId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_mapa_alerta);
        Utility.setBackToolbar(this);

        // Passed to the presenter as it comes, without a check, when the request starts.
        alertId = getIntent().getStringExtra("alert_id");
        presenter = new GetAlertPresenter(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_alert);
        // The map arrives asynchronously, so the alert request waits for onMapReady.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Uses the session token of the signed-in driver.
        presenter.getAlert(SessionManager.getInstance(this).getToken(), alertId);
    }

    @Override
    public void onGetAlertSuccess(ObtainTaxisResponse response) {
        // A 2xx reply without a body reaches here as null.
        if (isFinishing() || response == null || response.getTaxis() == null) {
            return;
        }
        drawTaxis(response.getTaxis());
    }

    private void drawTaxis(List<Taxi> taxis) {
        // Removes earlier markers so a second reply replaces the first instead of stacking on it.
        // An empty list leaves a bare map and the camera where it was.
        googleMap.clear();
        if (taxis.isEmpty()) {
            return;
        }

        // Gathers every taxi position, so the fitted box holds all the markers.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (Taxi taxi : taxis) {
            LatLng position = new LatLng(taxi.getLatitude(), taxi.getLongitude());
            bounds.include(position);
            googleMap.addMarker(new MarkerOptions()
                    .position(position)
                    .title(taxi.getLicense())
                    .snippet(taxi.getTelephone())
                    .icon(BitmapDescriptorFactory.defaultMarker(taxi.getFree()
                            ? BitmapDescriptorFactory.HUE_GREEN
                            : BitmapDescriptorFactory.HUE_RED)));
        }

        // For example, one taxi centres on its position at zoom 16. Two taxis far apart fit both
        // inside the screen, with 100 px kept free at each edge.
        if (taxis.size() == 1) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(taxis.get(0).getLatitude(), taxis.get(0).getLongitude()), ZOOM_ONE_TAXI));
        } else {
            // The screen size is given because the map may not be laid out yet.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(),
                    metrics.widthPixels, metrics.heightPixels, PADDING_MAP));
        }
    }

    @Override
    public void onGetAlertError(String error) {
        // The map keeps whatever it showed before.
        Utility.longToast(this, error);
    }
}
