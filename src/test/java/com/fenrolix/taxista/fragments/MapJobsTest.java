/*
 * Checks the map screen that opens from MainActivity's navigation drawer, drawn onto a StandInMap
 * from zones, stops and taxis seeded in AlertEndpoints. openMap starts MainActivity and selects
 * the map item, while taxiTitles and text read the results back from markers and info-window
 * views. One test follows a 30 s refresh, one feeds ThreadMapa a broken response directly, and one
 * sets map type "1" to check that only zones are requested.
 */
package com.fenrolix.taxista.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.Await;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.TestSession;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.activities.MainActivity;
import com.fenrolix.taxista.standin.AlertEndpoints;
import com.fenrolix.taxista.standin.StandInServer;
import com.fenrolix.taxista.standin.gms.StandInMap;
import com.fenrolix.taxista.threads.ThreadMapa;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

/** The map of zones, stops and taxis, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    private final StandInServer server = new StandInServer();
    private AlertEndpoints map;
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        session = TestSession.loggedIn(server);
        map = AlertEndpoints.of(server);
        shadowOf(ApplicationClass.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        Await.settled();
        server.shutdown();
    }

    /**
     * Collects the titles of markers that have one, in the map's order. The tests treat these
     * titles as taxi licences; the stop's marker is found by its tag instead.
     */
    private static List<String> taxiTitles(StandInMap standIn) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : standIn.markers()) {
            if (marker.getTitle() != null) titles.add(marker.getTitle());
        }
        return titles;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Selecting the drawer item puts the map fragment in content_main. The idle lets that
     * transaction and its first work run before the caller looks for the fragment.
     */
    private MainActivity openMap() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(ApplicationClass.getInstance(), MainActivity.class)
                .putExtra("licencia", "1234").putExtra("pin", "secret").putExtra("nombre", "Ana")).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_mapa));
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void theMapDrawsTheServersZonesStopsAndTaxisAndRefreshesThemEvery30Seconds() throws Exception {
        // Both taxis lie inside the four-corner zone. The first stands exactly on the stop; the
        // second stands elsewhere in the zone.
        map.addZone("z1", "Centro", new double[]{40.0, -3.0}, new double[]{40.0, -2.9}, new double[]{40.1, -2.9}, new double[]{40.1, -3.0});
        map.addStop("Atocha", 40.05, -2.95, 300);
        map.placeTaxi("1234", "600111222", 40.05, -2.95, true);
        map.placeTaxi("5678", "600333444", 40.02, -2.98, false);
        MainActivity main = openMap();
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
        StandInMap standIn = StandInMap.in(main);
        // Taxi markers arrive asynchronously, so the test waits for both before it checks their
        // order.
        Await.until(() -> taxiTitles(standIn).size() == 2);
        assertEquals(java.util.Arrays.asList("1234", "5678"), taxiTitles(standIn));

        ((CheckBox) screen.findViewById(R.id.checkZones)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.checkStops)).setChecked(true);
        Await.until(() -> standIn.polygons().size() == 1 && standIn.circles().size() == 1);
        standIn.click(standIn.polygons().get(0));
        assertTrue(text(screen, R.id.num_taxis_info_window).endsWith(": 2"));
        assertTrue(text(screen, R.id.num_services_info_window).endsWith(": 1"));

        // The taxi leaves the stop: the next refresh brings it back with the layers, and the stop's
        // label lists the taxis still in it with their licence and phone.
        map.placeTaxi("5678", "600333444", 40.5, -3.5, true);
        // Advancing the main looper's clock by 30 s runs the periodic refresh. Afterwards the zone
        // and stop layers must each be drawn once, not duplicated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Await.until(() -> taxiTitles(standIn).size() == 2);
        assertEquals(1, standIn.polygons().size());
        assertEquals(1, standIn.circles().size());
        // Clicking the marker tagged with the stop's name fills the shared info window with that
        // stop's taxis, which are read back from linear_taxis_info_window.
        for (Marker marker : standIn.markers()) {
            if ("Atocha".equals(marker.getTag())) standIn.click(marker);
        }
        LinearLayout taxis = screen.findViewById(R.id.linear_taxis_info_window);
        assertEquals(1, taxis.getChildCount());
        assertTrue(text(taxis, R.id.item_licence_info_window).endsWith("1234"));
        assertTrue(text(taxis, R.id.item_tel_info_window).endsWith("600111222"));
    }

    @Test
    public void anUnreadableLegacyMapEndsInOneErrorMessage() throws Exception {
        // The body stops partway through an attribute, so it cannot be read as a complete
        // document.
        server.route("POST", "mapa", false, exchange -> new MockResponse().setBody("<mapa><marco norte=\"40."));
        List<Integer> results = new ArrayList<>();
        // ThreadMapa runs on its own thread and is joined. The idle then delivers the messages it
        // posted to the handler, which records each message's what code; exactly one message, -1,
        // must arrive.
        ThreadMapa download = new ThreadMapa(ApplicationClass.getInstance(),
                new Handler(Looper.getMainLooper(), message -> results.add(message.what)), "", server.url("mapa"), false);
        download.start();
        download.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(-1), results);
    }

    @Test
    public void mapType1ShowsTheZonesAtOnceAndNeverAsksForTaxis() {
        // With map type "1", the zone polygons must appear without ticking the zones box. Neither
        // the first load nor the refresh may request map/taxis.
        session.setMapType("1");
        map.addZone("z1", "Centro", new double[]{40.0, -3.0}, new double[]{40.0, -2.9}, new double[]{40.1, -2.9});
        // A zone whose coordinates are an empty list is left off the map.
        map.addZone("z2", "Sin trazar");
        map.placeTaxi("1234", "600111222", 40.05, -2.95, true);
        MainActivity main = openMap();
        StandInMap standIn = StandInMap.in(main);
        Await.until(() -> standIn.polygons().size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // A second zones request shows that the 30 s refresh ran. The first request must ask for
        // coordinates with include_coords=true.
        Await.until(() -> server.received("GET", "zones").size() == 2);

        assertEquals(1, standIn.polygons().size());
        assertTrue(taxiTitles(standIn).isEmpty());
        assertTrue(server.received("GET", "map/taxis").isEmpty());
        assertEquals("true", server.received("GET", "zones").get(0).getRequestUrl().queryParameter("include_coords"));
    }
}
