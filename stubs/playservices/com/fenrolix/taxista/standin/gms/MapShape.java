// Stand-in for the device's Google Play services (not on Robolectric's device): a marker,
// polygon, circle or the UI settings on the stand-in map. It keeps what its options and setters
// set (getX answers what setX or the options' getX gave) and removes itself from its map.
package com.fenrolix.taxista.standin.gms;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MapShape extends Remote {
    final Map<String, Object> properties = new HashMap<>();
    private final List<MapShape> layer;

    /** A shape added to {@code layer} from MarkerOptions, PolygonOptions or CircleOptions. */
    MapShape(Class<?> remoteInterface, Object options, List<MapShape> layer, String id) throws Exception {
        super(remoteInterface);
        this.layer = layer;
        for (Method getter : options.getClass().getDeclaredMethods()) {
            String property = property(getter.getName());
            if (property != null && getter.getParameterCount() == 0 && Modifier.isPublic(getter.getModifiers())) {
                Object value = getter.invoke(options);
                properties.put(property, value instanceof List ? new ArrayList<>((List<?>) value) : value);
            }
        }
        properties.put("Id", id);
        layer.add(this);
    }

    /** The map's UI settings: every control and gesture starts enabled. */
    MapShape(Class<?> remoteInterface) {
        super(remoteInterface);
        this.layer = null;
        for (Method getter : remoteInterface.getMethods()) {
            if (getter.getName().startsWith("is")) {
                properties.put(property(getter.getName()), true);
            }
        }
    }

    private static String property(String method) {
        if (method.startsWith("get") || method.startsWith("set")) {
            return method.substring(3);
        }
        return method.startsWith("is") ? method.substring(2) : null;
    }

    @Override
    Object call(Method method, Object[] args) {
        String name = method.getName();
        Class<?>[] types = method.getParameterTypes();
        if (name.equals("remove") && layer != null) {
            layer.remove(this);
            return null;
        }
        if (name.startsWith("zz")) {
            // The client's obfuscated calls: equals(other) / hashCode() / setTag / getTag / setIcon.
            if (types.length == 1 && types[0].isInstance(proxy)) {
                return args[0] == proxy;
            }
            if (types.length == 0 && method.getReturnType() == int.class) {
                return System.identityHashCode(proxy);
            }
            if (types.length == 0 && method.getReturnType() == IObjectWrapper.class) {
                return ObjectWrapper.wrap(properties.get("Tag"));
            }
            if (types.length == 1 && types[0] == IObjectWrapper.class) {
                properties.put(name.equals("zze") ? "Tag" : "Icon", ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                return null;
            }
        }
        String property = property(name);
        if (property != null && name.startsWith("set")) {
            properties.put(property, args.length == 1 ? args[0] : Arrays.asList(args));
            return null;
        }
        if (property != null && args.length == 0 && properties.containsKey(property)) {
            return properties.get(property);
        }
        return lifecycleOrUnsupported(method);
    }
}
