package com.fenrolix.taxista;

import com.fenrolix.taxista.Utils.SessionManager;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new Application, while SessionManager keeps the first Context it
 * was given for the rest of the process: each test starts it again from the current one.
 */
public final class TestSession {
    private TestSession() {
    }

    public static SessionManager fresh() throws ReflectiveOperationException {
        Field instance = SessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return SessionManager.getInstance(ApplicationClass.getInstance());
    }
}
