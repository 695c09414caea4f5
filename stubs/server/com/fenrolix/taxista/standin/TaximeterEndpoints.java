package com.fenrolix.taxista.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;

/**
 * The software-taximeter endpoints of the stand-in server: the fares of each group (agrupation),
 * the trip the server knows is running for a taxi, which a restarted taximeter recovers, and the
 * fare calculator: estimates from those fares over the straight-line distance, services created
 * from an estimate, and street-hail services (on board at once, in the taxi's queue).
 */
public final class TaximeterEndpoints {

    private static final Map<StandInServer, TaximeterEndpoints> BY_SERVER = new ConcurrentHashMap<>();

    /** Fares (items.Fare JSON) by group id. */
    private final Map<String, JsonArray> fares = new ConcurrentHashMap<>();
    /** Running trip by taxi licence: {onboard (epoch ms), distance (m)}. */
    private final Map<String, double[]> running = new ConcurrentHashMap<>();

    /** Services created from the calculator (FromTarificatorResponse JSON with its id), in order. */
    public final List<JsonObject> calculated = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger(500);
    private final SessionEndpoints session;

    private TaximeterEndpoints(SessionEndpoints session) {
        this.session = session;
    }

    public static void register(StandInServer server) {
        TaximeterEndpoints t = new TaximeterEndpoints(SessionEndpoints.of(server));
        BY_SERVER.put(server, t);
        server.route("GET", "software_taximeter/fares/{agrupation_id}", true, t::fares);
        server.route("GET", "software_taximeter/recover_service", true, t::recover);
        server.route("GET", "fares/get", true, t::estimate);
        server.route("POST", "service/from_tarificator", true, t::fromCalculator);
        server.route("POST", "service/from_dispatch_at_street", true, t::streetHail);
    }

    public static TaximeterEndpoints of(StandInServer server) {
        return BY_SERVER.get(server);
    }

    /** The fares list of a group (added to by the operator's set-up). */
    public JsonArray fares(int agrupationId) {
        return fares.computeIfAbsent(String.valueOf(agrupationId), k -> new JsonArray());
    }

    /** The taxi's trip is running since onboardMillis with distanceMeters metered so far. */
    public void tripRunning(String licence, long onboardMillis, double distanceMeters) {
        running.put(licence, new double[]{onboardMillis, distanceMeters});
    }

    private MockResponse fares(StandInServer.Exchange e) {
        JsonArray list = fares.get(e.pathParam("agrupation_id"));
        if (list == null) return StandInServer.message(404, "Agrupación sin tarifas");
        JsonObject body = new JsonObject();
        synchronized (list) {
            body.add("fares", list.deepCopy());
        }
        return StandInServer.json(200, body);
    }

    /** The running trip: distance, onboard_time (UTC) and the seconds since; 404 with none. */
    private MockResponse recover(StandInServer.Exchange e) {
        double[] trip = running.get(e.taxi().licence());
        if (trip == null) return StandInServer.message(404, "Sin servicio en curso");
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject body = new JsonObject();
        body.addProperty("distance", trip[1]);
        body.addProperty("onboard_time", utc.format(new Date((long) trip[0])));
        body.addProperty("time_elapsed", (System.currentTimeMillis() - (long) trip[0]) / 1000);
        return StandInServer.json(200, body);
    }

    /**
     * GET fares/get: for each fare of the group (agrupacion_id), flag-down + base price + the
     * distance steps past the included distance over the straight line from origin to destination;
     * low and high are 10% either side.
     */
    private MockResponse estimate(StandInServer.Exchange e) {
        JsonArray list = fares.get(e.query("agrupacion_id"));
        if (list == null) return StandInServer.message(404, "Agrupación sin tarifas");
        float[] metres = new float[1];
        android.location.Location.distanceBetween(Double.parseDouble(e.query("origin[latitude]")),
                Double.parseDouble(e.query("origin[longitude]")), Double.parseDouble(e.query("destination[latitude]")),
                Double.parseDouble(e.query("destination[longitude]")), metres);
        JsonArray estimates = new JsonArray();
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                JsonObject f = list.get(i).getAsJsonObject();
                double steps = Math.max(0, metres[0] - number(f, "distance_included")) / Math.max(1, number(f, "step_distance"));
                double amount = Math.round((number(f, "flag_down") + number(f, "base_price") + steps * number(f, "step_price")) * 100) / 100.0;
                JsonObject estimate = new JsonObject();
                estimate.addProperty("type", f.get("name").getAsString());
                estimate.addProperty("currency", "EUR");
                estimate.addProperty("estimate", amount);
                estimate.addProperty("low_estimate", Math.round(amount * 90) / 100.0);
                estimate.addProperty("high_estimate", Math.round(amount * 110) / 100.0);
                estimates.add(estimate);
            }
        }
        JsonObject body = new JsonObject();
        body.add("fares", estimates);
        return StandInServer.json(200, body);
    }

    private static double number(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsDouble() : 0;
    }

    /** POST service/from_tarificator: the service is created; the answer is it with its new id. */
    private MockResponse fromCalculator(StandInServer.Exchange e) {
        JsonObject service = e.json().getAsJsonObject();
        if (!service.has("origin") || !service.has("destination")) return StandInServer.message(422, "Faltan origen o destino");
        service.addProperty("id", nextId.getAndIncrement());
        calculated.add(service);
        return StandInServer.json(200, service);
    }

    /**
     * POST /service/from_dispatch_at_street (FromStreetFoot): a service with the passenger already
     * on board (7) at the origin, queued for the taxi; the answer carries it.
     */
    private MockResponse streetHail(StandInServer.Exchange e) {
        JsonObject sent = e.json().getAsJsonObject();
        if (!sent.has("origin")) return StandInServer.message(422, "Falta el origen");
        JsonObject origin = sent.getAsJsonObject("origin");
        JsonObject service = new JsonObject();
        service.addProperty("id", String.valueOf(nextId.getAndIncrement()));
        TripEndpoints.setStatus(service, 7);
        JsonObject client = new JsonObject();
        client.addProperty("nombre", sent.has("customer_name") ? sent.get("customer_name").getAsString() : "");
        service.add("cliente", client);
        JsonObject address = new JsonObject();
        address.addProperty("calle", origin.has("address") && !origin.get("address").isJsonNull() ? origin.get("address").getAsString() : "");
        address.add("latitud", origin.get("latitude"));
        address.add("longitud", origin.get("longitude"));
        service.add("direccion", address);
        session.state(e.taxi().licence()).offers.add(service);
        JsonObject body = new JsonObject();
        body.add("service", service.deepCopy());
        return StandInServer.json(200, body);
    }
}
