/*
 * Checks that service, alert, stop, zone and fare requests made against a StandInServer end in the
 * right listener callback. The test class is itself the view for ServiceAcceptPresenter and
 * AbsentPassengerPresenter. Their callbacks store the response, message and code in fields that
 * the tests poll with Await. setUp logs in and seeds offers 77 and 78 for licence 1234.
 * aBadRequestReachesEachInteractorsErrorCallback then drives every listed interactor through
 * refused, which routes a 400 and watches a proxy listener.
 */
package com.fenrolix.taxista.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.Await;
import com.fenrolix.taxista.TestSession;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.alerts.create.CreateAlertInteractor.OnCreateAlertListener;
import com.fenrolix.taxista.alerts.create.CreateAlertInteractorImpl;
import com.fenrolix.taxista.alerts.get.GetAlertInteractor.OnGetAlertListener;
import com.fenrolix.taxista.alerts.get.GetAlertInteractorImpl;
import com.fenrolix.taxista.alerts.photo.AlertPhotoInteractor.OnAlertPhotoListener;
import com.fenrolix.taxista.alerts.photo.AlertPhotoInteractorImpl;
import com.fenrolix.taxista.alerts.stop.StopAlertInteractor.OnStopAlertListener;
import com.fenrolix.taxista.alerts.stop.StopAlertInteractorImpl;
import com.fenrolix.taxista.items.service.accept.AcceptResponse;
import com.fenrolix.taxista.items.service.amounts.FillAmounts;
import com.fenrolix.taxista.items.service.from_tarificator.FromTarificatorResponse;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;
import com.fenrolix.taxista.items.service.new_service.NewServiceWrapper;
import com.fenrolix.taxista.services.absent_passenger.AbsentPassengerContract;
import com.fenrolix.taxista.services.absent_passenger.AbsentPassengerInteractor.OnServiceAbsentPassengerListener;
import com.fenrolix.taxista.services.absent_passenger.AbsentPassengerInteractorImpl;
import com.fenrolix.taxista.services.absent_passenger.AbsentPassengerPresenter;
import com.fenrolix.taxista.services.accept.ServiceAcceptContract;
import com.fenrolix.taxista.services.accept.ServiceAcceptPresenter;
import com.fenrolix.taxista.services.amounts.ServiceFillAmountsInteractor.OnServiceFillAmountsListener;
import com.fenrolix.taxista.services.amounts.ServiceFillAmountsInteractorImpl;
import com.fenrolix.taxista.services.call_passenger.CallPassengerInteractor.OnCallPassengerListener;
import com.fenrolix.taxista.services.call_passenger.CallPassengerInteractorImpl;
import com.fenrolix.taxista.services.cancel.ServiceCancelInteractor.OnServiceCancelListener;
import com.fenrolix.taxista.services.cancel.ServiceCancelInteractorImpl;
import com.fenrolix.taxista.services.cancel_permanently.ServiceCancelPermanentlyInteractor.OnServiceCancelPermanentlyListener;
import com.fenrolix.taxista.services.cancel_permanently.ServiceCancelPermanentlyInteractorImpl;
import com.fenrolix.taxista.services.finalize.ServiceFinalizeInteractor.OnServiceFinalizeListener;
import com.fenrolix.taxista.services.finalize.ServiceFinalizeInteractorImpl;
import com.fenrolix.taxista.services.in_process.InProcessInteractor.OnServiceInProcessListener;
import com.fenrolix.taxista.services.in_process.InProcessInteractorImpl;
import com.fenrolix.taxista.services.listing.ListingInteractor.OnGetServiceListingListener;
import com.fenrolix.taxista.services.listing.ListingInteractorImpl;
import com.fenrolix.taxista.services.new_service.NewServiceInteractor.OnNewServiceListener;
import com.fenrolix.taxista.services.new_service.NewServiceInteractorImpl;
import com.fenrolix.taxista.services.passenger_on_board.PassengerOnBoardInteractor.OnServicePassengerOnBoardListener;
import com.fenrolix.taxista.services.passenger_on_board.PassengerOnBoardInteractorImpl;
import com.fenrolix.taxista.services.prepaid_balance.PrepaidBalanceInteractor.OnPrepaidBalanceListener;
import com.fenrolix.taxista.services.prepaid_balance.PrepaidBalanceInteractorImpl;
import com.fenrolix.taxista.services.reject.ServiceRejectInteractor.OnServiceRejectListener;
import com.fenrolix.taxista.services.reject.ServiceRejectInteractorImpl;
import com.fenrolix.taxista.services.scheduled.ScheduledInteractor.OnGetServiceScheduledListener;
import com.fenrolix.taxista.services.scheduled.ScheduledInteractorImpl;
import com.fenrolix.taxista.services.waiting_for_passenger.ServiceWaitingForPassengerInteractor.OnServiceWaitingForPassengerListener;
import com.fenrolix.taxista.services.waiting_for_passenger.ServiceWaitingForPassengerInteractorImpl;
import com.fenrolix.taxista.stops.listing.GetStopsInteractor.OnGetStopsListener;
import com.fenrolix.taxista.stops.listing.GetStopsInteractorImpl;
import com.fenrolix.taxista.tarificador.TarificadorInteractor.OnGetFaresListener;
import com.fenrolix.taxista.tarificador.TarificadorInteractorImpl;
import com.fenrolix.taxista.tarificador.finalize.FromTarificatorInteractor.OnFromTarificatorListener;
import com.fenrolix.taxista.tarificador.finalize.FromTarificatorInteractorImpl;
import com.fenrolix.taxista.zones.listing.GetZonesInteractor.OnGetZonesListener;
import com.fenrolix.taxista.zones.listing.GetZonesInteractorImpl;
import com.fenrolix.taxista.standin.StandInServer;
import com.fenrolix.taxista.standin.SessionEndpoints;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/** A presenter's request through its interactor, and how each kind of reply reaches the view. */
@RunWith(RobolectricTestRunner.class)
public class ServicePresentersTest implements ServiceAcceptContract.ServiceAcceptView,
        AbsentPassengerContract.ServiceAbsentPassengerView {
    private final StandInServer server = new StandInServer();
    private AcceptResponse accepted;
    private String error;
    /**
     * Stays at -1 until an error arrives, so the unreachable-server test can tell a reported 0
     * from no code at all.
     */
    private int errorCode = -1;
    private PutServiceResponse absent;

    @Before
    public void setUp() throws Exception {
        TestSession.loggedIn(server);
        // 77 is offered to the taxi; 78 was taken by it already (accepted, status 6).
        for (String offer : new String[]{"{\"id\":\"77\",\"status_code\":2}", "{\"id\":\"78\",\"status_code\":6}"}) {
            // Both offers go into the session state kept under licence 1234, the licence the
            // logged-in session uses.
            SessionEndpoints.of(server).state("1234").offers.add(JsonParser.parseString(offer).getAsJsonObject());
        }
    }

    @After
    public void tearDown() throws Exception {
        // This also runs after unreachableServerGivesTheGenericError has already shut the server
        // down, so shutdown is called twice in that test.
        server.shutdown();
    }

    @Test
    public void acceptSuccessReachesTheView() {
        // Offer 77 is only offered, with status 2, so accepting it succeeds.
        // onServiceAcceptSuccess then stores the response the poll waits for.
        new ServiceAcceptPresenter(this).acceptService("", "77");
        Await.until(() -> accepted != null);
        assertEquals("77", accepted.getService().getId());
    }

    @Test
    public void refusedAcceptCarriesTheServerMessageAndCode() {
        // Offer 78 is already taken, so the server refuses it. The presenter passes the server's
        // own message and the 409 code to onServiceAcceptError unchanged.
        new ServiceAcceptPresenter(this).acceptService("", "78");
        Await.until(() -> error != null);
        assertEquals("El servicio ya no está disponible", error);
        assertEquals(409, errorCode);
    }

    @Test
    public void unreachableServerGivesTheGenericError() throws Exception {
        // With the server down the request cannot connect. The presenter then reports its own
        // error_ws_acceptservice text and code 0 instead of a server reply.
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
        // The message comes from error_ws_absent rather than from the server, and the success
        // field stays null.
        assertEquals(ApplicationClass.getInstance().getString(R.string.error_ws_absent), error);
        assertNull(absent);
    }

    /** A plain 400 (bad request) reaches each interactor's error callback, as every other refusal does. */
    @Test
    public void aBadRequestReachesEachInteractorsErrorCallback() {
        // A one-byte JPEG form part is enough body for both photo uploads below.
        MultipartBody.Part photo = MultipartBody.Part.createFormData("photo", "photo.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1}));
        // Each call first routes a 400 on the given method and path, then runs one interactor
        // request with a proxy listener and waits for its callback. The requests run one after
        // another.
        refused("POST", "alert", OnCreateAlertListener.class, l -> new CreateAlertInteractorImpl().createAlert(l, ""));
        refused("GET", "alert/{id}/map", OnGetAlertListener.class, l -> new GetAlertInteractorImpl().getAlert(l, "", "5"));
        refused("PUT", "alert/stop", OnStopAlertListener.class, l -> new StopAlertInteractorImpl().stopAlert(l, ""));
        refused("POST", "alert/photo", OnAlertPhotoListener.class, l -> new AlertPhotoInteractorImpl().uploadPhoto(l, photo));
        refused("POST", "service/{id}/photo", OnAlertPhotoListener.class, l -> new AlertPhotoInteractorImpl().uploadPhotoService(l, "77", photo));
        refused("PUT", "service/{id}/absent_passenger", OnServiceAbsentPassengerListener.class, l -> new AbsentPassengerInteractorImpl().putServiceAbsentPassenger(l, "", "77"));
        refused("PUT", "service/{id}/finalize", OnServiceFinalizeListener.class, l -> new ServiceFinalizeInteractorImpl().putServiceFinalize(l, "", "77"));
        refused("GET", "zones", OnGetZonesListener.class, l -> new GetZonesInteractorImpl().getZones(l, true));
        refused("PUT", "service/{id}/amounts", OnServiceFillAmountsListener.class, l -> new ServiceFillAmountsInteractorImpl()
                .putServiceFillAmounts(l, "", "77", new FillAmounts(10, 0, 0, 0, 0, null)));
        refused("POST", "services", OnNewServiceListener.class, l -> new NewServiceInteractorImpl()
                .postNewService(l, "", new NewServiceWrapper("Gran Vía", "1", 40.42, -3.70, "Luis", "600000000")));
        refused("POST", "service/{id}/call_passenger", OnCallPassengerListener.class, l -> new CallPassengerInteractorImpl().callPassenger(l, "", "77"));
        refused("PUT", "service/{id}/reject", OnServiceRejectListener.class, l -> new ServiceRejectInteractorImpl().putServiceReject(l, "", "77"));
        refused("PUT", "service/{id}/cancel", OnServiceCancelListener.class, l -> new ServiceCancelInteractorImpl().putServiceCancel(l, "", "77"));
        refused("PUT", "service/{id}/passenger_on_board", OnServicePassengerOnBoardListener.class, l -> new PassengerOnBoardInteractorImpl()
                .putServicePassengerOnBoard(l, "77", "12345678Z"));
        refused("PUT", "service/{id}/cancel_permanently", OnServiceCancelPermanentlyListener.class, l -> new ServiceCancelPermanentlyInteractorImpl()
                .putServiceCancelPermanently(l, "", "77"));
        refused("GET", "services/in_process", OnServiceInProcessListener.class, l -> new InProcessInteractorImpl().getServiceInProcess(l, ""));
        // No route is added for the listing; the request relies on the endpoint's existing
        // handling to end in an error.
        refused(null, null, OnGetServiceListingListener.class, l -> new ListingInteractorImpl().getServicesListing(l, "", "13", "2026", "1"));
        refused("GET", "services/prepaid_balance", OnPrepaidBalanceListener.class, l -> new PrepaidBalanceInteractorImpl().getPrepaidBalance(l, ""));
        refused("GET", "services/scheduled", OnGetServiceScheduledListener.class, l -> new ScheduledInteractorImpl().getServicesScheduled(l));
        refused("PUT", "service/{id}/waiting_for_passenger", OnServiceWaitingForPassengerListener.class, l -> new ServiceWaitingForPassengerInteractorImpl()
                .putServiceWaitingForPassenger(l, "", "77"));
        refused("GET", "stops", OnGetStopsListener.class, l -> new GetStopsInteractorImpl().getStops(l));
        // getNewFares and getFares share fares/get, and each call registers the 400 route again
        // before it runs.
        refused("GET", "fares/get", OnGetFaresListener.class, l -> new TarificadorInteractorImpl().getNewFares(l, "", 1, false, 40.42, -3.70, 40.45, -3.69, 4, null));
        refused("GET", "fares/get", OnGetFaresListener.class, l -> new TarificadorInteractorImpl().getFares(l, "", 1, false, 40.42, -3.70, 40.45, -3.69, 4, null));
        refused("POST", "service/from_tarificator", OnFromTarificatorListener.class, l -> new FromTarificatorInteractorImpl()
                .sendTarificator(l, "", new FromTarificatorResponse()));
    }

    /** The server answers 400 there (a null path: by the endpoint's own rule); the request must end in an error callback. */
    private <L> void refused(String method, String path, Class<L> listener, Consumer<L> request) {
        // A null path adds no route, leaving the request to the server's existing handling.
        if (path != null) server.route(method, path, false, exchange -> StandInServer.message(400, "Petición no válida"));
        String[] called = new String[1];
        // The proxy implements only the listener interface and records the name of each method
        // called on it, the last call winning. For void callbacks, the value the handler returns
        // is ignored.
        request.accept(listener.cast(Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener},
                (proxy, callback, args) -> called[0] = callback.getName())));
        // Waits for any callback, then requires its name to end in "Error". A success callback
        // fails the assertion, and the message names the listener and method.
        Await.until(() -> called[0] != null);
        assertTrue(listener.getSimpleName() + " got " + called[0], called[0].endsWith("Error"));
    }

    @Override
    public void onServiceAcceptSuccess(AcceptResponse response) {
        accepted = response;
    }

    @Override
    public void onServiceAcceptError(String msg, int code) {
        // The message and code are kept as given; errorCode changes only through this callback.
        error = msg;
        errorCode = code;
    }

    @Override
    public void onServiceAbsentPassengerError(String error) {
        // Absent-passenger errors share the error field with accept errors. Each test uses only
        // one presenter, so the two cannot mix.
        this.error = error;
    }

    @Override
    public void onServiceAbsentPassengerSuccess(PutServiceResponse response) {
        absent = response;
    }
}
