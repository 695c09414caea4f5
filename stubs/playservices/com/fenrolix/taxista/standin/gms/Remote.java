// Stand-in for the device's Google Play services (not on Robolectric's device): base of the
// objects that live on the Play services side of the served play-services-maps client. Each one
// answers the client's calls through its internal (AIDL) interface as a java.lang.reflect.Proxy.
package com.fenrolix.taxista.standin.gms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

abstract class Remote implements InvocationHandler {
    /** The object handed to the client: it implements the internal interface. */
    final Object proxy;

    Remote(Class<?> remoteInterface) {
        proxy = Proxy.newProxyInstance(remoteInterface.getClassLoader(), new Class<?>[]{remoteInterface}, this);
    }

    @Override
    public final Object invoke(Object self, Method method, Object[] args) throws Throwable {
        Object[] a = args == null ? new Object[0] : args;
        switch (method.getName()) {
            case "equals":
                return self == a[0];
            case "hashCode":
                return System.identityHashCode(self);
            case "toString":
                return getClass().getSimpleName();
            case "asBinder":
                return null;
            default:
                try {
                    return call(method, a);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
        }
    }

    abstract Object call(Method method, Object[] args) throws Exception;

    /** Lifecycle calls (onCreate, onResume, ...) change nothing here; anything else is not stood in for. */
    static Object lifecycleOrUnsupported(Method method) {
        if (method.getName().startsWith("on") && method.getReturnType() == void.class) {
            return null;
        }
        throw new UnsupportedOperationException("Play services stand-in: " + method);
    }
}
