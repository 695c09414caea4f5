package com.fenrolix.taxista.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.Await;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.TestSession;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.alarma.PositionTaxiService;
import com.fenrolix.taxista.items.Fare;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.detail.NumericAmounts;
import com.fenrolix.taxista.services.TaximetroLocationService;
import com.fenrolix.taxista.standin.SessionEndpoints;
import com.fenrolix.taxista.standin.StandInServer;
import com.fenrolix.taxista.standin.TaximeterEndpoints;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The software taximeter and the fare rules it applies. TaximetroActivity is instrumented
 * so that its clock is Robolectric's (time blocks, the one-stop-a-minute limit). Its location
 * service is a real TaximetroLocationService fed by the LocationManager; Robolectric does not
 * deliver createPendingResult results, so the service is bound to a broadcast PendingIntent and
 * each result it sends is handed to the activity's onActivityResult (request code 333).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenrolix.taxista.activities.TaximetroActivity")
public class TaximeterJobsTest {
    /**
     * Action of the broadcast PendingIntent given to the location service; drive() uses it to pick
     * the service's results out of everything broadcast in the app.
     */
    private static final String GPS = "meter.gps";
    private final StandInServer server = new StandInServer();
    private TaximeterEndpoints meter;
    private SessionManager session;
    private Application app;
    private TaximetroActivity ta;
    private ActivityController<TaximetroActivity> screen;
    /**
     * Count of broadcast intents drive() has already inspected, so each result of the service
     * reaches the activity at most once.
     */
    private int relayed;
    /**
     * Intents drained by started(), kept because getNextStartedActivity removes each intent it
     * returns and later lookups still need them.
     */
    private final List<Intent> starts = new ArrayList<>();
    /**
     * Latitude of the last simulated fix; setUp puts it at 40.0, the same origin metres() measures
     * its legs from.
     */
    private double lat;

    @Before
    public void setUp() throws Exception {
        session = TestSession.loggedIn(server);
        meter = TaximeterEndpoints.of(server);
        app = (Application) ApplicationClass.getInstance();
        session.setTimeMaxOffStop(3);
        // Selects the software taximeter and fare group 7, the group whose fare list fare() adds
        // to.
        session.setTaximeter("software");
        session.setAgrupationTaximetroId(7);
        // Static state another test may have set is cleared, and the normal-flow flag is set, so
        // each test opens the screen from the same start.
        ValoresEstaticos.taxistaNew = null;
        PositionTaxiService.myLastLocation = null;
        ApplicationClass.taximeterFromNormalFlow = true;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TaximetroLocationService gps = Robolectric.buildService(TaximetroLocationService.class).create().get();
        // FLAG_MUTABLE lets the service merge its fill-in extras into the broadcast when it sends
        // a result.
        Intent bind = new Intent(app, TaximetroLocationService.class).putExtra("pendingIntent",
                PendingIntent.getBroadcast(app, 0, new Intent(GPS), PendingIntent.FLAG_MUTABLE));
        // Binding with this intent hands back the binder of the service built above, so the
        // activity and the test's location fixes share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, TaximetroLocationService.class), gps.onBind(bind));
        lat = 40.0;
    }

    @After
    public void tearDown() throws Exception {
        Await.settled();
        server.shutdown();
    }

    /** A time-and-distance fare of group 7: flag-down 2, base 1, 500 m included, 0.10 per 100 m. */
    private JsonObject fare(String type, String name) {
        JsonObject f = new JsonObject();
        f.addProperty("type", type);
        f.addProperty("name", name);
        // flag_down plus base_price makes the 3.0 start that tests expect in time-and-distance
        // mode; with rate_time_distance false the same 3.0 acts as a minimum instead.
        f.addProperty("flag_down", 2.0);
        f.addProperty("base_price", 1.0);
        f.addProperty("distance_included", 500);
        f.addProperty("step_distance", 100);
        f.addProperty("step_price", 0.1);
        f.addProperty("rate_time_distance", true);
        f.addProperty("round", "NO");
        f.addProperty("symbol", "km");
        f.addProperty("currency_symbol", "€");
        f.addProperty("measurement_name", "METRO");
        f.add("supplements", new JsonArray());
        f.add("extras", new JsonArray());
        // The object is added before the caller edits it; tests change the returned object
        // afterwards and expect screens opened later to see the change.
        meter.fares(7).add(f);
        return f;
    }

    /**
     * Builds one supplement or extra; supplements pass "type" as typeKey and extras pass
     * "extra_type", as the trip test does.
     */
    private static JsonObject item(String typeKey, String type, String name, double price) {
        JsonObject o = new JsonObject();
        o.addProperty(typeKey, type);
        o.addProperty("name", name);
        o.addProperty("price", price);
        return o;
    }

    private TaximetroActivity open(Intent intent) {
        screen = Robolectric.buildActivity(TaximetroActivity.class, intent).setup();
        ta = screen.get();
        // Both conditions are needed: the fares request reached the server and the fare label has
        // text, so a test never reads the screen before a fare is chosen.
        Await.until(() -> !server.received("GET", "software_taximeter/fares/{id}").isEmpty()
                && ((TextView) ta.findViewById(R.id.lblSupSelected)).getText().length() > 0);
        return ta;
    }

    private TaximetroActivity openFromMenu() {
        return open(new Intent(app, TaximetroActivity.class).putExtra("taximetro_from_menu", true));
    }

    private static void confirm() {
        // Idling first lets a dialog posted by the preceding click appear before ShadowDialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The screen shows both MaterialDialog and AlertDialog confirmations, so the positive
        // button is taken from whichever kind is latest.
        if (dialog instanceof MaterialDialog) {
            ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        } else {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the list dialog shown last; returns the items it offered. */
    private static List<CharSequence> pick(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog list = (MaterialDialog) ShadowDialog.getLatestDialog();
        List<CharSequence> items = list.getItems();
        // Fires the list's selection callback directly for the chosen index, passing a throwaway
        // view.
        list.onItemSelected(list, new View(list.getContext()), which, items.get(which), false);
        shadowOf(Looper.getMainLooper()).idle();
        return items;
    }

    /** The last activity of that class started so far, or null. */
    private Intent started(Class<?> screen) {
        // Moves every intent started since the last call into starts.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) starts.add(i);
        Intent found = null;
        for (Intent i : starts) {
            // Later matches overwrite earlier ones, so the most recent start of that class is
            // returned.
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) found = i;
        }
        return found;
    }

    private String price() {
        return ((TextView) ta.findViewById(R.id.tvPrice)).getText().toString();
    }

    /** A GPS fix metres north of the last one, at 36 km/h; the service's result reaches the activity. */
    private void drive(double metres) {
        // About 111,195 m span one degree of latitude, so a 600 m leg adds about 0.0054 degrees
        // and the next fix lies roughly 600 m north.
        lat += metres / 111_195.0;
        // One second passes before each fix so consecutive fixes carry distinct times; with the 10
        // m/s speed below that is the 36 km/h of the Javadoc.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(-3.7);
        fix.setAccuracy(5);
        fix.setSpeed(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Lets the service handle the fix and broadcast its result before the broadcasts are
        // scanned.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Starts at relayed, so broadcasts forwarded after earlier fixes are skipped and only new
        // ones with the GPS action are relayed.
        for (; relayed < sent.size(); relayed++) {
            if (GPS.equals(sent.get(relayed).getAction())) {
                // Hands the broadcast intent to onActivityResult with request code 333 and the
                // service's location result code, standing in for the pending result Robolectric
                // does not deliver.
                shadowOf(ta).callOnActivityResult(333, TaximetroLocationService.RESULT_LOCATION, sent.get(relayed));
            }
        }
    }

    /** Starts the trip, drives the given legs, finishes it and returns the screen's result. */
    private Intent trip(double... legs) {
        ta.findViewById(R.id.btnStartOrStop).performClick();
        confirm();
        // A fix at the start position right after the start is confirmed, so the first leg is
        // measured from a known point.
        drive(0);
        for (double leg : legs) drive(leg);
        ta.findViewById(R.id.btnStartOrStop).performClick();
        confirm();
        // Stopping a confirmed trip finishes the screen, and its result intent carries the amounts
        // tests read.
        assertTrue(ta.isFinishing());
        return shadowOf(ta).getResultIntent();
    }

    /**
     * Expected distance: each leg is measured from latitude 40 with Location.distanceBetween
     * rather than taken at its nominal length, so expectations follow the geodesic distance of the
     * simulated fixes.
     */
    private static double metres(double... legs) {
        double sum = 0;
        for (double leg : legs) {
            float[] d = new float[1];
            Location.distanceBetween(40.0, -3.7, 40.0 + leg / 111_195.0, -3.7, d);
            sum += d[0];
        }
        return sum;
    }

    @Test
    public void drawerTaximeterMetersTheGpsFixesAndOpensTheAmounts() {
        fare("REGULAR", "Urbana").addProperty("default_fare", "X");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSession.mainIntent()).setup().get();
        // The drawer item starts the taximeter for a result, so its intent is taken from the main
        // screen and opened by hand.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_taximetro));
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        ta = open(opened);
        assertEquals("Urbana", ((TextView) ta.findViewById(R.id.lblSupSelected)).getText().toString());

        Intent result = trip(600, 400);
        // Start of 3.0 plus 0.1 per 100 m past the included 500; for about 1000 m that is 3.0 +
        // 500 / 100 × 0.1 = 3.5.
        double amount = 3.0 + (metres(600, 400) - 500) / 100 * 0.1;
        assertEquals(amount, result.getDoubleExtra("total_without_extras", 0), 0.001);
        // Returning the result to the main screen is what starts the amounts screen, with the
        // taximeter kind and the metered amount in its Service.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, result);
        Intent amounts = started(InformeIngresos.class);
        assertEquals("software", amounts.getStringExtra("taximetro"));
        assertEquals(amount, ((Service) amounts.getParcelableExtra("estadistica")).getNumericAmounts().getNumericAmount(), 0.001);
    }

    @Test
    public void fromATripTheSupplementTollAndExtrasReachTheAmounts() {
        JsonObject urban = fare("REGULAR", "Urbana");
        // Supplements use the "type" key, while the extras below use "extra_type".
        urban.getAsJsonArray("supplements").add(item("type", "ESTACION", "Estación", 1.5));
        urban.getAsJsonArray("supplements").add(item("type", "AEROPUERTO", "T4", 5.5));
        urban.getAsJsonArray("extras").add(item("extra_type", "doortodoor", "Puerta", 2.0));
        urban.getAsJsonArray("extras").add(item("extra_type", "holiday", "Festivo", 3.0));
        // A service in status 7 of group 7, matching the session's fare group; the on-board screen
        // opens the taximeter for it.
        JsonObject service = JsonParser.parseString("{\"cliente\":{\"nombre\":\"Luis\"},"
                + "\"direccion\":{\"calle\":\"Gran Vía\",\"latitud\":40.42,\"longitud\":-3.70}}").getAsJsonObject();
        service.addProperty("id", "90");
        service.addProperty("status_code", 7);
        JsonObject group = new JsonObject();
        group.addProperty("id", "7");
        service.add("agrupation", group);
        SessionEndpoints.of(server).state("1234").offers.add(service);
        Pasajero_Abordo onBoard = Robolectric.buildActivity(Pasajero_Abordo.class, new Intent(app, Pasajero_Abordo.class)
                .putExtra("service_object", new Gson().fromJson(service, Service.class))).setup().get();
        onBoard.findViewById(R.id.pab_taximetro).performClick();
        // The taximeter button asks for confirmation before it starts the taximeter for a result.
        confirm();
        Intent opened = shadowOf(onBoard).getNextStartedActivityForResult().intent;
        ta = open(opened);

        ta.findViewById(R.id.btnAirportFare).performClick();
        // The airport list offers the fare's supplements; index 1 is T4 at 5.5.
        assertEquals("T4", pick(1).get(1).toString());
        ta.findViewById(R.id.btnToll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtAmount)).setText("4.25");
        confirm();
        ta.findViewById(R.id.btnDoorToDoor).performClick();
        ta.findViewById(R.id.btnHolidayExtra).performClick();
        // 300 m stays inside the 500 included metres, so the fare amount is the 3.0 start.
        Intent result = trip(300);
        assertEquals(5.5, result.getDoubleExtra("supplement", 0), 0);
        // The result's extras value holds only the toll, 4.25; the door-to-door and holiday extras
        // appear only in the other amount below, 4.25 + 2.0 + 3.0 = 9.25.
        assertEquals(4.25, result.getDoubleExtra("extras", 0), 0);

        shadowOf(onBoard).receiveResult(opened, Activity.RESULT_OK, result);
        // The amounts screen is awaited instead of being read at once.
        Await.until(() -> started(InformeIngresos.class) != null);
        NumericAmounts amounts = ((Service) started(InformeIngresos.class).getParcelableExtra("estadistica")).getNumericAmounts();
        assertEquals(3.0, amounts.getNumericAmount(), 0.001);
        // The airport supplement lands in the gateway amount.
        assertEquals(5.5, amounts.getNumericGateway(), 0.001);
        assertEquals(4.25 + 2.0 + 3.0, amounts.getNumericOtherAmount(), 0.001);
    }

    @Test
    public void theCurrentFareIsExplainedAndARunningTripIsRecovered() {
        fare("REGULAR", "Urbana");
        // A trip running on the server for 600 s over 2500, which the screen shows as 2.5 in its
        // distance field.
        meter.tripRunning("1234", System.currentTimeMillis() - 600_000, 2500);
        // With this flag false, the test expects the screen to ask recover_service for the running
        // trip.
        ApplicationClass.taximeterFromNormalFlow = false;
        openFromMenu();
        Await.until(() -> !server.received("GET", "software_taximeter/recover_service").isEmpty()
                && "2.5".equals(((TextView) ta.findViewById(R.id.tvDistance)).getText().toString()));
        // The start button reading stop shows that the recovered trip is running.
        assertEquals(ta.getString(R.string.label_btn_stop), ((TextView) ta.findViewById(R.id.btnStartOrStop)).getText().toString());

        ta.findViewById(R.id.btnExplainCurFare).performClick();
        // The explain button starts ExplainFareActivity with the current fare parcelled, and that
        // intent is then opened by hand to check the name shown.
        Intent explain = shadowOf(ta).getNextStartedActivity();
        assertEquals("Urbana", ((Fare) explain.getParcelableExtra("fare")).getName());
        ExplainFareActivity screen = Robolectric.buildActivity(ExplainFareActivity.class, explain).setup().get();
        assertEquals("Urbana", ((TextView) screen.findViewById(R.id.textExplainFareName)).getText().toString());
    }

    @Test
    public void hiddenCalculationStartsByItselfSendsOneStopEventAMinuteAndFinishesWithoutAsking() {
        fare("REGULAR", "Urbana");
        // With hidden calculation the trip starts as the screen opens, without the start button
        // being pressed.
        session.setHideCalculation(true);
        JsonObject service = new JsonObject();
        service.addProperty("id", "91");
        service.addProperty("status_code", 7);
        SessionEndpoints.of(server).state("1234").offers.add(service);
        // Not from the menu and with a service object, so stop events go to service 91's event
        // endpoint.
        ta = open(new Intent(app, TaximetroActivity.class).putExtra("taximetro_from_menu", false)
                .putExtra("service_object", new Gson().fromJson(service, Service.class)));
        assertEquals(ta.getString(R.string.label_btn_stop), ((TextView) ta.findViewById(R.id.btnStartOrStop)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        ta.findViewById(R.id.btnTaxiStop).performClick();
        // timeLastStop is read reflectively; it rises above zero once the first stop has been
        // recorded.
        Await.until(() -> (double) ReflectionHelpers.getField(ta, "timeLastStop") > 0);
        assertEquals(1, server.received("PUT", "service/91/event/stop").size());
        ta.findViewById(R.id.btnTaxiStop).performClick();
        // A second stop within the minute only shows this toast and sends nothing.
        assertEquals(ta.getString(R.string.taximetro_wait_send_stop), ShadowToast.getTextOfLatestToast());
        // 61 s moves past the one-minute limit, which the instrumented class measures on
        // Robolectric's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        ta.findViewById(R.id.btnTaxiStop).performClick();
        Await.until(() -> server.received("PUT", "service/91/event/stop").size() == 2);
        // Finishing here needs no confirmation dialog and returns RESULT_OK.
        ta.findViewById(R.id.btnFinalize).performClick();
        assertTrue(ta.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ta).getResultCode());
    }

    @Test
    public void distanceIsChargedPastTheIncludedMetresThenCappedAndRounded() {
        JsonObject urban = fare("REGULAR", "Urbana");
        openFromMenu();
        // 400 m plus the start fix stays within the 500 included, so only the 3.0 start is
        // charged.
        assertEquals(3.0, trip(400).getDoubleExtra("total_without_extras", 0), 0.001);
        urban.addProperty("maximum_rate", 3.2);
        openFromMenu();
        // 1000 m would cost 3.0 + 0.5 = 3.5; maximum_rate 3.2 caps it.
        assertEquals(3.2, trip(1000).getDoubleExtra("total_without_extras", 0), 0.001);
        urban.addProperty("maximum_rate", 0);
        urban.addProperty("round", "SI");
        openFromMenu();
        // With maximum_rate 0 no cap applies: 1300 m gives about 3.0 + 800 / 100 × 0.1 = 3.8, and
        // round "SI" turns it into exactly 4.0.
        assertEquals(4.0, trip(1300).getDoubleExtra("total_without_extras", 0), 0);
    }

    @Test
    public void withoutTimeAndDistanceModeTheBasePriceIsTheMinimum() {
        fare("REGULAR", "Urbana").addProperty("rate_time_distance", false);
        openFromMenu();
        // 1000 m gives 2.0 + 0.5 = 2.5, below the 3.0 of flag-down plus base price, so 3.0 is
        // charged.
        assertEquals(3.0, trip(1000).getDoubleExtra("total_without_extras", 0), 0.001);
        openFromMenu();
        // 2000 m gives 2.0 + 1.5 = 3.5, above the minimum, so the flag-down plus distance is
        // charged without the base price.
        assertEquals(2.0 + (metres(2000) - 500) / 100 * 0.1, trip(2000).getDoubleExtra("total_without_extras", 0), 0.001);
    }

    @Test
    public void aStartCancelledForTheLocationSettingKeepsTheFaresRule() {
        fare("REGULAR", "Urbana");
        openFromMenu();
        ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ta.findViewById(R.id.btnStartOrStop).performClick();
        // With both providers off, starting asks about the location setting; the negative button
        // declines it.
        confirm();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // After declining and turning GPS back on, the trip is still metered by the fare's
        // distance rule.
        assertEquals(3.0 + (metres(1000) - 500) / 100 * 0.1, trip(1000).getDoubleExtra("total_without_extras", 0), 0.001);
    }

    @Test
    public void timeIsChargedInWholeBlocksPastTheIncludedMinutes() {
        JsonObject urban = fare("REGULAR", "Urbana");
        urban.addProperty("time_included", 5);
        urban.addProperty("extra_time", 1);
        urban.addProperty("price_extra_time", 0.3);
        openFromMenu();
        ta.findViewById(R.id.btnStartOrStop).performClick();
        confirm();
        Await.until(() -> "3.00".equals(price()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(690));
        Await.until(() -> !"3.00".equals(price()));
        // 690 s is 11.5 minutes; 5 are included, and the remaining 6.5 are charged as 6 whole
        // one-minute blocks at 0.3, so 3.00 + 1.80 = 4.80. No fixes are sent, so distance adds
        // nothing.
        assertEquals("4.80", price());
    }

    @Test
    public void aTotalOfAThousandOrMoreIsReturnedAsShown() {
        fare("REGULAR", "Urbana").addProperty("flag_down", 1000.0);
        openFromMenu();
        ta.findViewById(R.id.btnStartOrStop).performClick();
        confirm();
        // flag_down 1000 plus base 1 is 1001, shown with a grouping comma.
        Await.until(() -> "1,001.00".equals(price()));
        ta.findViewById(R.id.btnStartOrStop).performClick();
        confirm();
        // The returned total is still the number 1001.0, not a value read from the grouped text.
        assertEquals(1001.0, shadowOf(ta).getResultIntent().getDoubleExtra("total", 0), 0.001);
    }

    @Test
    public void aRotatedTripStopsTheOldScreensTicksAndKeepsItsPauseAndChargedTime() {
        JsonObject urban = fare("REGULAR", "Urbana");
        urban.addProperty("extra_time", 1);
        urban.addProperty("price_extra_time", 0.3);
        openFromMenu();
        ta.findViewById(R.id.btnStartOrStop).performClick();
        confirm();
        Await.until(() -> "3.00".equals(price()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        // With no included time, 300 s is 5 one-minute blocks at 0.3, so 3.00 + 1.50 = 4.50.
        Await.until(() -> "4.50".equals(price()));
        ta.findViewById(R.id.btnPause).performClick();
        confirm();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        // After 120 s of pause, the old screen's trip and pause tick threads are taken
        // reflectively to watch them after recreation.
        Thread ticks = ReflectionHelpers.getField(ta, "thread"), pauseTicks = ReflectionHelpers.getField(ta, "pauseThread");

        // Recreating stands for a rotation; the old screen's threads must stop.
        ta = screen.recreate().get();
        Await.until(() -> !ticks.isAlive() && !pauseTicks.isAlive());
        TextView time = ta.findViewById(R.id.tvTime);
        // The recreated screen comes back in the paused state, with the time field hidden.
        Await.until(() -> time.getVisibility() == View.INVISIBLE);
        ta.findViewById(R.id.btnPause).performClick();
        confirm();
        Await.until(() -> time.getText().length() > 0 && !"00:00:00".equals(time.getText().toString()));
        // After resuming, the time still starts at 5 minutes, so the 120 s of pause were not
        // charged.
        assertTrue(time.getText().toString(), time.getText().toString().startsWith("00:05:"));
        assertEquals("4.50", price());
    }

    @Test
    public void theNightFareAppliesInsideAWindowThatCrossesMidnight() {
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Calendar now = Calendar.getInstance();
        now.add(Calendar.HOUR_OF_DAY, 1);
        String inOneHour = hours.format(now.getTime());
        now.add(Calendar.HOUR_OF_DAY, 1);
        // The day window runs from one to two hours ahead and excludes now.
        String inTwoHours = hours.format(now.getTime());
        JsonObject day = fare("REGULAR", "Diurna");
        day.addProperty("default_fare", "X");
        day.addProperty("day_fare_start_time", inOneHour);
        day.addProperty("day_fare_end_time", inTwoHours);
        JsonObject night = fare("NOCHE", "Nocturna");
        night.addProperty("night_fare_start_time", inTwoHours);
        // The night window runs from two hours ahead to one hour ahead; it wraps past midnight and
        // contains now, so the night fare wins over the day fare marked as default.
        night.addProperty("night_fare_end_time", inOneHour);
        fare("TIEMPO", "Por horas");
        fare("INTERURBANA", "Interurbana");
        fare("OFERTA", "Oferta aeropuerto").addProperty("flag_down", 20.0);
        openFromMenu();
        TextView name = ta.findViewById(R.id.lblSupSelected);
        assertEquals("Nocturna", name.getText().toString());

        ta.findViewById(R.id.btnByTimeFares).performClick();
        // The by-time button selects the TIEMPO fare.
        assertEquals("Por horas", name.getText().toString());
        ta.findViewById(R.id.btnSpecialFares).performClick();
        // The special-fares list offers the OFERTA fare first.
        assertEquals("Oferta aeropuerto", pick(0).get(0).toString());
        assertEquals("Oferta aeropuerto", name.getText().toString());
        // 100 m is inside the included 500, so 20 flag-down + 1 base = 21.
        assertEquals(21.0, trip(100).getDoubleExtra("total_without_extras", 0), 0.001);
    }
}
