// Stand-in for the device's Google Play services (not on Robolectric's device): the map that
// Play services draws behind a served GoogleMap (its IGoogleMapDelegate). It keeps the markers,
// polygons, circles, map type, camera and listeners the app sets; tests read them back and fire
// the taps a driver makes:
//     StandInMap map = StandInMap.in(activity);   // after the looper ran getMapAsync's callback
//     map.googleMap().getCameraPosition(); map.markers(); map.click(marker) ...
// (with several maps in one activity, e.g. the chat's location rows, in() gives the last one made)
package com.fenrolix.taxista.standin.gms;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzh;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.internal.maps.zzw;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzbd;
import com.google.android.gms.maps.internal.zzc;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;

import static com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION;
import static com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION;

public final class StandInMap extends Remote {
    private static final Map<Context, StandInMap> LATEST = new WeakHashMap<>();

    private final Context context;
    private final List<MapShape> markers = new ArrayList<>();
    private final List<MapShape> polygons = new ArrayList<>();
    private final List<MapShape> circles = new ArrayList<>();
    private final MapShape uiSettings = new MapShape(IUiSettingsDelegate.class);
    /** The client's listener wrappers, by the setter that set them (e.g. "setOnMarkerClickListener"). */
    private final Map<String, Object> listeners = new HashMap<>();
    private CameraPosition camera;
    private int mapType;
    private boolean myLocationEnabled;
    private int ids;

    StandInMap(Context context, GoogleMapOptions options) {
        super(IGoogleMapDelegate.class);
        this.context = context;
        camera = options != null && options.getCamera() != null ? options.getCamera()
                : CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
        mapType = options != null && options.getMapType() != -1 ? options.getMapType() : GoogleMap.MAP_TYPE_NORMAL;
        LATEST.put(context, this);
    }

    /** The map most recently made ready in this activity (or view context), or null. */
    public static StandInMap in(Context context) {
        return LATEST.get(context);
    }

    /** A GoogleMap over this map, as the app's onMapReady got it: camera, map type, UI settings... */
    public GoogleMap googleMap() {
        return new GoogleMap((IGoogleMapDelegate) proxy);
    }

    public List<Marker> markers() {
        List<Marker> list = new ArrayList<>();
        for (MapShape shape : markers) {
            list.add(new Marker((zzt) shape.proxy));
        }
        return list;
    }

    public List<Polygon> polygons() {
        List<Polygon> list = new ArrayList<>();
        for (MapShape shape : polygons) {
            list.add(new Polygon((zzw) shape.proxy));
        }
        return list;
    }

    public List<Circle> circles() {
        List<Circle> list = new ArrayList<>();
        for (MapShape shape : circles) {
            list.add(new Circle((zzh) shape.proxy));
        }
        return list;
    }

    /** Taps a marker: its click listener, else (or when that returns false) the camera centres on it. */
    public void click(Marker marker) throws Exception {
        zzar listener = (zzar) listeners.get("setOnMarkerClickListener");
        MapShape shape = markerShape(marker);
        if (listener == null || !listener.zza((zzt) shape.proxy)) {
            LatLng position = (LatLng) shape.properties.get("Position");
            move(current -> new CameraPosition(position, current.zoom, current.tilt, current.bearing), REASON_API_ANIMATION);
        }
    }

    /** Taps a polygon: its click listener when the polygon is clickable. */
    public void click(Polygon polygon) throws Exception {
        zzbd listener = (zzbd) listeners.get("setOnPolygonClickListener");
        if (listener != null && polygon.isClickable()) {
            for (MapShape shape : polygons) {
                if (new Polygon((zzw) shape.proxy).equals(polygon)) {
                    listener.zza((zzw) shape.proxy);
                }
            }
        }
    }

    private MapShape markerShape(Marker marker) {
        for (MapShape shape : markers) {
            if (new Marker((zzt) shape.proxy).equals(marker)) {
                return shape;
            }
        }
        throw new IllegalArgumentException("not on this map: " + marker);
    }

    private void move(UnaryOperator<CameraPosition> update, int reason) throws Exception {
        com.google.android.gms.maps.internal.zzt started =
                (com.google.android.gms.maps.internal.zzt) listeners.get("setOnCameraMoveStartedListener");
        if (started != null) {
            started.onCameraMoveStarted(reason);
        }
        camera = update.apply(camera);
    }

    @SuppressWarnings("unchecked")
    @Override
    Object call(Method method, Object[] args) throws Exception {
        String name = method.getName();
        switch (name) {
            case "getCameraPosition":
                return camera;
            case "moveCamera":
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                move((UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) args[0]), REASON_DEVELOPER_ANIMATION);
                if (args[args.length - 1] instanceof zzc) {
                    ((zzc) args[args.length - 1]).onFinish();
                }
                return null;
            case "addMarker":
                return new MapShape(zzt.class, args[0], markers, "m" + ids++).proxy;
            case "addPolygon":
                return new MapShape(zzw.class, args[0], polygons, "pg" + ids++).proxy;
            case "addCircle":
                return new MapShape(zzh.class, args[0], circles, "ci" + ids++).proxy;
            case "clear":
                markers.clear();
                polygons.clear();
                circles.clear();
                return null;
            case "getMapType":
                return mapType;
            case "setMapType":
                mapType = (Integer) args[0];
                return null;
            case "isMyLocationEnabled":
                return myLocationEnabled;
            case "setMyLocationEnabled":
                if ((Boolean) args[0] && !granted(Manifest.permission.ACCESS_FINE_LOCATION)
                        && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
                }
                myLocationEnabled = (Boolean) args[0];
                return null;
            case "getMyLocation":
                // The my-location layer shows the device's position, the fused provider's last fix.
                return myLocationEnabled ? ShadowFusedLocationProviderClient.lastFix(context) : null;
            case "getUiSettings":
                return uiSettings.proxy;
            default:
                if (name.startsWith("setOn") && args.length == 1) {
                    listeners.put(name, args[0]);
                    return null;
                }
                return lifecycleOrUnsupported(method);
        }
    }

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
