package com.fenrolix.taxista;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fenrolix.taxista.api.ServiceFactory;

import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/** Runs the main looper until a condition holds: Retrofit delivers its callbacks there. */
public final class Await {
    private Await() {
    }

    /** Waits for the app to start that screen (the other screens it starts are skipped) and returns its intent. */
    public static Intent started(Class<?> screen) {
        Intent[] found = new Intent[1];
        until(() -> (found[0] = startedNow(screen)) != null);
        return found[0];
    }

    /** The first start of that screen since the last look (the others are skipped), or null; no wait. */
    public static Intent startedNow(Class<?> screen) {
        for (Intent next; (next = shadowOf(ApplicationClass.getInstance()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    /**
     * Runs the main looper until the app's HTTP calls are all answered and handled. A reply that
     * came later would be run while Robolectric sets up the next test, before its application exists.
     */
    public static void settled() {
        until(() -> {
            Dispatcher calls = ((OkHttpClient) ServiceFactory.getInstance().getRetrofit().callFactory()).dispatcher();
            return calls.runningCallsCount() + calls.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
