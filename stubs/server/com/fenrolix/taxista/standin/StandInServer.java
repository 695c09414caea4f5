package com.fenrolix.taxista.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the app's server, used by the tests in place of the real one. It runs on a loopback
 * port (okhttp's MockWebServer) and answers each endpoint from what it holds (taxis, the tokens it
 * issued, the configuration it serves) and what it was sent; every request is recorded. The app is
 * pointed at it through its own setting: {@code SessionManager.setUrlBase(server.baseUrl())}.
 *
 * <p>Each endpoint is a small {@link Handler} registered with {@link #route}; paths are relative
 * to the server root (the app's paths with and without a leading slash both land there), and a
 * segment written {@code {name}} matches any value, read back with {@link Exchange#pathParam}.
 */
public class StandInServer {

    /** Answers one endpoint. */
    public interface Handler {
        MockResponse handle(Exchange exchange);
    }

    /** A taxi the server knows. {@link #profile()} holds the values its login answer carries. */
    public static final class Taxi {
        private final String licence;
        private final String password;
        private final JsonObject profile = new JsonObject();
        private final JsonObject configuration = new JsonObject();
        private volatile String token;

        Taxi(String licence, String password) {
            this.licence = licence;
            this.password = password;
        }

        public String licence() {
            return licence;
        }

        /** The token issued at the last login, or null before any. */
        public String token() {
            return token;
        }

        /** Login values sent with the token: nombre, avatar, service_recharge_enabled, fake_gps... */
        public JsonObject profile() {
            return profile;
        }

        /**
         * What POST taxi/configuration answers (items.TaxistaNew): taximeter, services (delayed-service
         * prompts), cancellation_reasons, software_taximeter_config.
         */
        public JsonObject configuration() {
            return configuration;
        }
    }

    /** One request being answered: the request, its path parameters and the taxi its token names. */
    public static final class Exchange {
        private final RecordedRequest request;
        private final Map<String, String> pathParams;
        private final Taxi taxi;
        private Map<String, String> form;

        Exchange(RecordedRequest request, Map<String, String> pathParams, Taxi taxi) {
            this.request = request;
            this.pathParams = pathParams;
            this.taxi = taxi;
        }

        public RecordedRequest request() {
            return request;
        }

        /** The taxi whose token came in the Authorization header, or null. */
        public Taxi taxi() {
            return taxi;
        }

        public String pathParam(String name) {
            return pathParams.get(name);
        }

        public String query(String name) {
            return request.getRequestUrl().queryParameter(name);
        }

        /** A field of an application/x-www-form-urlencoded body, or null. */
        public String form(String name) {
            if (form == null) {
                form = new HashMap<>();
                String body = request.getBody().clone().readUtf8();
                for (String pair : body.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            return form.get(name);
        }

        /** The body as JSON. */
        public JsonElement json() {
            return JsonParser.parseString(request.getBody().clone().readUtf8());
        }

        /** The parts of a multipart/form-data body, in order (a name may repeat). */
        public List<Part> parts() {
            List<Part> parts = new ArrayList<>();
            String type = request.getHeader("Content-Type");
            if (type == null || !type.contains("boundary=")) return parts;
            String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9);
            String body = request.getBody().clone().readString(StandardCharsets.ISO_8859_1);
            for (String part : body.split(Pattern.quote(delimiter))) {
                int split = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (split < 0 || name < 0 || name > split) continue;
                int file = part.indexOf("filename=\"");
                String filename = file < 0 || file > split ? null : part.substring(file + 10, part.indexOf('"', file + 10));
                String content = part.substring(split + 4, part.length() - 2); // less the CRLF before the next delimiter
                parts.add(new Part(part.substring(name + 6, part.indexOf('"', name + 6)), filename,
                        content.getBytes(StandardCharsets.ISO_8859_1)));
            }
            return parts;
        }

        /** The first part of a multipart body with that name, or null. */
        public Part part(String name) {
            for (Part part : parts()) {
                if (part.name.equals(name)) return part;
            }
            return null;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** One part of a multipart body: its name, file name (null for a field) and content. */
    public static final class Part {
        public final String name;
        public final String filename;
        public final byte[] content;

        Part(String name, String filename, byte[] content) {
            this.name = name;
            this.filename = filename;
            this.content = content;
        }

        public String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final boolean needsAuth;
        final Handler handler;

        Route(String method, String path, boolean needsAuth, Handler handler) {
            this.method = method;
            this.segments = split(path);
            this.needsAuth = needsAuth;
            this.handler = handler;
        }

        /** Path parameters when method and path match, else null. */
        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || path.length != segments.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                String s = segments[i];
                if (s.startsWith("{") && s.endsWith("}")) params.put(s.substring(1, s.length() - 1), path[i]);
                else if (!s.equals(path[i])) return null;
            }
            return params;
        }

        static String[] split(String path) {
            String p = path.startsWith("/") ? path.substring(1) : path;
            return p.isEmpty() ? new String[0] : p.split("/");
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final Map<String, Taxi> taxisByLicence = new ConcurrentHashMap<>();
    private final Map<String, Taxi> taxisByToken = new ConcurrentHashMap<>();
    private final List<RecordedRequest> received = new CopyOnWriteArrayList<>();
    private final JsonObject configuration = new JsonObject();

    public StandInServer() {
        configuration.addProperty("min_version_android", 1);
        configuration.addProperty("show_cancel_on_service_in_progress", false);
        configuration.addProperty("hide_gateway", false);
        configuration.addProperty("hide_stops_list", false);
        configuration.addProperty("hide_services_list", false);
        configuration.addProperty("hide_prepaid", false);
        configuration.addProperty("show_map_menu", true);
        configuration.addProperty("tiempo_maximo_desconexion_paradas_minutos", 3);

        route("GET", "configuration", false, this::configuration);
        route("POST", "authenticate", false, this::authenticate);
        route("POST", "taxi/configuration", true, this::taxiConfiguration);
        ChatEndpoints.register(this);
        SessionEndpoints.register(this);
        TaximeterEndpoints.register(this);
        TripEndpoints.register(this);
        HistoryEndpoints.register(this);
        AlertEndpoints.register(this);
        ListEndpoints.register(this);

        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                received.add(request);
                return answer(request);
            }
        });
    }

    /** Starts on a loopback port; position_tracker_url then names this server's "position". */
    public void start() throws IOException {
        server.start();
        synchronized (configuration) {
            configuration.addProperty("position_tracker_url", url("position"));
        }
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** The base URL to store in the app (SessionManager.setUrlBase). */
    public String baseUrl() {
        return url("");
    }

    public String url(String path) {
        return server.url("/" + (path.startsWith("/") ? path.substring(1) : path)).toString();
    }

    /**
     * Adds an endpoint; with needsAuth, requests without a token this server issued get 401. It
     * answers before the routes added earlier, so a test can replace an endpoint's answer.
     */
    public void route(String method, String path, boolean needsAuth, Handler handler) {
        routes.add(0, new Route(method, path, needsAuth, handler));
    }

    /** Registers a taxi that can log in with licence and password; its profile carries "nombre". */
    public Taxi registerTaxi(String licence, String password, String nombre) {
        Taxi taxi = new Taxi(licence, password);
        taxi.profile.addProperty("nombre", nombre);
        setDefaultConfiguration(taxi.configuration);
        taxisByLicence.put(licence, taxi);
        return taxi;
    }

    public Taxi taxi(String licence) {
        return taxisByLicence.get(licence);
    }

    /**
     * The configuration served by GET configuration (ResponseConfiguration's keys). Tests change it
     * (e.g. {@code addProperty("min_version_android", 999)}) before the app asks for it.
     */
    public JsonObject configuration() {
        return configuration;
    }

    /** Requests received for one endpoint, e.g. received("POST", "authenticate"). */
    public List<RecordedRequest> received(String method, String path) {
        Route route = new Route(method, path, false, null);
        List<RecordedRequest> out = new ArrayList<>();
        for (RecordedRequest r : received) {
            if (route.match(r.getMethod(), Route.split(r.getRequestUrl().encodedPath())) != null) out.add(r);
        }
        return out;
    }

    /** A JSON answer. */
    public static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    /** An answer {"message": ...}, the shape the app's error handling reads. */
    public static MockResponse message(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return json(code, body);
    }

    private MockResponse answer(RecordedRequest request) {
        String[] path = Route.split(request.getRequestUrl().encodedPath());
        for (Route route : routes) {
            Map<String, String> params = route.match(request.getMethod(), path);
            if (params == null) continue;
            String token = request.getHeader("Authorization");
            Taxi taxi = token == null ? null : taxisByToken.get(token);
            if (route.needsAuth && taxi == null) return message(401, "Token no válido");
            try {
                return route.handler.handle(new Exchange(request, params, taxi));
            } catch (RuntimeException e) {
                return message(500, e.toString());
            }
        }
        return message(404, "No existe " + request.getMethod() + " " + request.getRequestUrl().encodedPath());
    }

    /** GET configuration?agrupation=...: the configuration this server holds. */
    private MockResponse configuration(Exchange exchange) {
        synchronized (configuration) {
            return json(200, configuration.deepCopy());
        }
    }

    /**
     * POST authenticate (license, password, remember): a new token for the taxi, replacing its
     * previous one, sent with the taxi's profile; 401 with a message for a wrong licence or password.
     */
    private MockResponse authenticate(Exchange exchange) {
        String licence = exchange.form("license");
        String password = exchange.form("password");
        if (licence == null || password == null || exchange.form("remember") == null) {
            return message(400, "Faltan datos de acceso");
        }
        Taxi taxi = taxisByLicence.get(licence);
        if (taxi == null || !taxi.password.equals(password)) {
            return message(401, "Licencia o contraseña incorrecta");
        }
        String token = UUID.randomUUID().toString();
        synchronized (taxi) {
            if (taxi.token != null) taxisByToken.remove(taxi.token);
            taxi.token = token;
            taxisByToken.put(token, taxi);
        }
        JsonObject body;
        synchronized (taxi.profile) {
            body = taxi.profile.deepCopy();
        }
        body.addProperty("token", token);
        return json(200, body);
    }

    /** A software-taximeter taxi, delayed-service prompts off, two cancellation reasons, every option shown. */
    private static void setDefaultConfiguration(JsonObject configuration) {
        configuration.addProperty("taximeter", "software");
        JsonObject services = new JsonObject();
        services.addProperty("enabled", false);
        services.addProperty("rate", 5);
        configuration.add("services", services);
        JsonArray reasons = new JsonArray();
        for (String description : new String[]{"Avería del vehículo", "No llego a tiempo"}) {
            JsonObject reason = new JsonObject();
            reason.addProperty("description", description);
            reasons.add(reason);
        }
        configuration.add("cancellation_reasons", reasons);
        JsonObject softwareTaximeter = new JsonObject();
        softwareTaximeter.addProperty("ts_show_door_to_door", true);
        softwareTaximeter.addProperty("ts_show_holiday_extra", true);
        softwareTaximeter.addProperty("ts_show_airport_fare", true);
        softwareTaximeter.addProperty("ts_show_toll", true);
        softwareTaximeter.addProperty("ts_hide_amount_calculation", false);
        configuration.add("software_taximeter_config", softwareTaximeter);
    }

    /** POST taxi/configuration (connection_metadata): the configuration held for the token's taxi. */
    private MockResponse taxiConfiguration(Exchange exchange) {
        Taxi taxi = exchange.taxi();
        synchronized (taxi.configuration) {
            return json(200, taxi.configuration.deepCopy());
        }
    }
}
