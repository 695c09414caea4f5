/*
 * Exercises the Bluetooth meters that MainActivity can drive: a Pulsar taximeter chosen from the
 * bonded-device list, and an ELM327 OBD adapter that is either remembered in preferences or picked
 * in OBDActivity. setUp enables the shadow adapter with one bonded device at MAC and clears
 * MainActivity's static meter threads. startMain stores the taximeter kind in both the session and
 * ValoresEstaticos before building MainActivity. Screens the main activity launches are caught
 * with startedForResult and answered with receiveResult. The last test binds the taximeter
 * services by hand and relays their broadcast results into TaximetroActivity.
 */
package com.fenrolix.taxista.pulsar_taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.location.LocationManager;
import android.widget.TextView;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.Await;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.TestSession;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.activities.BTDeviceList;
import com.fenrolix.taxista.activities.InformeIngresos;
import com.fenrolix.taxista.activities.MainActivity;
import com.fenrolix.taxista.activities.OBDActivity;
import com.fenrolix.taxista.activities.PulsarTaximeterActivity;
import com.fenrolix.taxista.activities.TaximetroActivity;
import com.fenrolix.taxista.services.TaximetroLocationService;
import com.fenrolix.taxista.services.TaximetroOBDService;
import com.fenrolix.taxista.standin.StandInElm327;
import com.fenrolix.taxista.standin.TaximeterEndpoints;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import org.robolectric.shadows.ShadowDialog;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.TaxistaNew;
import com.fenrolix.taxista.items.service.detail.NumericAmounts;
import com.fenrolix.taxista.standin.StandInPulsarMeter;
import com.fenrolix.taxista.standin.StandInServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

/** The Bluetooth meter devices the main screen connects, each a stand-in device on the socket. */
@RunWith(RobolectricTestRunner.class)
public class MeterDevicesTest {
    /**
     * Address of the single bonded device, used for the sockets, the preference checks and the
     * direct connect call.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private final StandInServer server = new StandInServer();
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        SessionManager session = TestSession.loggedIn(server);
        app = (Application) ApplicationClass.getInstance();
        session.setTimeMaxOffStop(3);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(device).setName("Meter");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Both threads are static fields on MainActivity and would otherwise carry over from an
        // earlier test in the same run. The Bluetooth-off test relies on _obdThread starting null.
        MainActivity._pulsarTaximeterThread = null;
        MainActivity._obdThread = null;
    }

    @After
    public void tearDown() throws Exception {
        Await.settled();
        server.shutdown();
    }

    private void startMain(String taximeter) {
        session().setTaximeter(taximeter);
        // The kind is written into the JSON without escaping; the tests pass only plain words.
        ValoresEstaticos.taxistaNew = new Gson().fromJson("{\"taximeter\":\"" + taximeter + "\"}", TaxistaNew.class);
        main = Robolectric.buildActivity(MainActivity.class, TestSession.mainIntent()).setup().get();
    }

    private static SessionManager session() {
        return SessionManager.getInstance(ApplicationClass.getInstance());
    }

    /** Waits for the main screen to start that screen for a result (others it starts are skipped). */
    private ShadowActivity.IntentForResult startedForResult(Class<?> screen) {
        // A one-slot array lets the polling lambda hand back its result, because captured locals
        // must be effectively final. Each poll drains the whole queue of started-for-result
        // intents, so unrelated screens are consumed. If the wanted screen appears twice in one
        // poll, the later intent wins.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        Await.until(() -> {
            for (ShadowActivity.IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
                if (screen.getName().equals(next.intent.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void pulsarIsPairedItsHireOpensTheTripAndItsTripReportBecomesTheAmounts() throws Exception {
        startMain("pulsar");
        Intent pick = startedForResult(BTDeviceList.class).intent;
        BTDeviceList list = Robolectric.buildActivity(BTDeviceList.class, pick).setup().get();
        shadowOf((ListView) list.findViewById(R.id.bt_device_list)).performItemClick(0);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        // The connection is made on the thread, so the test polls for it. It then attaches
        // StandInPulsarMeter to the thread's link and waits until the meter is enabled and holds
        // configuration "11".
        Await.until(() -> MainActivity._pulsarTaximeterThread.isConnected());
        StandInPulsarMeter meter = StandInPulsarMeter.on(MainActivity._pulsarTaximeterThread._taximeter);
        Await.until(() -> meter.enabled() && "11".equals(meter.configuration()));
        // Pairing must store the chosen address under pulsar_taximeter_mac.
        assertEquals(MAC, PreferenceManager.getDefaultSharedPreferences(app).getString("pulsar_taximeter_mac", ""));

        // A hire from the meter must start PulsarTaximeterActivity for a result, flagged as an
        // already started trip, with ESTADO_TAXISTA at 0. After the trip report and free, the
        // finish button becomes enabled and the state turns to 1.
        meter.hire();
        Intent tripIntent = startedForResult(PulsarTaximeterActivity.class).intent;
        assertEquals(0, ValoresEstaticos.ESTADO_TAXISTA);
        assertTrue(tripIntent.getBooleanExtra("pulsar_taximeter_started_trip", false));
        PulsarTaximeterActivity trip = Robolectric.buildActivity(PulsarTaximeterActivity.class, tripIntent).setup().get();
        // Only the first three report values are checked later, as the amount, gateway and other
        // amount of the service passed to InformeIngresos.
        meter.meter(12.5, 1.25, 1.5, 4.2);
        meter.free();
        Await.until(() -> trip.findViewById(R.id.btnPulsarFinish).isEnabled());
        assertEquals(1, ValoresEstaticos.ESTADO_TAXISTA);
        trip.findViewById(R.id.btnPulsarFinish).performClick();
        // Returning the trip's result to the main screen must open the amounts report, which is
        // read right after the idle.
        shadowOf(main).receiveResult(tripIntent, Activity.RESULT_OK, shadowOf(trip).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent amountsScreen = Await.startedNow(InformeIngresos.class);
        assertEquals("pulsar", amountsScreen.getStringExtra("taximetro"));
        NumericAmounts amounts = ((Service) amountsScreen.getParcelableExtra("estadistica")).getNumericAmounts();
        assertEquals(12.5, amounts.getNumericAmount(), 0.001);
        assertEquals(1.25, amounts.getNumericGateway(), 0.001);
        assertEquals(1.5, amounts.getNumericOtherAmount(), 0.001);
    }

    @Test
    public void pulsarStatusRequestedReachesItsHandlerAndAClosedLinkReportsItself() {
        Message[] status = new Message[1];
        // Runs a PulsarTaximeterThread without any screen, giving it a main handler plus a
        // separate status handler.
        PulsarTaximeterThread thread = new PulsarTaximeterThread(new Handler(Looper.getMainLooper()));
        thread.setReportStatusHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original once
                // handleMessage returns.
                status[0] = Message.obtain(msg);
            }
        });
        thread.connect(MAC);
        // StandInPulsarMeter is attached to thread._taximeter after connect and before start.
        StandInPulsarMeter.on(thread._taximeter);
        thread.start();
        thread.requestMeterStatus();
        Await.until(() -> status[0] != null);
        assertEquals(PulsarTaximeter.CMD_REPORT_METER_STATUS, status[0].what);
        assertTrue(status[0].getData().getParcelable("STATUS") instanceof MeterStatus);

        // Disconnecting the link directly must leave isConnected false at once, with no wait.
        thread._taximeter.disconnect();
        assertFalse(thread._taximeter.isConnected());
    }

    @Test
    public void aChosenObdAdapterWithBluetoothOffAsksToTurnItOnAndThenConnects() throws Exception {
        // The socket for MAC is created before any screen starts, so StandInElm327 can answer on
        // it with the speed 36. The other OBD test later reads that speed back through getSpeed.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        StandInElm327.on(socket).drive(36);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Bluetooth is off and an adapter address is already saved, so starting in "obd" mode must
        // first ask to enable Bluetooth, before any OBD thread exists.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_obd_mac", MAC).commit();
        startMain("obd");
        ShadowActivity.IntentForResult[] enable = new ShadowActivity.IntentForResult[1];
        // Each poll takes one intent from the queue, so intents started before the enable request
        // are skipped over.
        Await.until(() -> (enable[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(enable[0].intent.getAction()));
        assertNull(MainActivity._obdThread);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is enabled before the OK result is delivered; the test then expects the OBD
        // thread to be created and connected.
        shadowOf(main).receiveResult(enable[0].intent, Activity.RESULT_OK, null);
        Await.until(() -> MainActivity._obdThread != null && MainActivity._obdThread.isConnected());
    }

    /** Binds the taximeter's service of that class, when the activity binds it, to a broadcast of that action. */
    private void bindReal(Class<? extends android.app.Service> service, android.os.IBinder binder, Intent bind) {
        // Robolectric then hands this binder to a bindService call made with an equal intent,
        // instead of creating the service itself.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, service), binder);
    }

    @Test
    public void obdAdapterIsChosenAndMetersTheTaximeterWhenTheGpsIsLost() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        StandInElm327.on(socket).drive(36);
        startMain("software");
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_obd));
        Intent obdIntent = startedForResult(OBDActivity.class).intent;
        OBDActivity obd = Robolectric.buildActivity(OBDActivity.class, obdIntent).setup().get();
        // Picking the only listed device must connect MainActivity's shared OBD thread, read the
        // speed 36 from the adapter, and save the address under key_obd_mac.
        shadowOf((ListView) obd.findViewById(R.id.obd_device_list)).performItemClick(0);
        Await.until(() -> MainActivity._obdThread.isConnected() && MainActivity._obdThread.getSpeed() == 36);
        assertEquals(MAC, PreferenceManager.getDefaultSharedPreferences(app).getString("key_obd_mac", ""));
        shadowOf(main).receiveResult(obdIntent, Activity.RESULT_OK, null);

        JsonObject fare = new Gson().fromJson("{\"type\":\"REGULAR\",\"name\":\"Urbana\",\"flag_down\":2,\"step_distance\":100,"
                + "\"step_price\":0.1,\"rate_time_distance\":true,\"round\":\"NO\",\"measurement_name\":\"METRO\"}", JsonObject.class);
        // The fare is added under group 7, and the session's taximeter group is set to the same
        // id. The test then waits for lblSupSelected to show a fare before starting.
        TaximeterEndpoints.of(server).fares(7).add(fare);
        session().setAgrupationTaximetroId(7);
        TaximetroLocationService gps = Robolectric.buildService(TaximetroLocationService.class).create().get();
        // Each service is built by hand and bound through bindReal with a PendingIntent whose
        // action, meter.gps or meter.obd, tells its results apart among the application's recorded
        // broadcasts.
        Intent gpsBind = new Intent(app, TaximetroLocationService.class).putExtra("pendingIntent",
                PendingIntent.getBroadcast(app, 0, new Intent("meter.gps"), PendingIntent.FLAG_MUTABLE));
        bindReal(TaximetroLocationService.class, gps.onBind(gpsBind), gpsBind);
        TaximetroOBDService obdService = Robolectric.buildService(TaximetroOBDService.class).create().get();
        Intent obdBind = new Intent(app, TaximetroOBDService.class).putExtra("pendingIntent",
                PendingIntent.getBroadcast(app, 0, new Intent("meter.obd"), PendingIntent.FLAG_MUTABLE));
        bindReal(TaximetroOBDService.class, obdService.onBind(obdBind), obdBind);
        ApplicationClass.taximeterFromNormalFlow = true;
        TaximetroActivity ta = Robolectric.buildActivity(TaximetroActivity.class,
                new Intent(app, TaximetroActivity.class).putExtra("taximetro_from_menu", true)).setup().get();
        Await.until(() -> ((TextView) ta.findViewById(R.id.lblSupSelected)).getText().length() > 0);
        ta.findViewById(R.id.btnStartOrStop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Counting starts at the number of broadcasts already sent, so only results from after the
        // start are relayed.
        int[] relayed = {shadowOf(app).getBroadcastIntents().size()};

        // With the GPS provider switched off, tvMeter must read OBD after the first relay.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        double[] metred = {0};
        // Feeds each broadcast not yet relayed to TaximetroActivity's onActivityResult: meter.gps
        // goes with request 333 and the GPS status code, and meter.obd goes with 334 and the OBD
        // code. It also adds up the distance extra of each OBD result. Broadcasts with other
        // actions are skipped but still counted.
        Runnable relay = () -> {
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (; relayed[0] < sent.size(); relayed[0]++) {
                Intent result = sent.get(relayed[0]);
                if ("meter.gps".equals(result.getAction())) {
                    shadowOf(ta).callOnActivityResult(333, TaximetroLocationService.RESULT_GPS_STATUS, result);
                } else if ("meter.obd".equals(result.getAction())) {
                    shadowOf(ta).callOnActivityResult(334, TaximetroOBDService.RESULT_OBD, result);
                    metred[0] += result.getDoubleExtra("distance", 0);
                }
            }
        };
        relay.run();
        assertEquals("OBD", ((TextView) ta.findViewById(R.id.tvMeter)).getText().toString());
        // The 1 s and 10 s clock advances let the timed work run. The wait then needs the OBD
        // thread's distance to grow past its value at that moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        double before = MainActivity._obdThread.getDistance();
        Await.until(() -> MainActivity._obdThread.getDistance() > before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Relays repeatedly until some OBD distance has reached the activity.
        Await.until(() -> {
            relay.run();
            return metred[0] > 0;
        });
        ta.findViewById(R.id.btnStartOrStop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The distance in the stop result must equal the sum of the relayed OBD distances, to
        // within 1e-6.
        assertEquals(metred[0], shadowOf(ta).getResultIntent().getDoubleExtra("counterDistanceTraveledInMeters", 0), 1e-6);
    }
}
