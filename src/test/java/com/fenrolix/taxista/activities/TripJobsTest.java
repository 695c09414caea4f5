package com.fenrolix.taxista.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.Await;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.TestSession;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.activities.PaymentWait.PaymentWait;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.standin.SessionEndpoints;
import com.fenrolix.taxista.standin.StandInServer;
import com.fenrolix.taxista.standin.TripEndpoints;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ncorti.slidetoact.SlideToActView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** A dispatched trip from the offer to the payment, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {
    private final StandInServer server = new StandInServer();
    private SessionEndpoints.TaxiState taxi;
    private TripEndpoints trips;
    private SessionManager session;
    private ApplicationClass app;
    /**
     * Controllers of screens opened by open(), kept so destroyFinished() can end their lifecycle.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        session = TestSession.loggedIn(server);
        taxi = SessionEndpoints.of(server).state("1234");
        trips = TripEndpoints.of(server);
        app = ApplicationClass.getInstance();
        shadowOf(ApplicationClass.getInstance()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        Await.settled();
        server.shutdown();
    }

    /** A service as the dispatcher queues it for the taxi, in the given status. */
    private JsonObject queue(String id, int status) {
        // Electronic payment through the gateway, so finishing a trip leads to PaymentWait, as the
        // finishing test checks.
        JsonObject service = JsonParser.parseString("{\"cliente\":{\"nombre\":\"Luis\"},"
                + "\"direccion\":{\"calle\":\"Gran Vía\",\"numero\":\"1\",\"latitud\":40.42,\"longitud\":-3.70},"
                + "\"payment_method\":{\"electronic_payment\":true},\"use_payment_gateway\":true}").getAsJsonObject();
        service.addProperty("id", id);
        service.addProperty("status_code", status);
        // Tests add properties to the returned object after queuing it.
        taxi.offers.add(service);
        return service;
    }

    private int status(String id) {
        return trips.service(id).get("status_code").getAsInt();
    }

    /** The main screen and its position service running, after the first GPS fix. */
    private void startMainWithPositions() {
        Robolectric.buildActivity(MainActivity.class, TestSession.mainIntent()).setup();
        TestSession.startPositions();
    }

    /** What MainActivity.avisoPasajero starts for a service the server holds. */
    private Intent screenFor(Class<?> screen, String id) {
        // current_time is the wall-clock time at which the intent is built.
        return new Intent(app, screen).putExtra("service_object", new Gson().fromJson(trips.service(id), Service.class))
                .putExtra("current_time", System.currentTimeMillis());
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Destroys the screens that finished, as the system does. */
    private void destroyFinished() {
        // Loops over a copy because finished controllers are removed from opened during the loop.
        for (ActivityController<?> controller : new ArrayList<>(opened)) {
            if (controller.get().isFinishing()) {
                // Finished screens are taken through pause, stop and destroy, the order the
                // lifecycle requires.
                controller.pause().stop().destroy();
                opened.remove(controller);
            }
        }
    }

    /** Waits until the screen named is started (other starts are skipped) and returns its intent. */
    private Intent next(Class<?> screen) {
        // Finished screens are destroyed before the wait, so only live screens remain.
        destroyFinished();
        return Await.started(screen);
    }

    private void tick(int seconds) {
        destroyFinished();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void press(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Runs what the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anOfferIsAcceptedAndTheTripGoesToTheDoorAndTakesThePassengerWithHisId() {
        // Requiring customer identification makes boarding ask for an ID.
        queue("70", 2).addProperty("require_customer_identification", true);
        startMainWithPositions();
        // Ten seconds of main-looper time let the main screen start the offer screen.
        tick(10);
        Nuevo_Servicio offer = open(Nuevo_Servicio.class, next(Nuevo_Servicio.class));
        // The accept is pressed only after the server has marked the offer acked.
        Await.until(() -> trips.service("70").has("acked"));
        press(offer, R.id.ns_Boton_Aceptar);

        Servicio_en_Curso going = open(Servicio_en_Curso.class, next(Servicio_en_Curso.class));
        assertEquals(6, status("70"));
        press(going, R.id.sc_Boton_Avisar);
        Aviso_Pasajero door = open(Aviso_Pasajero.class, next(Aviso_Pasajero.class));
        // Accepting moved the service from 2 to 6, and warning the passenger moves it to 10.
        assertEquals(10, status("70"));

        press(door, R.id.ap_Boton_Abordo);
        Dialog idDialog = ShadowDialog.getLatestDialog();
        EditText id = idDialog.findViewById(R.id.edt_id_passenger);
        idDialog.findViewById(R.id.btn_accept).performClick();
        // Accepting with the ID field empty sets an error and does not board.
        assertNotNull(id.getError());
        id.setText("12345678Z");
        idDialog.findViewById(R.id.btn_accept).performClick();
        open(Pasajero_Abordo.class, next(Pasajero_Abordo.class));
        assertEquals(7, status("70"));
        // Boarding moves the status to 7 and sends the typed ID.
        assertEquals("12345678Z", trips.service("70").get("customer_identification").getAsString());
    }

    @Test
    public void aRejectedOfferLeavesTheQueueAndAnOfferTakenMeanwhileCannotBeAccepted() {
        queue("71", 2);
        Nuevo_Servicio offer = open(Nuevo_Servicio.class, screenFor(Nuevo_Servicio.class, "71"));
        press(offer, R.id.ns_Boton_Rechazar);
        Await.until(offer::isFinishing);
        assertTrue(taxi.offers.isEmpty());
        // Rejecting empties the offers and sets status 1.
        assertEquals(1, status("71"));

        queue("72", 2);
        Nuevo_Servicio taken = open(Nuevo_Servicio.class, screenFor(Nuevo_Servicio.class, "72"));
        trips.clientCancels("72");
        press(taken, R.id.ns_Boton_Aceptar);
        Await.until(taken::isFinishing);
        // The client cancelled before accept, so accepting finishes the screen and starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theDriverReturnsWithAReasonOrCancelsAndTheClientCancelsWhileHeWaits() {
        queue("73", 6);
        Servicio_en_Curso going = open(Servicio_en_Curso.class, screenFor(Servicio_en_Curso.class, "73"));
        press(going, R.id.sc_Boton_Devolver);
        // The return dialog lists two reasons.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        confirm();
        // Returning marks the intent with returned and sets status 1.
        assertTrue(next(Servicio_Cancelado_Taxista.class).getBooleanExtra("returned", false));
        assertEquals(1, status("73"));

        session.setShowCancel(true);
        queue("74", 6);
        going = open(Servicio_en_Curso.class, screenFor(Servicio_en_Curso.class, "74"));
        press(going, R.id.sc_Boton_Cancelar);
        confirm();
        assertFalse(next(Servicio_Cancelado_Taxista.class).hasExtra("returned"));
        // Cancelling sets status 4, and the intent lacks the returned extra.
        assertEquals(4, status("74"));

        queue("75", 10);
        open(Aviso_Pasajero.class, screenFor(Aviso_Pasajero.class, "75"));
        trips.clientCancels("75");
        // Seven seconds let the door screen's status poll see the client's cancellation.
        tick(7);
        assertEquals("75", ((Service) next(Servicio_Cancelado.class).getParcelableExtra("service_object")).getId());
    }

    @Test
    public void aStatusPollAnsweredWith400IsAskedAgainAtTheNext() {
        queue("92", 10);
        // Every GET of service/92 is answered 400.
        server.route("GET", "service/92", true, e -> StandInServer.message(400, "Petición no válida"));
        open(Aviso_Pasajero.class, screenFor(Aviso_Pasajero.class, "92"));
        tick(7);
        Await.until(() -> server.received("GET", "service/92").size() == 1);
        tick(7);
        // After another seven seconds a second poll is sent, so the 400 did not stop polling.
        Await.until(() -> server.received("GET", "service/92").size() == 2);
    }

    @Test
    public void aScheduledServiceCancelledByTheClientStopsItsCountdown() {
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.US), hour = new SimpleDateFormat("HH:mm", Locale.US);
        // The service is scheduled 180 s ahead, which gives the screen a countdown.
        Date now = new Date(), scheduled = new Date(now.getTime() + 180_000);
        JsonObject service = queue("92", 6);
        service.addProperty("show_timestamps", true);
        service.add("comienzo", JsonParser.parseString("{\"fecha_comienzo\":\"" + day.format(now)
                + "\",\"hora_comienzo\":\"" + hour.format(now) + "\"}"));
        service.add("programacion", JsonParser.parseString("{\"fecha\":\"" + day.format(scheduled)
                + "\",\"hora\":\"" + hour.format(scheduled) + "\"}"));
        Servicio_en_Curso going = open(Servicio_en_Curso.class, screenFor(Servicio_en_Curso.class, "92"));
        trips.clientCancels("92");
        tick(7);
        assertNotNull(next(Servicio_Cancelado.class));
        tick(200);
        // 200 s carry past the scheduled time; after the cancellation the countdown stays hidden.
        assertEquals(View.GONE, going.findViewById(R.id.countDownChronometer).getVisibility());
    }

    @Test
    public void aStatusPollCancelledWhileItsRequestIsOutDoesNotStartAgain() {
        queue("92", 10);
        // The trip screens' poll, as a screen that goes and comes back (a rotation) keeps it.
        StatusServiceModelView poll = new StatusServiceModelView();
        poll.setServiceId("92");
        // An observer keeps the status LiveData active so the poll runs.
        poll.getStatus().observeForever(status -> { });
        poll.setTimer();
        tick(7);
        // The callback is removed after the first poll fires, while its request is out.
        poll.removeCallback();
        Await.settled();
        tick(7);
        Await.settled();
        // Exactly one GET, so the answer to the removed poll did not schedule another.
        assertEquals(1, server.received("GET", "service/{id}").size());
    }

    @Test
    public void anAbsentPassengerScreenGoesBackOrCancelsTheService() {
        queue("76", 10);
        Aviso_Pasajero door = open(Aviso_Pasajero.class, screenFor(Aviso_Pasajero.class, "76"));
        press(door, R.id.ap_Boton_Ausente);
        Intent absentIntent = next(Pasajero_Ausente.class);
        Pasajero_Ausente absent = open(Pasajero_Ausente.class, absentIntent);
        // Declaring the passenger absent sets status 11.
        assertEquals(11, status("76"));
        press(absent, R.id.pa_Boton_Volver);
        assertTrue(absent.isFinishing());

        // Reopened with the same intent to try the other button.
        absent = open(Pasajero_Ausente.class, absentIntent);
        press(absent, R.id.pa_CancelarS);
        confirm();
        Await.until(absent::isFinishing);
        assertEquals(4, shadowOf(absent).getResultCode());
        // Cancelling ends with result code 4 and server status 1.
        assertEquals(1, status("76"));
        // Handing code 4 to the door screen as its result starts the driver-cancelled screen.
        shadowOf(door).receiveResult(absentIntent, 4, null);
        assertNotNull(next(Servicio_Cancelado_Taxista.class));
    }

    @Test
    public void onBoardTheDriverStopsPausesAndRecalculatesOnce() {
        session.setShowStopButton(true);
        session.setShowRecalculateButton(true);
        session.setRecalculate(true);
        queue("77", 7);
        Pasajero_Abordo trip = open(Pasajero_Abordo.class, screenFor(Pasajero_Abordo.class, "77"));

        press(trip, R.id.pab_stop);
        confirm();
        ParadaSolicitadaActivity stop = open(ParadaSolicitadaActivity.class, next(ParadaSolicitadaActivity.class));
        assertTrue(trips.service("77").get("in_stop").getAsBoolean());
        press(stop, R.id.ps_Boton_Reanudar);
        Await.until(stop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(stop).getResultCode());
        // "00:00" because no time passed between the stop and the resume.
        assertEquals("00:00", shadowOf(stop).getResultIntent().getStringExtra("stop_time"));
        assertFalse(trips.service("77").get("in_stop").getAsBoolean());

        press(trip, R.id.btn_pause);
        confirm();
        assertNotNull(next(ServicioPausadoActivity.class));
        assertTrue(trips.service("77").get("in_pause").getAsBoolean());

        press(trip, R.id.pab_recalculate);
        confirm();
        Await.until(() -> !trip.findViewById(R.id.pab_recalculate).isEnabled());
        assertTrue(trips.service("77").has("recalculated_at"));
        // Recalculating sets recalculated_at, clears the session flag and disables the button, so
        // it happens only once.
        assertFalse(session.getRecalculate());
    }

    @Test
    public void finishingTheTripSendsTheAmountsAndWaitsForTheElectronicPayment() {
        queue("78", 7).addProperty("permalink", "P-78");
        Pasajero_Abordo trip = open(Pasajero_Abordo.class, screenFor(Pasajero_Abordo.class, "78"));
        // onSlideComplete is called directly, standing for the slider reaching its end.
        trip.onSlideComplete((SlideToActView) trip.findViewById(R.id.slide_finish_trip));
        Intent amountsIntent = next(InformeIngresos.class);
        assertEquals("P-78", amountsIntent.getStringExtra("permalink"));
        // Finishing sets status 8 and passes the permalink to the amounts screen.
        assertEquals(8, status("78"));

        InformeIngresos amounts = open(InformeIngresos.class, amountsIntent);
        ((EditText) amounts.findViewById(R.id.ii_importe)).setText("12,50");
        ((EditText) amounts.findViewById(R.id.ii_propina)).setText("1");
        press(amounts, R.id.ii_Boton_Enviar);
        PaymentWait payment = open(PaymentWait.class, next(PaymentWait.class));
        // The comma in "12,50" is read as a decimal point: 12.50 + 1 tip = 13.5.
        assertEquals(13.5, trips.service("78").getAsJsonObject("numeric_amounts").get("numeric_total").getAsDouble(), 1e-6);

        tick(1);
        Await.until(() -> payment.findViewById(R.id.progress_payment).getVisibility() == View.VISIBLE);
        // While waiting, the progress shows and the continue button stays hidden.
        assertEquals(View.GONE, payment.findViewById(R.id.buttonContinue).getVisibility());
        trips.clientPays("78");
        tick(5);
        // After the client pays, a poll within five seconds shows the paid button.
        Await.until(() -> payment.findViewById(R.id.buttonPayed).getVisibility() == View.VISIBLE);
        press(payment, R.id.buttonContinue);
        assertTrue(payment.isFinishing());
        assertFalse(ValoresEstaticos.IN_SERVICE);
        // An electronic payment sends nothing to the cash endpoint.
        assertTrue(server.received("POST", "service/{id}/paid_in_cash").isEmpty());
    }

    @Test
    public void unpaidAfterHalfAMinuteTheDriverCollectsCashAndExtrasRowsNeedTheirTexts() {
        JsonObject service = queue("79", 8);
        service.add("numeric_amounts", JsonParser.parseString(
                "{\"numeric_amount\":10,\"extras\":[{\"label\":\"Maleta\",\"value\":1}]}"));
        service.add("amounts", JsonParser.parseString("{\"amount\":\"10 €\",\"total\":\"10 €\"}"));
        PaymentWait payment = open(PaymentWait.class, screenFor(PaymentWait.class, "79"));
        tick(1);
        Await.until(() -> payment.findViewById(R.id.progress_payment).getVisibility() == View.VISIBLE);
        tick(30);
        press(payment, R.id.buttonContinue);
        Await.until(payment::isFinishing);
        // After 30 s unpaid, continuing records the trip as paid in cash.
        assertTrue(trips.service("79").get("paid_in_cash").getAsBoolean());
    }

    @Test
    public void aRunningTripReopensAtItsStep() {
        startMainWithPositions();
        Class<?>[] screens = {Servicio_en_Curso.class, Pasajero_Abordo.class, Aviso_Pasajero.class, Aviso_Pasajero.class};
        // Codes paired with the screens they reopen; 10 and 11 both reopen the door screen.
        int[] codes = {6, 7, 10, 11};
        for (int i = 0; i < codes.length; i++) {
            // Cleared so only the current service is offered on each pass.
            taxi.offers.clear();
            queue("8" + i, codes[i]);
            tick(10);
            Intent reopened = next(screens[i]);
            assertEquals("8" + i, ((Service) reopened.getParcelableExtra("service_object")).getId());
            if (codes[i] == 11) {
                open(Aviso_Pasajero.class, reopened);
                // For code 11 the door screen moves on to the absent screen.
                assertNotNull(next(Pasajero_Ausente.class));
            }
        }
        tick(10);
        // The last position reported after the loop has libre 0.
        assertEquals(0, taxi.positions.get(taxi.positions.size() - 1).get("libre").getAsInt());
    }

    @Test
    public void refusedStepsAndClientCancellationOnBoardEndTheScreensAndThePhotoAlarm() {
        session.setShowStopButton(true);
        queue("90", 7);
        Pasajero_Abordo trip = open(Pasajero_Abordo.class, screenFor(Pasajero_Abordo.class, "90"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Opening the on-board screen schedules an alarm.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        trips.clientCancels("90");
        // A stop asked before the screen learns of the cancellation shows the server's reason.
        press(trip, R.id.pab_stop);
        confirm();
        // The stop is refused, and the toast shows the server's message text.
        Await.until(() -> "El servicio ya no está disponible".equals(ShadowToast.getTextOfLatestToast()));
        tick(7);
        assertNotNull(next(Servicio_Cancelado.class));
        // Once the cancellation is seen, the cancelled screen starts and the alarm is gone.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // Passenger on board refused: the door screen closes and the taxi is free again.
        queue("91", 10);
        Aviso_Pasajero door = open(Aviso_Pasajero.class, screenFor(Aviso_Pasajero.class, "91"));
        trips.clientCancels("91");
        // Reset to 0 so the change to 1 can be seen.
        ValoresEstaticos.ESTADO_TAXISTA = 0;
        press(door, R.id.ap_Boton_Abordo);
        Await.until(door::isFinishing);
        assertEquals(1, ValoresEstaticos.ESTADO_TAXISTA);
        // The door screen finishes, the driver state becomes 1, and no screen is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
