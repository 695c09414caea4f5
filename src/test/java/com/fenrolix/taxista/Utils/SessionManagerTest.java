/*
 * Checks what SessionManager stores and reads back under Robolectric, with a manager rebuilt on
 * each test's Application in setUp. One test asks the server for the app configuration through the
 * app's own API client and saves the reply. The other tests check the values read before anything
 * is stored, then check that the values they set come back through the getters.
 */
package com.fenrolix.taxista.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrolix.taxista.TestSession;
import com.fenrolix.taxista.api.ResponseConfiguration;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.RepliesChat;
import com.fenrolix.taxista.items.SoftwareTaximeterConfig;
import com.fenrolix.taxista.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test reads and writes through its own Application rather
        // than the one the first test created.
        session = TestSession.fresh();
    }

    @Test
    public void serverConfigurationIsStored() throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        try {
            server.configuration().addProperty("hide_prepaid", true);
            server.configuration().addProperty("show_map_menu", false);
            server.configuration().addProperty("tiempo_maximo_desconexion_paradas_minutos", 7);
            // The base URL is stored first and changeApiBaseUrl then rebuilds the client, so the
            // configuration call below reaches this server.
            session.setUrlBase(server.baseUrl());
            ServiceFactory.changeApiBaseUrl();

            ResponseConfiguration configuration = ServiceFactory.getInstance().getApiService()
                    .getConfigurationApp("1").execute().body();
            session.saveConfiguration(configuration);
        } finally {
            // Shut down in finally so a failing call does not leave the server running; the
            // assertions after it read only stored values.
            server.shutdown();
        }

        assertTrue(session.getHidePrepaid());
        assertFalse(session.getShowMap());
        // No hide_gateway property was added above, so the stored configuration must report it as
        // false.
        assertFalse(session.getHideGateway());
        assertEquals(7, session.getTimeMaxOffStop());
    }

    @Test
    public void softwareTaximeterOptionsDefaultToShownAndKeepWhatIsStored() {
        // Nothing has been stored yet, so this reads the default, which is shown.
        assertTrue(session.getSoftwareTaximeterConfig().get_ts_show_toll());

        SoftwareTaximeterConfig config = new SoftwareTaximeterConfig();
        config.setBoolean("ts_show_door_to_door", false);
        config.setBoolean("ts_hide_amount_calculation", true);
        session.setSoftwareTaximeterConfig(config);

        SoftwareTaximeterConfig stored = session.getSoftwareTaximeterConfig();
        assertFalse(stored.get_ts_show_door_to_door());
        // ts_show_holiday_extra was never set in config, yet it reads true: options left unset
        // stay shown.
        assertTrue(stored.get_ts_show_holiday_extra());
        // The ts_hide_amount_calculation flag stored in the config is also what getHideCalculation
        // returns.
        assertTrue(session.getHideCalculation());
    }

    @Test
    public void fastRepliesStartEmptyAndRoundTrip() {
        // Before any replies are set, the list is empty rather than null.
        assertEquals(0, session.getRepliesFast().size());

        ArrayList<RepliesChat> replies = new ArrayList<>();
        replies.add(new RepliesChat("Llego en 5 minutos", false));
        session.setRepliesChat(replies);

        assertEquals("Llego en 5 minutos", session.getRepliesFast().get(0).getReply());
    }
}
