/*
 * Checks the HTTP client that ServiceFactory builds, against a StandInServer that is started for
 * each test and shut down after it. Each test points the session's base URL at that server and
 * sets the session values first, then rebuilds the factory with changeApiBaseUrl. After that it
 * reads back what the server recorded. Two tests inspect the headers on a configuration request.
 * The third sends raw requests through the factory's OkHttp client to show that a READ_TIMEOUT
 * header on one request shortens that request's read timeout.
 */
package com.fenrolix.taxista.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenrolix.taxista.TestSession;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ServiceFactoryTest {
    private final StandInServer server = new StandInServer();
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        server.start();
        // A fresh session per test keeps a token from one test out of the next, and its base URL
        // must point at this test's server before the factory is rebuilt.
        session = TestSession.fresh();
        session.setUrlBase(server.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Runs the call synchronously, so the request is already recorded when the server is asked for
     * it; get(0) throws if no GET to configuration arrived.
     */
    private RecordedRequest fetchConfiguration() throws Exception {
        ServiceFactory.getInstance().getApiService().getConfigurationApp("1").execute();
        return server.received("GET", "configuration").get(0);
    }

    @Test
    public void rebuiltFactorySendsTheStoredTokenAndAppHeaders() throws Exception {
        session.setToken("token-1");
        ServiceFactory.changeApiBaseUrl();

        RecordedRequest request = fetchConfiguration();

        assertEquals("token-1", request.getHeader("Authorization"));
        assertTrue(request.getHeader("User-Agent").startsWith("fenroLix(Taxista)/1.7.5 (com.fenrolix.taxista; Android"));
        assertEquals("1.7.5", request.getHeader("version"));
    }

    @Test
    public void noTokenSendsNoAuthorization() throws Exception {
        // An empty token must lead to no Authorization header at all, not a header with an empty
        // value.
        session.setToken("");
        ServiceFactory.changeApiBaseUrl();

        assertNull(fetchConfiguration().getHeader("Authorization"));
    }

    @Test
    public void readTimeoutHeaderOverridesTheClientTimeout() throws Exception {
        // The body arrives one second after the headers, and message(200, "late") serves it as the
        // JSON the first call compares against.
        server.route("GET", "slow", false, exchange -> StandInServer.message(200, "late").setBodyDelay(1, TimeUnit.SECONDS));
        ServiceFactory.changeApiBaseUrl();
        // The Retrofit call factory is cast to OkHttpClient so hand-built requests pass through
        // the same interceptors as API calls.
        OkHttpClient client = (OkHttpClient) ServiceFactory.getInstance().getRetrofit().callFactory();

        // Without the header the client's own timeout must outlast the one-second body delay, or
        // this read would fail.
        try (Response ok = client.newCall(new Request.Builder().url(server.url("slow")).build()).execute()) {
            assertEquals("{\"message\":\"late\"}", ok.body().string());
        }
        // With a 200 ms limit the one-second delay must end in SocketTimeoutException while the
        // body is read; fail is only reached if the body arrives.
        try (Response late = client.newCall(new Request.Builder().url(server.url("slow"))
                .header(ServiceFactory.READ_TIMEOUT, "200").build()).execute()) {
            late.body().string();
            fail("read timeout of 200 ms not applied");
        } catch (SocketTimeoutException expected) {
        }
    }
}
