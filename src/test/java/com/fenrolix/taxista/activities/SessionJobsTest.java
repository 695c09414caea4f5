/*
 * Runs MainActivity, PositionTaxiService, AlertPositionsOff, SoundSelection and Preferences under
 * Robolectric against a StandInServer, for a taxi that is already logged in. setUp logs the
 * session in through TestSession and takes the server's state for licence "1234". Tests put
 * offers, reminders and streets into that state, then read back positions, logs, the push token
 * and the privacy flag. Time moves only when tick or gpsFix runs the main looper, and Await waits
 * for the network replies. Static location and driver fields are reset before each test. The
 * helpers that find started activities consume the queue as they search, so each lookup also
 * throws away the intents that came before its match.
 */
package com.fenrolix.taxista.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.Await;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.TestSession;
import com.fenrolix.taxista.Utils.GuardadoCredenciales;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.alarma.PositionTaxiService;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.fragments.MainFragment;
import com.fenrolix.taxista.items.TaxistaNew;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.login.LoginActivity;
import com.fenrolix.taxista.position.TaxiLocation;
import com.fenrolix.taxista.standin.SessionEndpoints;
import com.fenrolix.taxista.standin.StandInServer;
import com.fenrolix.taxista.views.LedSrvView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The main screen and the session around it, started as LoginActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    /**
     * A new test instance is built for each test, so each test gets its own server, shut down in
     * tearDown.
     */
    private final StandInServer server = new StandInServer();
    /**
     * The server-side record for licence "1234". Tests put data into it and read back what the app
     * sent.
     */
    private SessionEndpoints.TaxiState taxi;
    private SessionManager session;
    private Context app;

    @Before
    public void setUp() throws Exception {
        session = TestSession.loggedIn(server);
        taxi = SessionEndpoints.of(server).state("1234");
        app = ApplicationClass.getInstance();
        // The alarm count in the GPS-off test is built on this 3: 3*60-60 = 120.
        session.setTimeMaxOffStop(3);
        session.setTaximeter("software");
        // These are static fields, so they keep their values from one test to the next in the same
        // JVM unless cleared here.
        ValoresEstaticos.taxistaNew = null;
        PositionTaxiService.myLastLocation = null;
        PositionTaxiService.myLastLocationSaveForSensor = null;
        // Location permissions are granted before any activity starts, so no test depends on a
        // runtime grant.
        shadowOf(ApplicationClass.getInstance()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        // Pending calls are allowed to settle before the server closes, so a late request does not
        // run against a closed server.
        Await.settled();
        server.shutdown();
    }

    private static Intent mainIntent() {
        return TestSession.mainIntent();
    }

    private static MainActivity startMain(Intent intent) {
        // setup() runs create, start, resume and makes the activity visible, so onStart has
        // already asked for the position service.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The position service MainActivity.onStart started, created as the system creates it. */
    private PositionTaxiService startedPositionService() {
        // getNextStartedService removes the intent from the queue. The assertion therefore expects
        // the position service to be the first service started.
        Intent started = shadowOf(ApplicationClass.getInstance()).getNextStartedService();
        assertEquals(PositionTaxiService.class.getName(), started.getComponent().getClassName());
        // The service is created with the same intent, then sent one start command with flags 0
        // and start id 1, the way the system would deliver it.
        return Robolectric.buildService(PositionTaxiService.class, started).create().startCommand(0, 1).get();
    }

    private static void tick(int seconds) {
        // idleFor moves the looper clock forward and runs every delayed task that falls due.
        // Waiting ten seconds of real time is never needed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void gpsFix(double latitude, double longitude, boolean mock) {
        // Builds a 5 m accurate fix stamped with the current wall-clock and elapsed times. The
        // mock flag lets tests pass a fix off as a mock location.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        location.setMock(mock);
        // The simulated fix goes to the registered listeners. Idling afterwards lets any work they
        // post run before this method returns.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialogTitled(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing title into "null" instead of throwing, so dialogs
            // with no title are simply skipped.
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        // Null when no shown dialog has this title. Tests use that to assert that a warning has
        // not appeared yet.
        return null;
    }

    /** The first activity started since the last look whose class (or action) is the one named, or null. */
    private static Intent started(String name) {
        Intent next;
        // Each intent read here is removed from the queue, matched or not. started("") therefore
        // drains the queue so that later checks only see new activities.
        while ((next = shadowOf(ApplicationClass.getInstance()).getNextStartedActivity()) != null) {
            // Explicit intents are matched by class name. Implicit ones, such as ACTION_VIEW or
            // the Bluetooth enable request, are matched by their action.
            String started = next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
            if (name.equals(started)) return next;
        }
        return null;
    }

    private static boolean anyStarted() {
        // peek leaves the intent in the queue, so a started() call afterwards can still find it.
        return shadowOf(ApplicationClass.getInstance()).peekNextStartedActivity() != null;
    }

    @Test
    public void mainScreenShowsTheDriverTheMenuTheSettingsAllowAndTheServiceLeds() {
        // With an empty help address, the help item is expected to be hidden.
        session.sethelp("");
        MainActivity main = startMain(mainIntent());

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof MainFragment);
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("Ana", ((TextView) nav.getHeaderView(0).findViewById(R.id.txt_profile)).getText().toString());
        assertEquals("1.7.5", ((TextView) nav.getHeaderView(0).findViewById(R.id.textVersion)).getText().toString());
        assertTrue(nav.getMenu().findItem(R.id.nav_topping).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.nav_taximetro).isVisible());
        assertEquals(session.getShowMap(), nav.getMenu().findItem(R.id.nav_mapa).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_help).isVisible());

        // The position service's LED broadcasts reach the screen while the app is in the foreground.
        assertTrue(ApplicationClass.isForeground);
        // The broadcast names both the LED and its colour. Idling delivers it to the receiver,
        // which must be registered while the app is in the foreground.
        app.sendBroadcast(new Intent(PositionTaxiService.LED_CONFIGUTARION)
                .putExtra("LED", MainActivity.LED_SRV).putExtra("COLOR", LedSrvView.ROJO));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LedSrvView.ROJO, ((LedSrvView) main.findViewById(R.id.l_srv)).getStatus());
    }

    @Test
    public void withoutExtrasTheSavedCredentialsAreTheOnesTheServiceStartsWith() {
        startMain(new Intent(app, MainActivity.class));
        // Started with no extras, the activity is expected to leave the licence and pin from the
        // saved credentials in the default preferences.
        assertEquals("1234", PreferenceManager.getDefaultSharedPreferences(app).getString("telefono", null));
        assertEquals("secret", PreferenceManager.getDefaultSharedPreferences(app).getString("pin", null));
    }

    @Test
    public void positionsReachTheStoredUrlAndAQueuedOfferOpensTheOfferScreen() {
        MainActivity main = startMain(mainIntent());
        PositionTaxiService service = startedPositionService();
        JsonObject offer = new JsonObject();
        offer.addProperty("id", "77");
        // status_code 2 marks the queued offer as one the app should open. Its id 77 is checked on
        // the offer screen's parcelable.
        offer.addProperty("status_code", 2);
        taxi.offers.add(offer);
        JsonObject reminder = new JsonObject();
        reminder.addProperty("title", "Servicio programado");
        reminder.addProperty("body", "A las 10:00");
        taxi.scheduleReminder = reminder;

        gpsFix(40.4168, -3.7038, false);
        // The fix arms the first send. After 10 s it posts the position, and the reply brings both
        // the offer and the reminder. Once the reminder dialog shows, the whole reply has been
        // handled.
        tick(10);
        Await.until(() -> dialogTitled("Servicio programado") != null);

        JsonObject sent = taxi.positions.get(0);
        assertEquals(40.4168, sent.get("latitud").getAsDouble(), 1e-9);
        // libre 1 is the free state the taxi reports while it has no service.
        assertEquals(1, sent.get("libre").getAsInt());
        Intent offerScreen = started(Nuevo_Servicio.class.getName());
        assertEquals("77", ((Service) offerScreen.getParcelableExtra("service_object")).getId());
        // Handling an offer is expected to leave the position service running.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theServersPeriodSetsTheNextSendsAndAnOfferIsShownOnce() {
        // The server tells the app to send every 30 s, but the app only learns this from its first
        // reply.
        SessionEndpoints.of(server).setTimeSendPositionSeconds(30);
        startMain(mainIntent());
        startedPositionService();
        JsonObject offer = new JsonObject();
        offer.addProperty("id", "78");
        offer.addProperty("status_code", 2);
        taxi.offers.add(offer);
        gpsFix(40.0, -3.0, false);
        tick(10);
        // The first send happens at t=10, and the offer screen opens from that reply.
        Await.until(() -> taxi.positions.size() == 1 && anyStarted());
        assertNotNull(started(Nuevo_Servicio.class.getName()));

        // The send that was already armed keeps 10 s; the ones after it wait the server's 30 s.
        tick(10);
        // The timer armed before the reply still used 10 s, so the second send happens at t=20.
        Await.until(() -> taxi.positions.size() == 2);
        tick(20);
        // Twenty more seconds take the clock to t=40, which is 20 s after the second send, so no
        // third send has happened yet.
        assertEquals(2, taxi.positions.size());
        tick(10);
        // The third send happens at t=50, 30 s after the second. The offer is not opened again,
        // because an offer is shown only once.
        Await.until(() -> taxi.positions.size() == 3);
        assertNull(started(Nuevo_Servicio.class.getName()));
    }

    @Test
    public void ninthFailedSendWarnsOfTheConnectionAndNoFixForTooLongRaisesTheAlarm() {
        MainActivity main = startMain(mainIntent());
        startedPositionService();
        gpsFix(40.0, -3.0, false);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection. Every 10 s send then fails
        // without reaching the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (int i = 0; i < 8; i++) tick(10);
        // Eight failed sends, one per tick, raise no warning. The ninth, on the next tick, brings
        // up the connection error dialog.
        assertNull(dialogTitled(main.getString(R.string.error_conexion)));
        tick(10);
        assertNotNull(dialogTitled(main.getString(R.string.error_conexion)));

        // Back online but the GPS is off: 10 more per tick, the location warning at 90 and the
        // alarm at 3*60-60 = 120.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Throws away every activity started so far, so the loop below stops at the first one
        // started from now on.
        started("");
        // Up to 12 ticks, or 120 s, is enough for the count to pass 90 and reach the 120 alarm
        // threshold worked out above.
        for (int i = 0; i < 12 && !anyStarted(); i++) tick(10);
        Intent alarm = started(AlertPositionsOff.class.getName());
        assertNotNull(alarm);
        // No position ever reached the server: the fix came before the connection dropped, and the
        // GPS was off afterwards.
        assertTrue(server.received("POST", "position").isEmpty());

        // A swipe-only lock screen is showing, the screen is on.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // With the screen locked, the alarm screen is expected to report the GPS loss to the
        // server, open the login and finish.
        AlertPositionsOff alert = Robolectric.buildActivity(AlertPositionsOff.class, alarm).setup().get();
        Await.until(() -> taxi.logs.size() == 1);
        assertTrue(taxi.logs.get(0).toString().contains("Aviso por desconexión de GPS."));
        assertNotNull(started(LoginActivity.class.getName()));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void aMovingTaxiThatNeverHadAFixIsWarnedWhenItsCountPassesNinety() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric has no accelerometer by default. Adding one lets the position service
        // register for it and receive the event below.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        startMain(mainIntent());
        startedPositionService();
        // One tick with no movement and no fix brings the count to the 20 the next comment starts
        // from.
        tick(10);
        // From 20, the taxi moves: 20 more per tick, 40 ... 80, then 100.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 20}).build());
        // Four ticks take the count from 20 to 40, 60, 80 and 100. The last step passes 90 and
        // sends the ERROR_LOCATION broadcast.
        for (int i = 0; i < 4; i++) tick(10);
        assertTrue(shadowOf(ApplicationClass.getInstance()).getBroadcastIntents().stream()
                .anyMatch(sent -> PositionTaxiService.ERROR_LOCATION.equals(sent.getAction())));
    }

    @Test
    public void anAlarmStillPreparingAndALoopingPreviewEndWithTheirScreens() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer made from here on adds its shadow to this list, so the test can check
        // the state of players the activities create.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A secure lock screen and the music volume up: the looping alarm takes half a second to
        // prepare, and OK comes first.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 500));
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        shadowOf(keyguard).setIsDeviceLocked(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        ActivityController<AlertPositionsOff> alert = Robolectric.buildActivity(AlertPositionsOff.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alert.pause().stop().destroy();
        // One second passes the 500 ms preparation, so any work still waiting on that player has
        // run before its state is checked.
        tick(1);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // A sound's preview loops until its screen goes, here without OK or cancel (a rotation).
        ActivityController<SoundSelection> sounds = Robolectric.buildActivity(SoundSelection.class,
                new Intent(app, SoundSelection.class).putExtra("type", "alert")).setup();
        // The media info is registered after setup but before the choice below. The preview only
        // needs it when it starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(
                "android.resource://" + app.getPackageName() + "/" + R.raw.alert_locution)), new ShadowMediaPlayer.MediaInfo());
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radioGroup1)).check(1);
        // The newest player is the preview that the choice just created.
        ShadowMediaPlayer preview = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        sounds.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, preview.getState());
    }

    @Test
    public void aRejectedTokenDeletesTheCredentialsAndOpensTheLogin() throws Exception {
        startMain(mainIntent());
        PositionTaxiService service = startedPositionService();
        session.setRememberCredentials(true);
        // The taxi logs in on another device: the server forgets this token.
        ServiceFactory.getInstance().getApiService().login("1234", "secret", true).execute();
        gpsFix(40.0, -3.0, false);
        tick(10);
        // The next position send is rejected. The service is expected to stop itself, clear the
        // saved credentials and open the login.
        Await.until(() -> shadowOf(service).isStoppedBySelf());

        assertFalse(new GuardadoCredenciales(app).hayDatosGuardados());
        assertFalse(session.isRememberCredentialsChecked());
        assertNotNull(started(LoginActivity.class.getName()));
    }

    @Test
    public void aMockLocationIsRefusedUnlessTheServerAllowsFakeGps() {
        startMain(mainIntent());
        PositionTaxiService service = startedPositionService();
        // Latitude is first set to 0, so reading 41 afterwards shows that the mock fix was taken.
        TaxiLocation.getTaxiLocation().setLatitude(0);
        session.setFakeGps(true);
        gpsFix(41.0, 2.0, true);
        // Three seconds are enough for the accepted mock fix to reach TaxiLocation.
        tick(3);
        assertEquals(41.0, TaxiLocation.getTaxiLocation().getLatitude(), 1e-9);

        session.setFakeGps(false);
        gpsFix(42.0, 2.0, true);
        // With fake GPS off, the mock fix at 42 is refused. The stored position stays at 41, and
        // the service stops and kills the process.
        assertEquals(41.0, TaxiLocation.getTaxiLocation().getLatitude(), 1e-9);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void thePushTokenIsRegisteredAndItsSuccessStartsTheMeterConnection() {
        // A driver profile whose taximeter is "pulsar". The test expects this case to lead to the
        // meter's Bluetooth step.
        ValoresEstaticos.taxistaNew = new Gson().fromJson("{\"taximeter\":\"pulsar\"}", TaxistaNew.class);
        MainActivity main = startMain(mainIntent());
        Await.until(() -> taxi.fcmToken != null);

        // The token the server stored must be the one the messaging library hands out on this
        // device.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), taxi.fcmToken);
        // The adapter is off on a fresh device: once the server's answer arrives, the meter step
        // asks to turn Bluetooth on.
        Await.until(() -> started(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE) != null);
    }

    @Test
    public void acceptingTheRenewedPrivacyPolicyTellsTheServer() {
        // Set before the activity starts, so the renewed privacy notice shows while the activity
        // is being created.
        session.setAlertReviewPolicy(true);
        MainActivity main = startMain(mainIntent());
        AlertDialog privacy = dialogTitled(main.getString(R.string.title_alert_privacy));
        assertNotNull(privacy);
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The review flag clears only after the server has accepted the renewal. Waiting for it
        // shows that the call completed.
        Await.until(() -> !session.isAlertReview());

        assertTrue(taxi.privacyRenewed);
        assertFalse(privacy.isShowing());
    }

    @Test
    public void settingsChangeTheThemeSoundsAndAlertsAndDeleteTheCredentials() {
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class, mainIntent()).setup();
        ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup();
        Preferences preferences = controller.get();

        ((ListPreference) preferences.findPreference("KEY_THEME")).setValue("2");
        preferences.onPreferenceClick(preferences.findPreference("KEY_ALERT_SOUND"));
        // The sound picker is opened for a result. The intent is taken from the preferences
        // activity itself so it can be passed back in receiveResult.
        Intent pick = shadowOf(preferences).getNextStartedActivityForResult().intent;
        SoundSelection sounds = Robolectric.buildActivity(SoundSelection.class, pick).setup().get();
        RadioGroup group = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.radioGroup1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sounds, android.net.Uri.parse(
                "android.resource://" + app.getPackageName() + "/" + R.raw.alert_locution)), new ShadowMediaPlayer.MediaInfo());
        group.check(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the picker finish and set its result before that result is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(preferences).receiveResult(pick, shadowOf(sounds).getResultCode(), shadowOf(sounds).getResultIntent());
        // The stored sound must be a resource URI that ends in the chosen raw id.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("key_sound", "").endsWith("/" + R.raw.alert_locution));

        android.preference.Preference unplug = preferences.findPreference("KEY_ALERT_ON_UNPLUG");
        // The change listeners are called directly, with the new value, to check that each one
        // writes its setting into the session.
        unplug.getOnPreferenceChangeListener().onPreferenceChange(unplug, true);
        assertTrue(session.isAlertOnUnplug());
        android.preference.Preference widget = preferences.findPreference("KEY_FLOATING_WIDGET");
        widget.getOnPreferenceChangeListener().onPreferenceChange(widget, true);
        assertTrue(session.isWidgetOn());

        controller.pause();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("key_theme", 1));
        // Coming back to the main screen after the theme change finishes it. It restarts itself
        // with THEME false and the licence.
        MainActivity main = mainController.pause().resume().get();
        assertTrue(main.isFinishing());
        Intent restarted = started(MainActivity.class.getName());
        assertFalse(restarted.getBooleanExtra("THEME", true));
        assertEquals("1234", restarted.getStringExtra("licencia"));

        controller.resume();
        preferences.onPreferenceClick(preferences.findPreference("KEY_DELETE_CREDENTIALS"));
        // Deleting the credentials is expected to clear them, stop the position service and close
        // the settings screen.
        assertFalse(new GuardadoCredenciales(app).hayDatosGuardados());
        assertEquals(PositionTaxiService.class.getName(), shadowOf(preferences).getNextStoppedService().getComponent().getClassName());
        assertTrue(preferences.isFinishing());
    }

    @Test
    public void helpAndTopUpOpenTheBrowserAndExitStopsTheSession() {
        session.sethelp("help.example/taxi");
        MainActivity main = startMain(mainIntent());
        NavigationView nav = main.findViewById(R.id.nav_view);

        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_help));
        assertEquals("http://help.example/taxi", started(Intent.ACTION_VIEW).getDataString());
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_topping));
        // The top-up link adds the licence and an MD5 hash to the portal address. The expected
        // value is built with the same Utility call.
        assertEquals("http://portal.example/taxis/service_recharge?license=1234&token="
                + Utility.getHashMD5("1234_SALT_PLACEHOLDER"), started(Intent.ACTION_VIEW).getDataString());

        // With remember off, leaving is expected to delete the saved credentials as well as ending
        // the session.
        session.setRememberCredentials(false);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_exit));
        // Leaving only happens after the warning dialog is confirmed with OK. Idling then runs the
        // work that follows.
        dialogTitled(main.getString(R.string.title_warning)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.isFinishing());
        assertTrue(session.isExit());
        assertFalse(new GuardadoCredenciales(app).hayDatosGuardados());
        assertEquals(PositionTaxiService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aFreeTaxiIsPromptedWithTheStreetNearItAfterTheDelay() {
        // Calle Mayor sits exactly on the taxi's position and Gran Vía is well away from it, so
        // the prompt must pick the nearer street.
        SessionEndpoints.of(server).addStreet("Calle Mayor", 40.4155, -3.7074);
        SessionEndpoints.of(server).addStreet("Gran Vía", 40.6, -3.5);
        // Services are enabled in the profile, so a free taxi gets the prompt once the delay has
        // passed.
        ValoresEstaticos.taxistaNew = new Gson().fromJson("{\"services\":{\"enabled\":true,\"rate\":1}}", TaxistaNew.class);
        TaxiLocation.getTaxiLocation().setLatitude(40.4155);
        TaxiLocation.getTaxiLocation().setLongitude(-3.7074);
        startMain(mainIntent());
        // Drains the queue so that anyStarted only reacts to activities started after the delay.
        started("");

        tick(60);
        Await.until(SessionJobsTest::anyStarted);
        Intent prompt = started(Delayed_Servicio.class.getName());
        assertEquals("Calle Mayor", prompt.getStringExtra("calle"));
    }
}
