/*
 * Drives the main screen's fare calculator end to end against a StandInServer seeded with one fare
 * for group 7 and two streets, with the taxi placed at 40.0, -3.7. The single test searches a
 * destination through AddressFinderActivity and hands its result back to the main screen. It then
 * reads the estimate, turns it into a service through a confirmation dialog, and finally books a
 * street hail that opens Pasajero_Abordo. Each UI step idles the main looper or polls with Await,
 * so queued work and network replies arrive before the next step reads them.
 */
package com.fenrolix.taxista.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.Await;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.TestSession;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.activities.AddressFinderActivity;
import com.fenrolix.taxista.activities.MainActivity;
import com.fenrolix.taxista.activities.Pasajero_Abordo;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.position.TaxiLocation;
import com.fenrolix.taxista.standin.SessionEndpoints;
import com.fenrolix.taxista.standin.StandInServer;
import com.fenrolix.taxista.standin.TaximeterEndpoints;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The fare calculator on the main screen: estimate, a service from it, a street hail. */
@RunWith(RobolectricTestRunner.class)
public class FareCalculatorTest {
    private final StandInServer server = new StandInServer();

    @After
    public void tearDown() throws Exception {
        // The wait runs before shutdown, so the server is still up for anything Await.settled
        // waits on.
        Await.settled();
        server.shutdown();
    }

    /**
     * Shows and accepts the newest AlertDialog. The first idle lets the dialog appear, the click
     * presses its positive button, and the second idle runs the work that click posted to the main
     * thread. The call throws if no dialog has been shown or the latest one is not an AlertDialog.
     */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEstimateBecomesAServiceAndAStreetHailGoesOnBoard() throws Exception {
        SessionManager session = TestSession.loggedIn(server);
        TaximeterEndpoints meter = TaximeterEndpoints.of(server);
        meter.fares(7).add(new Gson().fromJson("{\"type\":\"REGULAR\",\"name\":\"Urbana\",\"flag_down\":2,\"base_price\":1,"
                + "\"distance_included\":500,\"step_distance\":100,\"step_price\":0.1}", JsonObject.class));
        Application app = ApplicationClass.getInstance();
        // The fares request must carry this group as agrupacion_id; it matches the group 7 under
        // which the fare was added above.
        session.setAgrupationId(7);
        session.setFareCalculatorConfiguration(Tags.FARE_CALCULATOR_MODE);
        // A degree of latitude is about 111 195 m, so this street lies about 1500 m north of the
        // taxi's position set below. Only this street should match the search for "sol".
        SessionEndpoints.of(server).addStreet("Calle del Sol", 40.0 + 1500 / 111_195.0, -3.7);
        SessionEndpoints.of(server).addStreet("Gran Vía", 40.4, -3.7);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TaxiLocation.getTaxiLocation().setLatitude(40.0);
        TaxiLocation.getTaxiLocation().setLongitude(-3.7);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSession.mainIntent()).setup().get();
        main.findViewById(R.id.btn_fare_calculator).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapaTarificadorFragment calculator = (MapaTarificadorFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);

        // The button may start more than one activity for a result, and the loop discards the
        // others until the address finder's intent comes up. If the queue runs dry first, finder
        // is null and the test ends in an exception.
        calculator.requireView().findViewById(R.id.btnSearchDestination).performClick();
        ShadowActivity.IntentForResult finder;
        do {
            finder = shadowOf(main).getNextStartedActivityForResult();
        } while (!AddressFinderActivity.class.getName().equals(finder.intent.getComponent().getClassName()));
        AddressFinderActivity search = Robolectric.buildActivity(AddressFinderActivity.class, finder.intent).setup().get();
        ((EditText) search.findViewById(R.id.edtAddressFinder)).setText("sol");
        search.findViewById(R.id.btnAddressFinderSearch).performClick();
        ListView found = search.findViewById(R.id.listAddressFinder);
        Await.until(() -> found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        // Hands the finder's result back to the main screen as if the finder had finished, so the
        // fragment receives the chosen street.
        shadowOf(main).receiveResult(finder.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        calculator.requireView().findViewById(R.id.btnCalculateFare).performClick();
        ListView fares = calculator.requireView().findViewById(R.id.listFaresTarificator);
        Await.until(() -> fares.getAdapter().getCount() == 1);
        // The expected 4.00 matches 2 + 1 + (1500 − 500) / 100 × 0.1: the flag-down, the base
        // price, and ten 100 m steps beyond the included 500 m at 0.1 each.
        assertTrue(fares.getAdapter().getItem(0).toString().contains("4.00 EUR"));
        assertEquals("7", server.received("GET", "fares/get").get(0).getRequestUrl().queryParameter("agrupacion_id"));

        calculator.requireView().findViewById(R.id.btnCreateServiceTarificator).performClick();
        confirm();
        // The created service is checked through the body the taximeter endpoints recorded: the
        // same 4.0 amount, with an origin at the taxi's latitude.
        Await.until(() -> meter.calculated.size() == 1);
        assertEquals(4.0, meter.calculated.get(0).get("amount").getAsDouble(), 0.001);
        assertEquals(40.0, meter.calculated.get(0).getAsJsonObject("origin").get("latitude").getAsDouble(), 1e-9);

        calculator.requireView().findViewById(R.id.btnStreetFoot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog passenger = ShadowDialog.getLatestDialog();
        ((EditText) passenger.findViewById(R.id.edt_name_passenger)).setText("Luis");
        passenger.findViewById(R.id.btn_accept).performClick();
        // Accepting the hail must open Pasajero_Abordo with a Service extra whose client carries
        // the name typed into the dialog.
        Intent onBoard = Await.started(Pasajero_Abordo.class);
        assertEquals("Luis", ((Service) onBoard.getParcelableExtra("service_object")).getCliente().getNombre());
    }
}
