// Stand-in for the device's Google Play services (not on Robolectric's device): the maps module
// that the served play-services-maps client loads from Play services (zzbz.zza(Context) finds its
// Creator there). Here it hands out the stand-in's Creator: map fragments and MapViews get a
// plain view and a StandInMap (getMapAsync calls back on the main looper), CameraUpdateFactory
// and BitmapDescriptorFactory get factories whose updates and icons the StandInMap reads.
package com.fenrolix.taxista.standin.gms;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.IMapViewDelegate;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.internal.zze;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.function.UnaryOperator;

@Implements(className = "com.google.android.gms.maps.internal.zzbz")
public class ShadowMapsModule {
    private static final Creator CREATOR = new Creator();

    @Implementation
    protected static zze zza(Context context) {
        return (zze) CREATOR.proxy;
    }

    /** The module's entry point: makes map fragments' and MapViews' delegates and the two factories. */
    private static final class Creator extends Remote {
        private final Remote cameraUpdates = new CameraUpdates();
        private final Remote icons = new Icons();

        Creator() {
            super(zze.class);
        }

        @Override
        Object call(Method method, Object[] args) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getReturnType() == IMapFragmentDelegate.class) {
                return new MapHost(IMapFragmentDelegate.class, (Context) ObjectWrapper.unwrap((IObjectWrapper) args[0]), null).proxy;
            }
            if (method.getReturnType() == IMapViewDelegate.class) {
                return new MapHost(IMapViewDelegate.class, (Context) ObjectWrapper.unwrap((IObjectWrapper) args[0]), (GoogleMapOptions) args[1]).proxy;
            }
            if (method.getReturnType() == ICameraUpdateFactoryDelegate.class) {
                return cameraUpdates.proxy;
            }
            if (method.getReturnType() == com.google.android.gms.internal.maps.zze.class) {
                return icons.proxy;
            }
            if (types.length == 2 && types[1] == int.class) {
                return null; // init(resources, client version)
            }
            return lifecycleOrUnsupported(method);
        }
    }

    /** The Play services side of a MapFragment, SupportMapFragment or MapView. */
    private static final class MapHost extends Remote {
        private final Context context;
        private GoogleMapOptions options;
        private StandInMap map;

        MapHost(Class<?> remoteInterface, Context context, GoogleMapOptions options) {
            super(remoteInterface);
            this.context = context;
            this.options = options;
        }

        private StandInMap map() {
            if (map == null) {
                map = new StandInMap(context, options);
            }
            return map;
        }

        @Override
        Object call(Method method, Object[] args) {
            switch (method.getName()) {
                case "onInflate":
                    options = (GoogleMapOptions) args[1];
                    return null;
                case "onCreateView":
                case "getView":
                    // Each call gives a new, empty FrameLayout with nothing drawn, where Play
                    // services gives the view that shows the map.
                    return ObjectWrapper.wrap(new FrameLayout(context));
                case "getMapAsync":
                    zzap callback = (zzap) args[0];
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            callback.zza((IGoogleMapDelegate) map().proxy);
                        } catch (android.os.RemoteException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    return null;
                default:
                    return lifecycleOrUnsupported(method);
            }
        }
    }

    /** CameraUpdateFactory's delegate: each update is a function of the current camera. */
    private static final class CameraUpdates extends Remote {
        CameraUpdates() {
            super(ICameraUpdateFactoryDelegate.class);
        }

        @Override
        Object call(Method method, Object[] args) {
            UnaryOperator<CameraPosition> update;
            // Only newLatLng, newLatLngZoom and newLatLngBoundsWithSize are stood in for;
            // CameraUpdateFactory's other updates, such as zoomIn or newCameraPosition, throw
            // UnsupportedOperationException instead of moving the camera.
            switch (method.getName()) {
                case "newLatLng":
                    update = c -> new CameraPosition((LatLng) args[0], c.zoom, c.tilt, c.bearing);
                    break;
                case "newLatLngZoom":
                    update = c -> new CameraPosition((LatLng) args[0], (Float) args[1], c.tilt, c.bearing);
                    break;
                case "newLatLngBoundsWithSize":
                    float zoom = fit((LatLngBounds) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3]);
                    update = c -> new CameraPosition(((LatLngBounds) args[0]).getCenter(), zoom, 0, 0);
                    break;
                default:
                    return lifecycleOrUnsupported(method);
            }
            return ObjectWrapper.wrap(update);
        }

        /** The largest zoom (at most 21) at which the bounds fit in width x height pixels less the padding. */
        private static float fit(LatLngBounds bounds, int width, int height, int padding) {
            double world = 256 * android.content.res.Resources.getSystem().getDisplayMetrics().density;
            double east = bounds.northeast.longitude < bounds.southwest.longitude
                    ? bounds.northeast.longitude + 360 : bounds.northeast.longitude;
            double dx = (east - bounds.southwest.longitude) / 360;
            double dy = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
            double zoom = Math.min(log2((width - 2 * padding) / (world * dx)), log2((height - 2 * padding) / (world * dy)));
            return (float) Math.min(zoom, 21);
        }

        private static double mercatorY(double latitude) {
            double sin = Math.sin(Math.toRadians(latitude));
            return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        }

        private static double log2(double x) {
            return Math.log(x) / Math.log(2);
        }
    }

    /** BitmapDescriptorFactory's delegate: an icon is the factory call that made it. */
    private static final class Icons extends Remote {
        Icons() {
            super(com.google.android.gms.internal.maps.zze.class);
        }

        @Override
        Object call(Method method, Object[] args) {
            Class<?>[] types = method.getParameterTypes();
            String icon;
            // An icon here is only a string naming the factory call, so no bitmap is kept;
            // fromAsset, fromFile, fromPath and any other call whose first argument is not a
            // float, int or Bitmap throw UnsupportedOperationException, which
            // BitmapDescriptorFactory does not.
            if (types.length == 0) {
                icon = "defaultMarker()";
            } else if (types[0] == float.class) {
                icon = "defaultMarker(" + args[0] + ")";
            } else if (types[0] == int.class) {
                icon = "fromResource(" + args[0] + ")";
            } else if (types[0] == Bitmap.class) {
                icon = "fromBitmap(" + ((Bitmap) args[0]).getWidth() + "x" + ((Bitmap) args[0]).getHeight() + ")";
            } else {
                return lifecycleOrUnsupported(method);
            }
            return ObjectWrapper.wrap(icon);
        }
    }
}
