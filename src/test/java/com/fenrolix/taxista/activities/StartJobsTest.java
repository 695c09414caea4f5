/*
 * Follows the launcher path through CVersion into LoginActivity against a StandInServer. setUp
 * starts the server with one taxi registered as "1234"/"secret", named Ana, whose profile enables
 * service recharge. It gives the app a fresh session with an empty token and the server's base
 * URL. launch() replays CVersion's themed self-restart. continueToLogin() waits for the Continue
 * button and follows it to LoginActivity, and logIn() fills in and submits the form with remember
 * checked. Each test then checks what the server's configuration or login reply left on screen and
 * in the session.
 */
package com.fenrolix.taxista.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.Await;
import com.fenrolix.taxista.TestSession;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.login.LoginActivity;
import com.fenrolix.taxista.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Opening the app and logging in, from the launcher as a driver starts them. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private final StandInServer server = new StandInServer();
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        server.start();
        server.registerTaxi("1234", "secret", "Ana").profile().addProperty("service_recharge_enabled", true);
        session = TestSession.fresh();
        session.setUrlBase(server.baseUrl());
        // An empty starting token lets one test show the token being set and the other show that
        // it stays empty.
        session.setToken("");
        // Called after setUrlBase, so the API client is rebuilt for this server's address.
        ServiceFactory.changeApiBaseUrl();
    }

    @After
    public void tearDown() throws Exception {
        Await.settled();
        server.shutdown();
    }

    /** The launcher's CVersion restarts itself with the theme, then asks for the configuration. */
    private CVersion launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(ApplicationClass.getInstance(), CVersion.class);
        // Only create runs here. The first instance must start its themed copy and finish.
        CVersion themed = Robolectric.buildActivity(CVersion.class, launcher).create().get();
        assertTrue(themed.isFinishing());
        // The themed copy is built from the intent the first instance started, then fully set up
        // so it asks for the configuration.
        return Robolectric.buildActivity(CVersion.class, shadowOf(themed).getNextStartedActivity()).setup().get();
    }

    private LoginActivity continueToLogin() {
        CVersion version = launch();
        View next = version.findViewById(R.id.ButtonContinuar);
        // Continue only becomes visible once the configuration reply has been handled.
        Await.until(() -> next.getVisibility() == View.VISIBLE);
        next.performClick();
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(version).getNextStartedActivity()).setup().get();
    }

    private void logIn(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.edit_licence)).setText("1234");
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.check_remember)).setChecked(true);
        login.findViewById(R.id.button_login).performClick();
    }

    @Test
    public void openingTheAppStoresTheConfigurationAndOffersContinue() {
        // The disconnection limit in the configuration is expected to end up in the session as 5.
        server.configuration().addProperty("tiempo_maximo_desconexion_paradas_minutos", 5);
        CVersion version = launch();
        View next = version.findViewById(R.id.ButtonContinuar);
        Await.until(() -> next.getVisibility() == View.VISIBLE);

        assertEquals(server.url("position"), session.getUrlPosition());
        assertEquals(5, session.getTimeMaxOffStop());
        next.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(version).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tooOldAVersionOpensTheStoreInsteadOfContinue() {
        // A minimum version of 999 is above the app's own version. The launcher sends the driver
        // to the store, and Continue stays invisible.
        server.configuration().addProperty("min_version_android", 999);
        CVersion version = launch();
        Await.until(version::isFinishing);

        assertEquals("market://details?id=com.fenrolix.taxista", shadowOf(version).getNextStartedActivity().getDataString());
        assertEquals(View.INVISIBLE, version.findViewById(R.id.ButtonContinuar).getVisibility());
    }

    @Test
    public void withoutTheServerTheLauncherSaysSoAndOkAsksAgain() throws Exception {
        // With the server down before launch, the configuration request fails and the network
        // error dialog appears.
        server.shutdown();
        launch();
        Await.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ApplicationClass.getInstance().getString(R.string.utils_network_error_message),
                shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK retries the request, which fails again. The first dialog stays in the shown list, so
        // a count of 2 means the retry ran.
        Await.until(() -> ShadowDialog.getShownDialogs().size() == 2);
    }

    @Test
    public void loggingInOpensTheMainScreenWithTheDriversData() {
        LoginActivity login = continueToLogin();
        logIn(login, "secret");
        Await.until(login::isFinishing);

        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("1234", main.getStringExtra("licencia"));
        assertEquals("secret", main.getStringExtra("pin"));
        assertEquals("Ana", main.getStringExtra("nombre"));
        assertTrue(main.getBooleanExtra("service_recharge_enabled", false));
        assertEquals(server.taxi("1234").token(), session.getToken());
        // The body is form-encoded. substring(8) removes the first field's eight-character prefix,
        // leaving the licence that was sent.
        assertEquals("1234", server.received("POST", "authenticate").get(0).getBody().readUtf8().split("&")[0].substring(8));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        LoginActivity login = continueToLogin();
        logIn(login, "wrong");
        TextView error = login.findViewById(R.id.text_login_error);
        // The error text becomes visible once the server's refusal arrives. It shows the server's
        // own message.
        Await.until(() -> error.getVisibility() == View.VISIBLE);

        assertEquals("Licencia o contraseña incorrecta", error.getText().toString());
        assertFalse(login.isFinishing());
        // A failed login must leave the session's empty token unchanged.
        assertEquals("", session.getToken());
    }
}
