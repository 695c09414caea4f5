/*
 * Shows a Google map with taxi positions, stop circles and zone polygons, plus a panel listing the
 * taxis of a clicked stop or zone. Three presenters fetch the data and call back into the view
 * methods here. Each refresh clears the whole map and redraws the checked layers from the cached
 * zones and stops lists, and adds taxi markers when the session map type is not "1". onResume
 * starts location updates and a repeating timer that reruns getData, and onPause stops both. Tags
 * on the drawn shapes (zone id on polygons, stop name on stop markers) link them back to the
 * cached lists for the click handlers.
 */
package com.fenrolix.taxista.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.items.Zone;
import com.fenrolix.taxista.items.stops.Stop;
import com.fenrolix.taxista.items.stops.StopsResponse;
import com.fenrolix.taxista.maps.taxis.ObtainTaxisContract;
import com.fenrolix.taxista.maps.taxis.ObtainTaxisPresenter;
import com.fenrolix.taxista.maps.taxis.model.ObtainTaxisResponse;
import com.fenrolix.taxista.maps.taxis.model.Taxi;
import com.fenrolix.taxista.position.TaxiLocation;
import com.fenrolix.taxista.stops.listing.GetStopsContract;
import com.fenrolix.taxista.stops.listing.GetStopsPresenter;
import com.fenrolix.taxista.zones.listing.GetZonesContract;
import com.fenrolix.taxista.zones.listing.GetZonesPresenter;
import com.fenrolix.taxista.zones.listing.model.GetZonesResponse;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Acts as the view for all three presenters, and onMapReady registers it as the map's polygon and
 * marker click listener.
 */
public class MapaFenrolixFragment extends Fragment implements OnMapReadyCallback, GetZonesContract.ZonesView, GetStopsContract.StopsView, ObtainTaxisContract.ObtainTaxisView,
        GoogleMap.OnPolygonClickListener, GoogleMap.OnMarkerClickListener {

    /**
     * Activity captured in onCreate and used for permission checks and the location client.
     */
    private Context mContext;
    private String mLicencia;

    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton mipos, mimarco, satelite;
    private SupportMapFragment mapFragment;
    /**
     * True while satellite tiles are shown; the satelite button flips it and swaps its own icon to
     * match.
     */
    private boolean pos_satelite = false;
    private CheckBox cbStops, cbZones;

    private GetZonesPresenter getZonesPresenter;
    private GetStopsPresenter getStopsPresenter;
    private ObtainTaxisPresenter obtainTaxisPresenter;

    // PANEL INFO
    private LinearLayout layoutBottomSheet, linearTaxis, linearButtons;
    /**
     * Created only in portrait and null in landscape, so every use is guarded by isPortrait(), and
     * landscape shows or hides layoutBottomSheet as a plain view instead.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    private TextView nameStop, radius, numTaxis, numServices;

    /**
     * Null until onMapReady, so the drawing and camera code checks it first.
     */
    private GoogleMap googleMap;

    /**
     * Latest lists from the presenters, starting empty. Drawing reads these caches, so a redraw
     * shows whatever the last successful response held.
     */
    private List<Zone> zones = new ArrayList<>();
    private List<Stop> stops = new ArrayList<>();

    /**
     * Set by the first successful zones or stops response, which draws at once. The redraw that
     * started that request ran on the still-empty list, so nothing was drawn yet; later responses
     * only replace the cache.
     */
    private boolean firstZone = false, firstStop = false;
    /**
     * Stroke colors. colorsAlpha holds the fill colors at the same indexes, so one random index
     * gives a matching pair, and the two arrays must keep the same length.
     */
    private static int[] colors = {R.color.red_color, R.color.yellow_color, R.color.blue_color, R.color.brow_color, R.color.green_color, R.color.purple_color, R.color.pink_color};
    private static int[] colorsAlpha = {R.color.red_alpha_color, R.color.yellow_alpha_color, R.color.blue_alpha_color, R.color.brow_alpha_color, R.color.green_alpha_color, R.color.purple_alpha_color, R.color.pink_alpha_color};

    private FusedLocationProviderClient providerClient;
    private LocationCallback locationCallback;
    /**
     * Last device position from the location callback; it stays null until the first fix, and
     * camera moves to it are skipped until then.
     */
    private LatLng latLng;

    /**
     * Period handed to Utility.getCountDownTimer for the refresh timer; it is public and static,
     * so every instance shares it.
     */
    public static int tiempo_refresco = 30;
    private CountDownTimer timer;

    /**
     * While true, each location fix moves the camera to the device. The my-position button sets
     * it, and gotoTaxisLocation clears it.
     */
    private boolean followMe = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = getActivity();
        mLicencia = SessionManager.getInstance(mContext).getLicense();

        // Each presenter reports back through this fragment's success and error methods below.
        getZonesPresenter = new GetZonesPresenter(this);
        getStopsPresenter = new GetStopsPresenter(this);
        obtainTaxisPresenter = new ObtainTaxisPresenter(this);
    }

    @SuppressWarnings("MissingPermission")
    private void setRequestLocation() {
        // Without fine location permission nothing is requested, and latLng stays null.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationRequest request = new LocationRequest();
            // Asks for updates about every 10 s, never faster than every 6 s, at high accuracy.
            request.setInterval(10000L);
            request.setFastestInterval(6000L);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            providerClient = LocationServices.getFusedLocationProviderClient(mContext);

            // A new callback is built on every resume, and onPause removes it, so each request is
            // paired with a removal.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Only the first location of the batch is used.
                    Location mCurrentLocation = locationResult.getLocations().get(0);
                    if (mCurrentLocation != null) {
                        latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());

                        if (followMe) {
                            if (googleMap != null) {
                                // Zoom 18, animated over 2000 ms.
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18), 2000, null);
                            }
                        }
                    }
                }
            };

            // A null looper delivers callbacks on the calling thread's looper, which here is the
            // main thread.
            providerClient.requestLocationUpdates(request, locationCallback, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_mapa, container, false);

        try{
            // The map is a child fragment in the inflated layout. onMapReady runs later, so
            // googleMap is still null when the listeners below are set.
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapview);
            if (mapFragment != null)
                mapFragment.getMapAsync(this);
        }catch(Throwable e){
            // A failure here is logged and reported, and the view is still returned without a map
            // callback.
            Log.e("MapaFragment",e.getMessage());
            ApplicationClass.crashlytics.recordException(e);
        }

        mimarco = v.findViewById(R.id.mimarco);
        mipos = v.findViewById(R.id.mipos);
        satelite = v.findViewById(R.id.satelite);
        cbStops = v.findViewById(R.id.checkStops);
        cbZones = v.findViewById(R.id.checkZones);
        layoutBottomSheet = v.findViewById(R.id.bottom_sheet);

        // PANEL INFO
        nameStop = v.findViewById(R.id.name_info_window);
        radius = v.findViewById(R.id.radius_info_window);
        numTaxis = v.findViewById(R.id.num_taxis_info_window);
        numServices = v.findViewById(R.id.num_services_info_window);
        linearTaxis = v.findViewById(R.id.linear_taxis_info_window);
        linearButtons = v.findViewById(R.id.linearButtons);

        // The sheet starts hidden and only appears after a stop or zone is clicked.
        if (isPortrait()) {
            bottomSheetBehavior = BottomSheetBehavior.from(layoutBottomSheet);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

        mipos.setOnClickListener(view -> {
            followMe = true;
            gotoMyLocation();
        });

        // Zooms out to 15 around the device and stops following, leaving mipos as the way back.
        mimarco.setOnClickListener(view -> {
            if (googleMap != null && latLng != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15), 2000, null);
                gotoTaxisLocation();
            }
        });

        satelite.setOnClickListener(view -> {
            if (!pos_satelite) {
                satelite.setImageDrawable(getResources().getDrawable(R.drawable.ic_map_on_old));

                if (googleMap != null)
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

                pos_satelite = true;
            } else {
                satelite.setImageDrawable(getResources().getDrawable(R.drawable.ic_map_off_old));

                if (googleMap != null)
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                pos_satelite = false;
            }
        });

        // Checking the box asks for fresh zones and draws the cached list at once. Unchecking
        // clears the whole map, which also erases stops and taxi markers, so stops are fetched and
        // redrawn if still checked; taxi markers come back only with the next drawTaxis.
        cbZones.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                getZonesPresenter.getZones(true);
                addPolygon();
            } else {
                if (googleMap != null) {
                    googleMap.clear();

                    if (cbStops.isChecked()) {
                        getStopsPresenter.getStops();
                        addCircle();
                    }
                }
            }
        });

        // Mirror of the zones box: unchecking clears everything and redraws zones if their box is
        // still checked.
        cbStops.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                getStopsPresenter.getStops();
                addCircle();
            } else {
                if (googleMap != null) {
                    googleMap.clear();

                    if (cbZones.isChecked()) {
                        getZonesPresenter.getZones(true);
                        addPolygon();
                    }
                }
            }
        });

        return v;
    }

    private boolean isPortrait() {
        int orientation = getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Stops following and swaps the camera buttons, leaving mipos to return to the device.
     */
    private void gotoTaxisLocation() {
        followMe = false;

        Utility.show(mipos);
        Utility.inVisible(mimarco);
    }

    /**
     * Animates back to the device at zoom 18 once a fix exists; the caller sets followMe, this
     * method does not.
     */
    private void gotoMyLocation() {
        if (googleMap != null && latLng != null)
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18), 2000, null);

        Utility.show(mimarco);
        Utility.inVisible(mipos);
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void onMapReady(GoogleMap map) {
        if (mapFragment != null)
            Utility.setPaddingCompass(mapFragment.getView(), linearButtons);

        googleMap = map;

        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The location layer is enabled only with fine location permission, and its built-in
        // button stays off because mipos takes its place.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            googleMap.setMyLocationEnabled(true);

        // Starts at the position held by TaxiLocation, before any fix reaches the location
        // callback.
        double latitude = TaxiLocation.getTaxiLocation().getLatitude();
        double longitude = TaxiLocation.getTaxiLocation().getLongitude();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 18));

        googleMap.setOnPolygonClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        // A tap on empty map hides the info panel: the bottom sheet in portrait, the plain layout
        // in landscape.
        googleMap.setOnMapClickListener(latLng -> {
            if (isPortrait())
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            else
                Utility.hide(layoutBottomSheet);
        });

        // Both user gestures and animations started through the API stop following and swap the
        // buttons; other move reasons leave the state as it is.
        googleMap.setOnCameraMoveStartedListener(reason -> {
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                gotoTaxisLocation();
            } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
                gotoTaxisLocation();
            }
        });

        // With map type "1" the zones box starts checked. setChecked fires the listener set in
        // onCreateView, which fetches and draws zones now that googleMap exists.
        if (SessionManager.getInstance(getContext()).getMapType().equals("1"))
            cbZones.setChecked(true);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both stay null unless a resume found the permission granted.
        if (providerClient != null && locationCallback != null)
            providerClient.removeLocationUpdates(locationCallback);

        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Permission is checked again on each resume, so granting it while paused starts updates
        // here.
        setRequestLocation();

        Utility.show(mimarco);
        Utility.inVisible(mipos);

        // Refreshes once now, and the timer repeats the refresh afterwards.
        getData();
        startTimer();
    }

    private void stopTimer() {
        // Nulling the field also makes a pending finish callback skip its restart.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    private void startTimer() {
        // On each finish the data is reloaded and the same timer restarted, giving a repeating
        // refresh until stopTimer nulls the field.
        timer = Utility.getCountDownTimer(tiempo_refresco, () -> {
            getData();
            if (timer != null)
                timer.start();
        });
        timer.start();
    }

    private void getData() {
        // When the map type is not "1", only taxis are requested, and drawTaxis clears and redraws
        // the layers when they arrive. With map type "1" no taxis are shown: the map is cleared
        // here and the checked layers are requested and drawn from cache right away.
        if (!SessionManager.getInstance(getContext()).getMapType().equals("1")) {
            obtainTaxisPresenter.obtainTaxis();
        } else {
            if (googleMap != null)
                googleMap.clear();

            if (cbStops.isChecked()) {
                getStopsPresenter.getStops();
                addCircle();
            }

            if (cbZones.isChecked()) {
                getZonesPresenter.getZones(true);
                addPolygon();
            }
        }
    }

    @Override
    public void onGetZonesSuccess(GetZonesResponse response) {
        // isAdded drops responses that arrive after the fragment left its activity, and a null
        // list keeps the previous cache.
        if (isAdded()) {
            if (response.getZones() != null) {
                zones = response.getZones();

                if (!firstZone) {
                    firstZone = true;
                    addPolygon();
                }
            }
        }
    }

    @Override
    public void onGetZonesError(String msgError) {
    }

    private void addPolygon() {
        if (googleMap != null && getContext() != null) {
            // Zones with null or empty coordinates are skipped.
            for (int i = 0; i < zones.size(); i++) {
                if (zones.get(i).getCoordinates() != null && !zones.get(i).getCoordinates().isEmpty()) {
                    Zone zone = zones.get(i);
                    // A new random color is picked per zone on each redraw, so zone colors change
                    // with every refresh.
                    int indexRandomColor = new Random().nextInt(colors.length);

                    PolygonOptions options = new PolygonOptions();
                    options.clickable(true);
                    options.strokeWidth(3);
                    options.strokeColor(ContextCompat.getColor(getContext(), colors[indexRandomColor]));
                    options.fillColor(ContextCompat.getColor(getContext(), colorsAlpha[indexRandomColor]));

                    for (int j = 0; j < zone.getCoordinates().size(); j++) {
                        // Each coordinate is a pair read as latitude at index 0 and longitude at
                        // index 1.
                        Double latitude = zone.getCoordinates().get(j).get(0);
                        Double longitude = zone.getCoordinates().get(j).get(1);

                        options.add(new LatLng(latitude, longitude));
                    }

                    // Close the polygon with its first point
                    Double latitude = zone.getCoordinates().get(0).get(0);
                    Double longitude = zone.getCoordinates().get(0).get(1);
                    // With three coordinates A, B and C, the options end up holding A, B, C, A.
                    options.add(new LatLng(latitude, longitude));

                    Polygon polygon = googleMap.addPolygon(options);

                    addMarkerPolygon(zone, polygon);

                    // onPolygonClick reads this id back to find the zone.
                    polygon.setTag(zone.getId());
                }
            }
        }
    }

    private void addMarkerPolygon(Zone zone, Polygon polygon) {
        // Inflated without a parent only to be rendered into the marker bitmap.
        View markerTab = LayoutInflater.from(getContext()).inflate(R.layout.marker_map, null, false);
        TextView txtTaxis = markerTab.findViewById(R.id.marker_taxi);
        txtTaxis.setText(getString(R.string.taxis) + ": " + zone.getNumberTaxis());
        TextView txtServices = markerTab.findViewById(R.id.marker_service);
        txtServices.setText(getString(R.string.servicios) + ": " + zone.getNumberServices());

        IconGenerator iconGenerator = Utility.getIconMarker(getContext(), markerTab);
        // Placed at the center computed from the polygon's points, anchored as the icon generator
        // reports. The marker gets no tag, so clicking it finds no stop in onMarkerClick and
        // leaves the panel unchanged.
        googleMap.addMarker(new MarkerOptions()
                .position(Utility.getPolygonCenterPoint(polygon.getPoints()))
                .anchor(iconGenerator.getAnchorU(), iconGenerator.getAnchorV()))
                .setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
    }

    @Override
    public void onPolygonClick(Polygon polygon) {
        // Centers on the polygon without changing zoom; as an API animation, this also stops
        // following through the camera listener.
        if (googleMap != null)
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(Utility.getPolygonCenterPoint(polygon.getPoints())));

        // The tag is the zone id set in addPolygon. A result of -1, meaning no cached zone has
        // that id, leaves the panel untouched.
        int indexZone = getIndexZone((String) polygon.getTag());
        if (indexZone != -1) {
            Zone zone = zones.get(indexZone);
            nameStop.setText(getString(R.string.zone) + ": " + zone.getName());
            numTaxis.setText(getString(R.string.num_taxis) + ": " + zone.getNumberTaxis());
            // Zone panels show the services line and hide the radius, the reverse of stop panels.
            Utility.show(numServices);
            Utility.hide(radius);
            numServices.setText(getString(R.string.num_service) + ": " + zone.getNumberServices());

            setTaxis(zone.getTaxis());

            if (isPortrait()) {
                // Sets an animated peek height of 400 px, then collapses the sheet so it shows at
                // that height.
                bottomSheetBehavior.setPeekHeight(400, true);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                Utility.show(layoutBottomSheet);
            }
        }
    }

    @Override
    public void onGetStopsSuccess(StopsResponse response) {
        if (isAdded()) {
            if (response.getStops() != null) {
                stops = response.getStops();

                if (!firstStop) {
                    firstStop = true;
                    addCircle();
                }
            }
        }
    }

    @Override
    public void onGetStopsError(String msgError) {
    }

    private void addCircle() {
        if (googleMap != null && getContext() != null) {
            for (int i = 0; i < stops.size(); i++) {
                // Stops without a radius get neither a circle nor a count marker.
                if (stops.get(i).getRadius() != null) {
                    Stop stop = stops.get(i);
                    int indexRandomColor = new Random().nextInt(colors.length);

                    Circle circle = googleMap.addCircle(new CircleOptions()
                            .clickable(true)
                            .center(new LatLng(Double.parseDouble(stop.getLatitude()), Double.parseDouble(stop.getLongitude())))
                            .radius(stop.getRadius())
                            .strokeColor(ContextCompat.getColor(getContext(), colors[indexRandomColor]))
                            .fillColor(ContextCompat.getColor(getContext(), colorsAlpha[indexRandomColor]))
                            .strokeWidth(3)
                    );

                    circle.setTag(stop.getName());

                    // Passes the same color index so the count badge matches the circle's stroke.
                    addMarkerCircle(stop, circle, indexRandomColor);
                }
            }
        }
    }

    private void addMarkerCircle(Stop stop, Circle circle, int colorRandomIndex) {
        // A null taxi count shows as "0"; the count text is set in bold across its full length.
        int numTaxis = 0;
        if (stop.getNumTaxis() != null)
            numTaxis = stop.getNumTaxis();

        String text = String.valueOf(numTaxis);
        SpannableString hightlightText = new SpannableString(text);
        hightlightText.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        IconGenerator iconGenerator = Utility.getIconText(getContext(), ContextCompat.getColor(getContext(), colors[colorRandomIndex]));
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .position(circle.getCenter())
                .anchor(iconGenerator.getAnchorU(), iconGenerator.getAnchorV()));
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(hightlightText)));
        // The stop name is the key onMarkerClick uses to find this stop again.
        marker.setTag(stop.getName());
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only stop markers carry a name tag. Zone labels have none and taxi markers have only a
        // title, so both give -1. With duplicate stop names, the first match wins.
        int indexStop = getIndexStop((String) marker.getTag());
        if (indexStop != -1) {
            Stop stop = stops.get(indexStop);
            nameStop.setText(getString(R.string.Parada) + ": " + stop.getName());
            Utility.show(radius);
            Utility.hide(numServices);
            radius.setText(getString(R.string.radius) + ": " + stop.getRadius() + "mts");
            numTaxis.setText(getString(R.string.num_taxis) + ": " + stop.getNumTaxis());

            setTaxis(stop.getTaxis());

            if (isPortrait()) {
                bottomSheetBehavior.setPeekHeight(400, true);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                Utility.show(layoutBottomSheet);
            }
        }

        // Returning false keeps the map's default marker handling: the camera centers on the
        // marker, and its title, if any, opens in an info window.
        return false;
    }

    private void setTaxis(List<Taxi> taxis) {
        // Rows from the previous selection are removed first, and a null list leaves the taxi area
        // empty.
        linearTaxis.removeAllViews();
        if (taxis != null) {
            for (int i = 0; i < taxis.size(); i++) {
                final Taxi taxi = taxis.get(i);
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_info_window_stops, null, false);
                TextView txtLicense = view.findViewById(R.id.item_licence_info_window);
                TextView txtTel = view.findViewById(R.id.item_tel_info_window);
                ImageView status = view.findViewById(R.id.item_status_info_window);

                txtLicense.setText(getString(R.string.login_licencia) + ": " + taxi.getLicense());
                txtTel.setText(getString(R.string.Telefono) + ": " + taxi.getTelephone());
                // Makes the phone number in the row tappable.
                Linkify.addLinks(txtTel, Linkify.PHONE_NUMBERS);

                if (taxi.getFree()) {
                    status.setImageResource(R.drawable.ic_taxi_free_map_search);
                } else {
                    status.setImageResource(R.drawable.ic_taxi_map_search);
                }

                linearTaxis.addView(view);
            }
        }
    }

    @Override
    public void onObtainTaxisError(String msgError) {
        // Shows the toast only while a context exists, since a late error may arrive after
        // detaching.
        if (getContext() != null)
            Utility.longToast(getContext(), msgError);
    }

    @Override
    public void onObtainTaxisSuccess(ObtainTaxisResponse response) {
        drawTaxis(response.getTaxis());
    }

    /**
     * clear() removes every shape and marker. The checked layers are therefore redrawn from cache,
     * and fresh data is requested for the next pass, before the taxi markers are added on top.
     */
    private void drawTaxis(List<Taxi> taxis) {
        if (isAdded() && googleMap != null) {
            googleMap.clear();

            if (cbStops.isChecked()) {
                getStopsPresenter.getStops();
                addCircle();
            }

            if (cbZones.isChecked()) {
                getZonesPresenter.getZones(true);
                addPolygon();
            }

            // One marker per taxi, titled with its license, with the icon chosen by free status;
            // these markers carry no tag.
            for (Taxi taxi : taxis) {
                MarkerOptions options = new MarkerOptions()
                        .position(new LatLng(taxi.getLatitude(), taxi.getLongitude()))
                        .title(taxi.getLicense());

                if (taxi.getFree()) {
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi_free_map_search));
                } else {
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi_map_search));
                }

                googleMap.addMarker(options);
            }
        }
    }

    /**
     * Linear search by stop name that returns the first match, or -1 when no stop matches.
     */
    private int getIndexStop(String name) {
        for (int i = 0; i < stops.size(); i++) {
            if (stops.get(i).getName().equals(name))
                return i;
        }

        return -1;
    }

    /**
     * Compares zone ids with equals against the polygon tag and returns -1 when no zone matches.
     */
    private int getIndexZone(String id) {
        for (int i = 0; i < zones.size(); i++) {
            if (zones.get(i).getId().equals(id))
                return i;
        }

        return -1;
    }
}
