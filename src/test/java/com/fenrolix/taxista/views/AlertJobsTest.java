/*
 * Runs MainActivity against a StandInServer with a logged-in session and follows the alert jobs
 * end to end. Two quick taps on the alert view raise an alert whose FotoService photo alarm runs
 * until a third tap stops it, and an operator message returned with a position reply opens that
 * alert's map. Unplugging the charger with the setting on starts a countdown that raises the alert
 * unless the right PIN is entered. A trip keeps a photo alarm of its own. A late second tap or a
 * refused token raises nothing. Robolectric only records alarms and service starts, so helpers
 * find FotoService alarms by their service_id extra and play them by building the service from the
 * saved intent.
 */
package com.fenrolix.taxista.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.Await;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.TestSession;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.activities.AlertCountDown;
import com.fenrolix.taxista.activities.MainActivity;
import com.fenrolix.taxista.activities.MapaAlerta;
import com.fenrolix.taxista.activities.Pasajero_Abordo;
import com.fenrolix.taxista.activities.messages.P_Mensaje_Emergente;
import com.fenrolix.taxista.alarma.FotoService;
import com.fenrolix.taxista.alarma.PositionTaxiService;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.standin.AlertEndpoints;
import com.fenrolix.taxista.standin.SessionEndpoints;
import com.fenrolix.taxista.standin.StandInServer;
import com.fenrolix.taxista.standin.gms.StandInMap;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The panic alert (its photos, the operator's alert pop-up and map) and the unplug alert with trip photos. */
@RunWith(RobolectricTestRunner.class)
public class AlertJobsTest {
    /**
     * Each test gets its own server, which tearDown shuts down.
     */
    private final StandInServer server = new StandInServer();
    private AlertEndpoints alerts;
    private SessionManager session;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // loggedIn(server) points the session at this test's server, so the alert, position and
        // photo calls below reach it.
        session = TestSession.loggedIn(server);
        alerts = AlertEndpoints.of(server);
        app = ApplicationClass.getInstance();
        session.setTimeMaxOffStop(3);
        // This is the PIN the countdown dialog checks: the tests enter 4321 to pass and 0000 to
        // fail.
        session.setPin("4321");
        // Granting these up front means no runtime permission prompt stands between a tap and the
        // location or photo work.
        shadowOf(ApplicationClass.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // The settings' camera test found a front camera that takes pictures at once.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 0 is registered as front-facing; tearDown clears it so that no registered
        // camera outlives the test.
        ShadowCamera.addCameraInfo(0, front);
        // commit() writes synchronously, so the picture method is already stored when MainActivity
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Tags.KEY_TAKE_PICTURE_METHOD, Tags.KEY_TAKE_PICTURE).commit();
    }

    @After
    public void tearDown() throws Exception {
        // The server is shut down only after Await.settled() returns.
        Await.settled();
        server.shutdown();
        ShadowCamera.clearCameraInfo();
    }

    /**
     * Licence 1234 is the same id that the session state and the later login use.
     */
    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("licencia", "1234").putExtra("pin", "4321").putExtra("nombre", "Ana")).setup().get();
    }

    /** The position service MainActivity started, created as the system creates it. */
    private void startPositionService() {
        // getNextStartedService removes the intent it returns, so each call expects one more
        // recorded start.
        Intent started = shadowOf(ApplicationClass.getInstance()).getNextStartedService();
        assertEquals(PositionTaxiService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PositionTaxiService.class, started).create().startCommand(0, 1);
    }

    private static void tap(AlertView view) {
        // Only an ACTION_UP is delivered, straight to onTouchEvent and with no DOWN before it;
        // each call counts as one tap in these tests.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void tick(int seconds) {
        // idleFor moves the paused main looper's clock forward and runs the delayed posts due in
        // that span; for example, tick(2) reaches the disarm due 2 s after a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The photo alarm for a service (null: the alert's), or null when none is set. */
    private ScheduledAlarm photoAlarm(String serviceId) {
        // Returns the first alarm whose PendingIntent targets FotoService with a matching
        // service_id. Objects.equals lets null match an intent without that extra, which is how
        // the alert's alarm is told apart from the trip alarm for "55".
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (FotoService.class.getName().equals(intent.getComponent().getClassName())
                    && java.util.Objects.equals(serviceId, intent.getStringExtra("service_id"))) return alarm;
        }
        return null;
    }

    /** The alarm goes off: the system starts FotoService with its intent. */
    private void fire(ScheduledAlarm alarm) {
        // The alarm is never triggered by time; its saved intent goes straight to a new
        // FotoService, and idling then runs whatever that start posted.
        Robolectric.buildService(FotoService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aConfirmedAlertSendsPhotosUntilStoppedAndTheOperatorsPopUpOpensItsMap() {
        // Taxi 5678 with phone 600333444 at 40.41,-3.70 is the data later expected as the single
        // map marker's title and snippet.
        alerts.placeTaxi("5678", "600333444", 40.41, -3.70, false);
        MainActivity main = startMain();
        startPositionService();
        AlertView button = main.findViewById(R.id.alert_view);
        tap(button);
        // A second tap soon after the first confirms the alert; the third test shows that waiting
        // 2 s in between disarms it instead.
        tap(button);
        // The alarm is set asynchronously after the taps, so the test polls for it rather than
        // asserting at once.
        Await.until(() -> photoAlarm(null) != null);
        AlertEndpoints.Alert alert = alerts.alerts().get(0);
        assertTrue(alert.active);

        // One firing must produce exactly one uploaded photo on the alert.
        fire(photoAlarm(null));
        Await.until(() -> alert.photos.size() == 1);
        // A third tap stops the alert: the alarm is cancelled, the alert turns inactive and the
        // alert_stopped toast shows.
        tap(button);
        Await.until(() -> photoAlarm(null) == null);
        assertFalse(alert.active);
        assertEquals(app.getString(R.string.alert_stopped), ShadowToast.getTextOfLatestToast());

        // The operator's pop-up comes with the next position reply; "view map" opens the alert's map.
        JsonObject message = new JsonObject();
        message.addProperty("id", 9);
        message.addProperty("title", "Alerta");
        message.addProperty("body", "Taxi 1234 en alerta");
        message.addProperty("mode", "alert");
        message.addProperty("alert_id", alert.id);
        // The message's alert_id carries this alert's id, and the map intent opened from the
        // pop-up must carry the same id.
        SessionEndpoints.of(server).state("1234").pendingMessage = message;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4);
        fix.setLongitude(-3.7);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Ten seconds of main-looper time pass after the simulated fix, giving the position work
        // room to run and fetch the reply.
        tick(10);
        Await.until(() -> shadowOf(ApplicationClass.getInstance()).peekNextStartedActivity() != null);
        // startedNow gives the intent recorded for that class; the third test relies on it being
        // null when none was started.
        Robolectric.buildActivity(P_Mensaje_Emergente.class, Await.startedNow(P_Mensaje_Emergente.class)).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mapIntent = Await.startedNow(MapaAlerta.class);
        assertEquals(alert.id, mapIntent.getStringExtra("alert_id"));
        MapaAlerta mapa = Robolectric.buildActivity(MapaAlerta.class, mapIntent).setup().get();
        // StandInMap.in(mapa) is checked for null before its markers, because the map can still be
        // unset when polling begins.
        Await.until(() -> StandInMap.in(mapa) != null && StandInMap.in(mapa).markers().size() == 1);
        assertEquals("5678", StandInMap.in(mapa).markers().get(0).getTitle());
        assertEquals("600333444", StandInMap.in(mapa).markers().get(0).getSnippet());
    }

    @Test
    public void unpluggingTheChargerRaisesTheAlertUnlessThePinStopsItAndTripsSendPhotosUntilTheyEnd() {
        session.setAlertOnUnplug(true);
        startMain();
        startPositionService();
        // Idling after the broadcast delivers ACTION_POWER_DISCONNECTED to the receivers
        // registered by MainActivity and the service.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        AlertCountDown countDown = Robolectric.buildActivity(AlertCountDown.class, Await.startedNow(AlertCountDown.class)).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_edit_pin)).setText("0000");
        // The wrong PIN 0000 gives the fail_login toast and leaves the dialog open, so the
        // countdown keeps running.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.fail_login), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Twenty seconds with no correct PIN let the countdown run out; the activity finishing
        // marks that point, and the alert must then be active with a photo alarm.
        tick(20);
        Await.until(countDown::isFinishing);
        assertTrue(alerts.alerts().get(0).active);
        assertNotNull(photoAlarm(null));

        // A trip's photos: the alarm Pasajero_Abordo sets uploads them to its service until it ends.
        Service service = new Gson().fromJson("{\"id\":\"55\",\"status_code\":7,\"cliente\":{\"nombre\":\"Luis\"},"
                + "\"direccion\":{\"calle\":\"Gran Vía\",\"numero\":\"1\",\"latitud\":40.42,\"longitud\":-3.70}}", Service.class);
        // The trip screen gets service 55 through the service_object extra, and its photo alarm is
        // looked up by that id.
        Pasajero_Abordo trip = Robolectric.buildActivity(Pasajero_Abordo.class, new Intent(app, Pasajero_Abordo.class)
                .putExtra("service_object", service)).setup().get();
        fire(photoAlarm("55"));
        Await.until(() -> alerts.servicePhotos("55").size() == 1);
        // Ending the slide cancels only the trip's alarm; the alert's alarm, which has no
        // service_id, remains.
        trip.onSlideComplete(null);
        assertNull(photoAlarm("55"));
        assertNotNull(photoAlarm(null));
    }

    @Test
    public void theRightPinOrALateSecondTapRaisesNothingTheSettingOffIgnoresTheChargerAndARefusalIsShown() throws Exception {
        MainActivity main = startMain();
        startPositionService();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // With the unplug setting still off, the broadcast starts no countdown.
        assertNull(Await.startedNow(AlertCountDown.class));

        session.setAlertOnUnplug(true);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        AlertCountDown countDown = Robolectric.buildActivity(AlertCountDown.class, Await.startedNow(AlertCountDown.class)).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_edit_pin)).setText("4321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The right PIN 4321 finishes the countdown at once, with no waiting.
        assertTrue(countDown.isFinishing());

        // The button disarms 2 s after the first tap: the next tap arms it again.
        AlertView button = main.findViewById(R.id.alert_view);
        tap(button);
        tick(2);
        tap(button);
        assertTrue(button.isCheckable());
        // After the 2 s wait the second tap re-arms instead of confirming, so the button stays
        // checkable and unchecked, and twenty more seconds bring no alert POST.
        assertFalse(button.isChecked());
        tick(20);
        assertTrue(server.received("POST", "alert").isEmpty());

        // The server no longer knows the token (a login elsewhere): the alert is refused, no photos.
        ServiceFactory.getInstance().getApiService().login("1234", "secret", true).execute();
        // After the new login the session's token is no longer known, so these two taps reach a
        // server that refuses the alert.
        tap(button);
        tap(button);
        Await.until(() -> app.getString(R.string.error_ws_create_alert).equals(ShadowToast.getTextOfLatestToast()));
        // A refused alert sets no photo alarm.
        assertNull(photoAlarm(null));
        // The button shows no alert and asks for no stop.
        assertFalse(button.isChecked());
        // No PUT alert/stop reaches the server, since there is no alert to stop.
        assertTrue(server.received("PUT", "alert/stop").isEmpty());
    }
}
