package com.fenrolix.taxista;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.fenrolix.taxista.Utils.GuardadoCredenciales;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.activities.MainActivity;
import com.fenrolix.taxista.alarma.PositionTaxiService;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.TaxistaNew;
import com.fenrolix.taxista.standin.StandInServer;
import com.google.gson.Gson;

import org.robolectric.Robolectric;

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

    /** MainActivity's intent as the login screen builds it for taxi 1234. */
    public static Intent mainIntent() {
        return new Intent(ApplicationClass.getInstance(), MainActivity.class)
                .putExtra("licencia", "1234").putExtra("pin", "secret").putExtra("nombre", "Ana")
                .putExtra("avatar", "").putExtra("service_recharge_enabled", true);
    }

    /** The position service MainActivity started, running, after a first GPS fix. */
    public static void startPositions() {
        Intent started = shadowOf(ApplicationClass.getInstance()).getNextStartedService();
        Robolectric.buildService(PositionTaxiService.class, started).create().startCommand(0, 1);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.4168);
        location.setLongitude(-3.7038);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(ApplicationClass.getInstance().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /**
     * Starts the stand-in server with taxi 1234 (password "secret", driver Ana), points the app at it
     * and logs in as the login screen does: token and licence stored, credentials saved, the API
     * client built again with the token. The app's statics, which outlive each test's Application,
     * are those of a driver who has just logged in: free, with no service.
     */
    public static SessionManager loggedIn(StandInServer server) throws Exception {
        server.start();
        server.registerTaxi("1234", "secret", "Ana");
        SessionManager session = fresh();
        session.setUrlBase(server.baseUrl());
        session.setUrlPosition(server.url("position"));
        ServiceFactory.changeApiBaseUrl();
        session.setToken(ServiceFactory.getInstance().getApiService().login("1234", "secret", true).execute().body().getToken());
        session.setLicense("1234");
        ServiceFactory.changeApiBaseUrl();
        new GuardadoCredenciales(ApplicationClass.getInstance()).guardarDatos("1234", "secret");
        ValoresEstaticos.taxistaNew = new Gson().fromJson(server.taxi("1234").configuration(), TaxistaNew.class);
        ValoresEstaticos.freeTaxi();
        return session;
    }
}
