package com.fenrolix.taxista.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.Await;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.TestSession;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.activities.listscheduledservice.ListScheduledServiceActivity;
import com.fenrolix.taxista.activities.messages.P_Mensaje;
import com.fenrolix.taxista.activities.messages.P_Mensaje_Emergente;
import com.fenrolix.taxista.activities.messages.Reply_Message;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.fragments.MensajesFragment;
import com.fenrolix.taxista.fragments.ServiciosProgramadosFragment;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.position.TaxiLocation;
import com.fenrolix.taxista.standin.ListEndpoints;
import com.fenrolix.taxista.standin.SessionEndpoints;
import com.fenrolix.taxista.standin.StandInServer;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Scheduled services, operator messages, prepaid balance and new services. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own server.
     */
    private final StandInServer server = new StandInServer();
    /**
     * State the server keeps for taxi "1234": tests add offers to it and read pendingMessage to
     * see whether a message is still waiting for the driver.
     */
    private SessionEndpoints.TaxiState taxi;
    private ListEndpoints lists;
    private SessionManager session;
    private ApplicationClass app;

    @Before
    public void setUp() throws Exception {
        // The logged-in session's token is what put uses to act as this taxi rather than another
        // one.
        session = TestSession.loggedIn(server);
        taxi = SessionEndpoints.of(server).state("1234");
        lists = ListEndpoints.of(server);
        app = ApplicationClass.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        // Settling first keeps calls still in flight from reaching a server that is already shut
        // down.
        Await.settled();
        server.shutdown();
    }

    /** Another taxi's request, straight to the server. */
    private int put(String token, String path) throws Exception {
        // A PUT with an empty body and a null media type, sent straight to the server with the
        // token as the Authorization header, so the app plays no part; only the status code is
        // returned.
        Request request = new Request.Builder().url(server.url(path)).header("Authorization", token)
                .put(RequestBody.create(null, new byte[0])).build();
        // try-with-resources closes the response, which releases its connection even when the
        // caller ignores the body.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.code();
        }
    }

    /** A scheduled service as the dispatcher holds it. */
    private static JsonObject scheduled(String id, String street) {
        // Every scheduled service shares the same date, time, house number "1" and grouping; only
        // the id and street vary, so a row reads as the street followed by " 1".
        JsonObject service = JsonParser.parseString("{\"programacion\":{\"fecha\":\"20/12/2026\",\"hora\":\"10:30\"},"
                + "\"direccion\":{\"numero\":\"1\"},\"agrupation_name\":\"Madrid\"}").getAsJsonObject();
        service.addProperty("id", id);
        service.getAsJsonObject("direccion").addProperty("calle", street);
        return service;
    }

    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class, TestSession.mainIntent()).setup().get();
    }

    private static void tick(int seconds) {
        // Advances the main looper's clock and runs whatever falls due in that time. The tests use
        // ten seconds to let the next position reply arrive without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The screens the app starts until it starts this one, by class name. */
    private List<String> startedUntil(Class<?> screen) {
        List<String> names = new ArrayList<>();
        // Started intents can appear after the call, so Await.until repeats the drain. Each pass
        // takes queued intents in start order and records their class names, skipping intents with
        // no component. It stops as soon as the target is recorded, so later intents stay queued.
        // The whole list is returned so a test can check that some screen was not started before
        // the target.
        Await.until(() -> {
            Intent started;
            while (!names.contains(screen.getName()) && (started = shadowOf(app).getNextStartedActivity()) != null) {
                if (started.getComponent() != null) names.add(started.getComponent().getClassName());
            }
            return names.contains(screen.getName());
        });
        return names;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start and resume, so the returned activity is ready for clicks; tests
        // pass it the intent Await.started captured.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The scheduled services and messages, opened with the main screen's button. */
    private ListScheduledServiceActivity openLists() {
        // Under Robolectric the click only records the start request, so the started intent is
        // taken and the activity is built from it by hand.
        startMain().findViewById(R.id.btn_scheduled).performClick();
        return open(ListScheduledServiceActivity.class, Await.started(ListScheduledServiceActivity.class));
    }

    private static RecyclerView list(ListScheduledServiceActivity screen, Class<? extends Fragment> tab, int id) {
        // Returns the view from the first attached fragment of the tab's class; an AssertionError
        // names the tab if no such fragment is attached.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) return fragment.requireView().findViewById(id);
        }
        throw new AssertionError(tab.getSimpleName() + " not shown");
    }

    /** Lays the list out and returns a row's view. */
    private static View row(RecyclerView list, int position) {
        // A RecyclerView makes no view holders until it is measured and laid out. An exact 1080 by
        // 4000 pass gives room for every row these tests use, so the lookup finds one. Calling row
        // again after data changes returns the row as it is bound now.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static AlertDialog dialogTitled(String title) {
        // Searches every dialog shown so far, not just the latest, and returns null when none
        // matches, which is what Await.until polls on.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void theDriverAssignsAScheduledServiceFromTheMainScreenAndIsRemindedOfIt() {
        lists.schedule(scheduled("301", "Gran Vía"));
        ListScheduledServiceActivity screen = openLists();
        TestSession.startPositions();
        RecyclerView services = list(screen, ServiciosProgramadosFragment.class, R.id.list_scheduled_services);
        // The fragment fetches the list asynchronously, so this waits until the one scheduled
        // service is bound.
        Await.until(() -> services.getAdapter().getItemCount() == 1);
        View row = row(services, 0);
        assertEquals("20/12/2026 10:30", text(row, R.id.text_date_service));
        assertEquals("Gran Vía 1", text(row, R.id.text_address_service));
        // A free service offers assign but not resign.
        assertFalse(shown(row, R.id.btn_resign_service));

        row.findViewById(R.id.btn_assign_service).performClick();
        // The row is looked up again because the assign reply rebinds it.
        Await.until(() -> shown(row(services, 0), R.id.btn_resign_service));
        assertEquals("1234", lists.assignedTo("301"));
        assertFalse(shown(row(services, 0), R.id.btn_assign_service));
        assertEquals(app.getString(R.string.lists_service_assigned), ShadowToast.getTextOfLatestToast());

        // The dispatcher's reminder comes with the next position reply and the main screen shows it.
        assertTrue(lists.remind("1234"));
        tick(10);
        // The reminder's message combines the date, time and street of the scheduled service but
        // leaves out the house number.
        Await.until(() -> dialogTitled("Servicio programado") != null);
        assertEquals("20/12/2026 10:30, Gran Vía", shadowOf(dialogTitled("Servicio programado")).getMessage().toString());
    }

    @Test
    public void onlyFreeServicesCanBeAssignedOnlyTheTaxisOwnResignedAndARefusalIsShown() throws Exception {
        server.registerTaxi("5678", "other", "Eva");
        // The second taxi logs in through the app's own API client only to obtain a token for put.
        String other = ServiceFactory.getInstance().getApiService().login("5678", "other", true).execute().body().getToken();
        lists.schedule(scheduled("301", "Gran Vía"));
        lists.schedule(scheduled("302", "Alcalá"));
        lists.schedule(scheduled("303", "Serrano"));
        // Service 302 goes to the other taxi and 303 to this one; the other taxi's attempt to
        // resign 303 is refused with 409, so 303 stays with this taxi.
        assertEquals(200, put(other, "service/302/assign"));
        assertEquals(200, put(session.getToken(), "service/303/assign"));
        assertEquals(409, put(other, "service/303/resign"));

        ListScheduledServiceActivity screen = openLists();
        RecyclerView services = list(screen, ServiciosProgramadosFragment.class, R.id.list_scheduled_services);
        // 302 belongs to another taxi and is not listed, leaving the free 301 first and this
        // taxi's own 303 second.
        Await.until(() -> services.getAdapter().getItemCount() == 2);
        View free = row(services, 0);
        View own = row(services, 1);
        assertEquals("Gran Vía 1", text(free, R.id.text_address_service));
        assertTrue(shown(free, R.id.btn_assign_service) && !shown(free, R.id.btn_resign_service));
        assertTrue(!shown(own, R.id.btn_assign_service) && shown(own, R.id.btn_resign_service));

        // The other taxi takes the free one first: the server's refusal is shown.
        assertEquals(200, put(other, "service/301/assign"));
        // The row was bound before the other taxi took 301, so it still offers assign; the click
        // reaches the server, and the toast shows the server's refusal text.
        free.findViewById(R.id.btn_assign_service).performClick();
        Await.until(() -> "El servicio ya está asignado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("5678", lists.assignedTo("301"));

        own.findViewById(R.id.btn_resign_service).performClick();
        // After the resign the list is fetched again: 301 drops out as another taxi's, and 303
        // comes back free with an assign button.
        Await.until(() -> services.getAdapter().getItemCount() == 1);
        assertNull(lists.assignedTo("303"));
        assertEquals(app.getString(R.string.lists_service_resigned), ShadowToast.getTextOfLatestToast());
        assertEquals("Serrano 1", text(row(services, 0), R.id.text_address_service));
        assertTrue(shown(row(services, 0), R.id.btn_assign_service));
    }

    @Test
    public void theDriverReadsAnOperatorMessageFromTheListAndRepliesToIt() {
        int id = lists.operatorSends("1234", "Cambio de turno", "Mañana entras a las 8", true);
        ListScheduledServiceActivity screen = openLists();
        ((TabLayout) screen.findViewById(R.id.tabs_list_scheduled)).getTabAt(0).select();
        RecyclerView messages = list(screen, MensajesFragment.class, R.id.list_messages);
        Await.until(() -> messages.getAdapter().getItemCount() == 1);
        assertEquals("Cambio de turno", text(row(messages, 0), R.id.text_subject_message));

        row(messages, 0).performClick();
        P_Mensaje message = open(P_Mensaje.class, Await.started(P_Mensaje.class));
        assertEquals("Mañana entras a las 8", ((TextView) message.findViewById(R.id.txt_body_message)).getText().toString());
        // Opening the message marks it read on the server, which also clears the taxi's pending
        // message.
        Await.until(() -> lists.inbox("1234").message(id).get("read").getAsBoolean());
        assertNull(taxi.pendingMessage);

        message.findViewById(R.id.btn_reply_message).performClick();
        Reply_Message reply = open(Reply_Message.class, Await.started(Reply_Message.class));
        // The reply screen prefills the subject as "Re: " plus the original subject.
        assertEquals("Re: Cambio de turno", ((EditText) reply.findViewById(R.id.edt_subject)).getText().toString());
        ((EditText) reply.findViewById(R.id.edt_body)).setText("De acuerdo");
        reply.findViewById(R.id.btn_reply).performClick();
        Await.until(reply::isFinishing);
        // The server links each stored reply to the message it answers through in_reply_to.
        JsonObject sent = lists.inbox("1234").replies.get(0);
        assertEquals(id, sent.get("in_reply_to").getAsInt());
        assertEquals("Re: Cambio de turno", sent.get("subject").getAsString());
        assertEquals("De acuerdo", sent.get("body").getAsString());
        assertEquals(app.getString(R.string.message_send), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNewMessagePopUpComesOnlyWhileAMessageIsPendingAndNotOnceTheDriverDeclinesIt() {
        startMain();
        TestSession.startPositions();
        // The message is sent after positions start, so the reply to the next position carries it
        // and the main screen starts the pop-up with the id and body as extras.
        int id = lists.operatorSends("1234", "Aviso", "Control en la T4", false);
        tick(10);
        Intent popUp = Await.started(P_Mensaje_Emergente.class);
        assertEquals(id, popUp.getIntExtra("id", 0));
        assertEquals("Control en la T4", popUp.getStringExtra("cuerpo_mensaje"));

        open(P_Mensaje_Emergente.class, popUp);
        // The pop-up activity shows its content as an AlertDialog; opening it already marks the
        // message read.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Await.until(() -> taxi.pendingMessage == null);
        assertTrue(lists.inbox("1234").message(id).get("read").getAsBoolean());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining writes show_new_message_popup as false in the default preferences; idling runs
        // the posted click work before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_new_message_popup", true));

        // Declined: a later message is pending but the reply that carries it (and an offer) opens only the offer.
        lists.operatorSends("1234", "Aviso", "Otro", false);
        // An offer with status_code 2 makes the main screen start Nuevo_Servicio. Every screen
        // started up to that one is collected, so the pop-up's absence among them shows that it
        // was skipped.
        JsonObject offer = new JsonObject();
        offer.addProperty("id", "6101");
        offer.addProperty("status_code", 2);
        taxi.offers.add(offer);
        tick(10);
        assertFalse(startedUntil(Nuevo_Servicio.class).contains(P_Mensaje_Emergente.class.getName()));
        // The declined pop-up never opened the later message, so it stays pending.
        assertNotNull(taxi.pendingMessage);
    }

    @Test
    public void theDrawerOpensThePrepaidBalanceWhereTheDriverCreatesAService() {
        // A finished trip of the taxi's, not paid yet.
        taxi.offers.add(JsonParser.parseString("{\"id\":\"401\",\"status_code\":8,\"cliente\":{\"nombre\":\"Hotel Sol\"},"
                + "\"numeric_amounts\":{\"numeric_total\":12.5}}").getAsJsonObject());
        // The created service's latitude is later checked against the value set here, so the app
        // takes its position from TaxiLocation.
        TaxiLocation.getTaxiLocation().setLatitude(40.42);
        TaxiLocation.getTaxiLocation().setLongitude(-3.70);
        NavigationView nav = startMain().findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_prepaid).isVisible());
        nav.getMenu().performIdentifierAction(R.id.nav_prepaid, 0);
        PrepaidBalanceActivity balance = open(PrepaidBalanceActivity.class, Await.started(PrepaidBalanceActivity.class));
        ListView list = balance.findViewById(R.id.list_prepaid_balance);
        // The one finished offer becomes a single row, client name and total, with 12.5 formatted
        // as "12.50 €".
        Await.until(() -> list.getAdapter().getCount() == 1);
        assertEquals("Hotel Sol: 12.50 €", list.getAdapter().getItem(0));

        balance.findViewById(R.id.btn_new_service).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.edt_street)).setText("Gran Vía");
        ((EditText) form.findViewById(R.id.edt_number)).setText("1");
        ((EditText) form.findViewById(R.id.edt_client)).setText("Luis");
        ((EditText) form.findViewById(R.id.edt_phone)).setText("600111222");
        // Confirming the form creates a service on the server, which appends it to the taxi's
        // offers, so the list grows to two with a zero total for the new client.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> list.getAdapter().getCount() == 2);
        assertEquals("Luis: 0.00 €", list.getAdapter().getItem(1));
        assertEquals(app.getString(R.string.lists_service_created), ShadowToast.getTextOfLatestToast());
        // peekLast reads the offer added most recently, the one the app just created; Gson maps it
        // to Service to check its state code and street.
        Service created = new Gson().fromJson(taxi.offers.peekLast(), Service.class);
        assertEquals(6, created.getEstado());
        assertEquals("Gran Vía", created.getDireccion().getCalle());
        assertEquals(40.42, taxi.offers.peekLast().getAsJsonObject("direccion").get("latitud").getAsDouble(), 1e-9);
    }

    @Test
    public void thePrepaidItemFollowsTheHideSettingAndARefusedServiceIsReported() {
        session.setHidePREPAID(true);
        NavigationView nav = startMain().findViewById(R.id.nav_view);
        // With the hide setting on, the drawer item is hidden, so the balance screen is opened
        // with an explicit intent instead.
        assertFalse(nav.getMenu().findItem(R.id.nav_prepaid).isVisible());

        PrepaidBalanceActivity balance = open(PrepaidBalanceActivity.class, new Intent(app, PrepaidBalanceActivity.class));
        // With no offers the list is empty and the empty-balance text is shown.
        Await.until(() -> balance.findViewById(R.id.text_no_balance).getVisibility() == View.VISIBLE);
        balance.findViewById(R.id.btn_new_service).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.edt_client)).setText("Luis");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> app.getString(R.string.errro_ws_newservice).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(taxi.offers.isEmpty());
    }

    @Test
    public void onBoardAUsedRecalculationIsGreyAndTheScheduledButtonOpensTheLists() {
        // The recalculation button is shown, but recalculate is already false, so its text is
        // drawn in the disabled grey.
        session.setShowRecalculateButton(true);
        session.setRecalculate(false);
        JsonObject service = JsonParser.parseString("{\"cliente\":{\"nombre\":\"Luis\"},"
                + "\"direccion\":{\"calle\":\"Gran Vía\",\"numero\":\"1\"}}").getAsJsonObject();
        service.addProperty("id", "88");
        // An offer with status_code 7 is stored on the server and also passed to the on-board
        // screen as the service_object extra.
        service.addProperty("status_code", 7);
        taxi.offers.add(service);
        Pasajero_Abordo trip = open(Pasajero_Abordo.class, new Intent(app, Pasajero_Abordo.class)
                .putExtra("service_object", new Gson().fromJson(service, Service.class))
                .putExtra("current_time", System.currentTimeMillis()));
        assertEquals(ContextCompat.getColor(app, R.color.gris_disabled),
                ((TextView) trip.findViewById(R.id.pab_recalculate)).getCurrentTextColor());

        // The on-board screen's scheduled button starts the lists screen, just as the main
        // screen's button does.
        trip.findViewById(R.id.btn_scheduled).performClick();
        assertNotNull(Await.started(ListScheduledServiceActivity.class));
    }
}
