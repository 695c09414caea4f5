package com.fenrolix.taxista.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.Await;
import com.fenrolix.taxista.TestSession;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.items.service.accept.AcceptResponse;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;
import com.fenrolix.taxista.services.absent_passenger.AbsentPassengerContract;
import com.fenrolix.taxista.services.absent_passenger.AbsentPassengerPresenter;
import com.fenrolix.taxista.services.accept.ServiceAcceptContract;
import com.fenrolix.taxista.services.accept.ServiceAcceptPresenter;
import com.fenrolix.taxista.standin.StandInServer;
import com.fenrolix.taxista.standin.SessionEndpoints;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A presenter's request through its interactor, and how each kind of reply reaches the view. */
@RunWith(RobolectricTestRunner.class)
public class ServicePresentersTest implements ServiceAcceptContract.ServiceAcceptView,
        AbsentPassengerContract.ServiceAbsentPassengerView {
    private final StandInServer server = new StandInServer();
    private AcceptResponse accepted;
    private String error;
    private int errorCode = -1;
    private PutServiceResponse absent;

    @Before
    public void setUp() throws Exception {
        TestSession.loggedIn(server);
        // 77 is offered to the taxi; 78 was taken by it already (accepted, status 6).
        for (String offer : new String[]{"{\"id\":\"77\",\"status_code\":2}", "{\"id\":\"78\",\"status_code\":6}"}) {
            SessionEndpoints.of(server).state("1234").offers.add(JsonParser.parseString(offer).getAsJsonObject());
        }
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void acceptSuccessReachesTheView() {
        new ServiceAcceptPresenter(this).acceptService("", "77");
        Await.until(() -> accepted != null);
        assertEquals("77", accepted.getService().getId());
    }

    @Test
    public void refusedAcceptCarriesTheServerMessageAndCode() {
        new ServiceAcceptPresenter(this).acceptService("", "78");
        Await.until(() -> error != null);
        assertEquals("El servicio ya no está disponible", error);
        assertEquals(409, errorCode);
    }

    @Test
    public void unreachableServerGivesTheGenericError() throws Exception {
        server.shutdown();
        new ServiceAcceptPresenter(this).acceptService("", "77");
        Await.until(() -> error != null);
        assertEquals(ApplicationClass.getInstance().getString(R.string.error_ws_acceptservice), error);
        assertEquals(0, errorCode);
    }

    @Test
    public void refusedAbsentPassengerShowsItsOwnText() {
        // 77 is only offered, not waiting at the door: the server refuses it (409).
        new AbsentPassengerPresenter(this).setPassengerAbsent("", "77");
        Await.until(() -> error != null);
        assertEquals(ApplicationClass.getInstance().getString(R.string.error_ws_absent), error);
        assertNull(absent);
    }

    @Override
    public void onServiceAcceptSuccess(AcceptResponse response) {
        accepted = response;
    }

    @Override
    public void onServiceAcceptError(String msg, int code) {
        error = msg;
        errorCode = code;
    }

    @Override
    public void onServiceAbsentPassengerError(String error) {
        this.error = error;
    }

    @Override
    public void onServiceAbsentPassengerSuccess(PutServiceResponse response) {
        absent = response;
    }
}
