package com.fenrolix.taxista.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;

/**
 * The session endpoints of the stand-in server: the position tracker (whose reply hands the taxi
 * its queued service offer, an operator message and a scheduled-service reminder), the push token,
 * the privacy renewal, the log notes and the geocoder (search and reverse). State is kept per taxi licence.
 */
public final class SessionEndpoints {

    /** What the server holds for one taxi. */
    public static final class TaxiState {
        /** Positions received, in order: latitud, longitud, precision, libre. */
        public final List<JsonObject> positions = new CopyOnWriteArrayList<>();
        /** Services offered to the taxi (a dispatcher's offers); the position reply carries the first. */
        public final ConcurrentLinkedDeque<JsonObject> offers = new ConcurrentLinkedDeque<>();
        /** Operator message not read yet (Position.PendingMessage), or null. */
        public volatile JsonObject pendingMessage;
        /** Scheduled-service reminder (title, body), or null; sent once. */
        public volatile JsonObject scheduleReminder;
        public volatile String fcmToken;
        public volatile boolean privacyRenewed;
        /** Log notes received (Logs bodies). */
        public final List<JsonObject> logs = new CopyOnWriteArrayList<>();
    }

    private static final Map<StandInServer, SessionEndpoints> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<String, TaxiState> states = new ConcurrentHashMap<>();
    /** Streets the geocoder knows: name → {latitude, longitude}. */
    private final Map<String, double[]> streets = new ConcurrentHashMap<>();
    /** Seconds the position reply asks the app to wait before the next position. */
    private volatile int timeSendPositionSeconds = 10;

    private SessionEndpoints() {
    }

    public static void register(StandInServer server) {
        SessionEndpoints endpoints = new SessionEndpoints();
        BY_SERVER.put(server, endpoints);
        server.route("POST", "position", true, endpoints::position);
        server.route("POST", "taxi/fcm_token", true, endpoints::fcmToken);
        server.route("PUT", "taxi/renew_privacy", true, endpoints::renewPrivacy);
        server.route("POST", "taxi/log", true, endpoints::log);
        server.route("GET", "geocode/reverse", true, endpoints::reverseGeocode);
        server.route("GET", "geocode/search", true, endpoints::searchGeocode);
    }

    /** The session endpoints registered on a server. */
    public static SessionEndpoints of(StandInServer server) {
        return BY_SERVER.get(server);
    }

    public TaxiState state(String licence) {
        return states.computeIfAbsent(licence, l -> new TaxiState());
    }

    /** The state of every taxi held. */
    Iterable<TaxiState> states() {
        return states.values();
    }

    public void setTimeSendPositionSeconds(int seconds) {
        timeSendPositionSeconds = seconds;
    }

    /** Adds a street the geocoder can name and find. */
    public void addStreet(String name, double latitude, double longitude) {
        streets.put(name, new double[]{latitude, longitude});
    }

    /**
     * POST position (latitud, longitud, precision, libre): records the position and answers the
     * send period with what is held for the taxi: its first queued service (an offer, or the trip it runs), the
     * unread message and the reminder (handed once).
     */
    private MockResponse position(StandInServer.Exchange exchange) {
        TaxiState state = state(exchange.taxi().licence());
        JsonObject received = new JsonObject();
        received.addProperty("latitud", Double.parseDouble(exchange.form("latitud")));
        received.addProperty("longitud", Double.parseDouble(exchange.form("longitud")));
        received.addProperty("precision", Double.parseDouble(exchange.form("precision")));
        received.addProperty("libre", Integer.parseInt(exchange.form("libre")));
        state.positions.add(received);

        JsonObject body = new JsonObject();
        body.addProperty("time_send_position_seconds", timeSendPositionSeconds);
        JsonObject offer = state.offers.peekFirst();
        if (offer != null) body.add("service", offer.deepCopy());
        if (state.pendingMessage != null) body.add("pending_message", state.pendingMessage.deepCopy());
        JsonObject reminder = state.scheduleReminder;
        if (reminder != null) {
            body.add("schedule_reminder", reminder);
            state.scheduleReminder = null;
        }
        return StandInServer.json(200, body);
    }

    /** POST taxi/fcm_token (token): keeps the taxi's push token; code "1" when one was sent. */
    private MockResponse fcmToken(StandInServer.Exchange exchange) {
        String token = exchange.form("token");
        JsonObject body = new JsonObject();
        if (token == null || token.isEmpty()) {
            body.addProperty("code", "0");
            return StandInServer.json(400, body);
        }
        state(exchange.taxi().licence()).fcmToken = token;
        body.addProperty("code", "1");
        return StandInServer.json(200, body);
    }

    /** PUT /taxi/renew_privacy: the taxi accepted the current policy; its next login no longer asks. */
    private MockResponse renewPrivacy(StandInServer.Exchange exchange) {
        state(exchange.taxi().licence()).privacyRenewed = true;
        synchronized (exchange.taxi().profile()) {
            exchange.taxi().profile().addProperty("alert_review_policy", false);
        }
        return StandInServer.message(200, "Política aceptada");
    }

    /** POST /taxi/log (Logs as JSON): keeps the note. */
    private MockResponse log(StandInServer.Exchange exchange) {
        state(exchange.taxi().licence()).logs.add(exchange.json().getAsJsonObject());
        return StandInServer.message(200, "Registrado");
    }

    /** GET /geocode/reverse?latitude&longitude&locale: the nearest known street, 404 when none is held. */
    private MockResponse reverseGeocode(StandInServer.Exchange exchange) {
        double latitude = Double.parseDouble(exchange.query("latitude"));
        double longitude = Double.parseDouble(exchange.query("longitude"));
        String nearest = null;
        double best = Double.MAX_VALUE;
        for (Map.Entry<String, double[]> street : new ArrayList<>(streets.entrySet())) {
            double dLat = street.getValue()[0] - latitude;
            double dLng = street.getValue()[1] - longitude;
            double distance = dLat * dLat + dLng * dLng;
            if (distance < best) {
                best = distance;
                nearest = street.getKey();
            }
        }
        if (nearest == null) return StandInServer.message(404, "Sin dirección");
        JsonObject body = new JsonObject();
        body.addProperty("address", nearest);
        return StandInServer.json(200, body);
    }

    /**
     * GET /geocode/search?address (or address[street] with the other parts): {addresses: [{address,
     * latitude, longitude}]}, the known streets whose name holds the text, in any case; 422 without it.
     */
    private MockResponse searchGeocode(StandInServer.Exchange exchange) {
        String text = exchange.query("address");
        if (text == null) text = exchange.query("address[street]");
        if (text == null || text.trim().isEmpty()) return StandInServer.message(422, "Falta la dirección");
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        JsonArray addresses = new JsonArray();
        for (Map.Entry<String, double[]> street : new ArrayList<>(streets.entrySet())) {
            if (!street.getKey().toLowerCase(Locale.ROOT).contains(wanted)) continue;
            JsonObject address = new JsonObject();
            address.addProperty("address", street.getKey());
            address.addProperty("latitude", street.getValue()[0]);
            address.addProperty("longitude", street.getValue()[1]);
            addresses.add(address);
        }
        JsonObject body = new JsonObject();
        body.add("addresses", addresses);
        return StandInServer.json(200, body);
    }
}
