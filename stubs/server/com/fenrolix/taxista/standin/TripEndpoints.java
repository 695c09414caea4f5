package com.fenrolix.taxista.standin;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import okhttp3.mockwebserver.MockResponse;

/**
 * The dispatched trip: each service a dispatcher queued for a taxi
 * ({@link SessionEndpoints.TaxiState#offers}, which the position reply carries) moves through the
 * states the app's requests ask for: 2 offered → 6 accepted → 10 at the door → 11 absent (again
 * from 11) → 7 on board (started_at set) → 8 finished, or out of the taxi's queue when rejected,
 * returned or cancelled (4). A service that left the queue is still answered (status, detail,
 * amounts, cash payment).
 */
public final class TripEndpoints {

    /** The amounts a finished service is given (PUT amounts), besides their totals. */
    private static final String[] AMOUNTS = {"amount", "gateway", "toll", "other_amount", "tip"};
    /** The name of each status code the stand-in gives a service, by code. */
    private static final String[] STATUS_NAMES = {null, "Devuelto", "Pendiente", null, "Cancelado", null,
            "En camino", "Pasajero a bordo", "Finalizado", null, "Esperando al pasajero", "Pasajero ausente"};

    private static final Map<StandInServer, TripEndpoints> BY_SERVER = new ConcurrentHashMap<>();

    private final SessionEndpoints session;
    /** Services that left their taxi's queue, by id. */
    private final Map<String, JsonObject> ended = new ConcurrentHashMap<>();
    /** The taxi whose queue each ended service left, by id. */
    private final Map<String, SessionEndpoints.TaxiState> endedFrom = new ConcurrentHashMap<>();

    private TripEndpoints(SessionEndpoints session) {
        this.session = session;
    }

    public static void register(StandInServer server) {
        TripEndpoints t = new TripEndpoints(SessionEndpoints.of(server));
        BY_SERVER.put(server, t);
        server.route("PUT", "service/{id}/ack", true, e -> t.move(e, 2, "acked", 2));
        server.route("PUT", "service/{id}/accept", true, e -> t.move(e, 6, null, 2));
        server.route("PUT", "service/{id}/reject", true, e -> t.leave(e, 2, 1));
        server.route("PUT", "service/{id}/waiting_for_passenger", true, e -> t.move(e, 10, null, 6));
        server.route("PUT", "service/{id}/absent_passenger", true, e -> t.move(e, 11, null, 10, 11));
        server.route("PUT", "service/{id}/passenger_on_board", true, t::onBoard);
        server.route("PUT", "service/{id}/event/{message}", true, t::event);
        server.route("PUT", "service/{id}/cancel", true, e -> t.leave(e, 6, 1));
        server.route("PUT", "service/{id}/cancel_permanently", true, e -> t.leave(e, 6, 4));
        server.route("PUT", "service/{id}/finalize", true, t::finalizeTrip);
        server.route("PUT", "service/{id}/amounts", true, t::amounts);
        server.route("GET", "service/{id}/detail", true, t::detail);
        server.route("POST", "service/{id}/paid_in_cash", true, t::paidInCash);
        server.route("GET", "service/{id}", true, t::status);
        server.route("GET", "services/in_process", true, t::inProcess);
    }

    public static TripEndpoints of(StandInServer server) {
        return BY_SERVER.get(server);
    }

    /** The service with that id, queued for any taxi or ended; null when unknown. */
    public JsonObject service(String id) {
        return find(id, session.states());
    }

    /** The service with that id, queued for one of those taxis or ended; null when not. */
    private JsonObject find(String id, Iterable<SessionEndpoints.TaxiState> states) {
        for (SessionEndpoints.TaxiState state : states) {
            for (JsonObject s : state.offers) {
                if (id.equals(s.get("id").getAsString())) return s;
            }
        }
        return ended.get(id);
    }

    /** What the dispatcher does when the client cancels: status 4, out of the taxi's queue. */
    public void clientCancels(String id) {
        end(service(id), 4);
    }

    /** The client paid through the payment gateway. */
    public void clientPays(String id) {
        JsonObject s = service(id);
        synchronized (s) {
            s.addProperty("paid", true);
        }
    }

    private void end(JsonObject s, int status) {
        synchronized (s) {
            setStatus(s, status);
        }
        SessionEndpoints.TaxiState from = null;
        for (SessionEndpoints.TaxiState state : session.states()) {
            if (state.offers.remove(s)) from = state;
        }
        ended.put(s.get("id").getAsString(), s);
        if (from != null) endedFrom.put(s.get("id").getAsString(), from);
    }

    /** The services held for a taxi: its queue and the ended ones that left it. */
    public List<JsonObject> held(String licence) {
        SessionEndpoints.TaxiState state = session.state(licence);
        List<JsonObject> held = new ArrayList<>(state.offers);
        for (Map.Entry<String, SessionEndpoints.TaxiState> e : endedFrom.entrySet()) {
            if (e.getValue() == state) held.add(ended.get(e.getKey()));
        }
        return held;
    }

    /** Sets a service's status_code, and its status_name from it. */
    static void setStatus(JsonObject s, int code) {
        s.addProperty("status_code", code);
        s.addProperty("status_name", STATUS_NAMES[code]);
    }

    private static int status(JsonObject s) {
        return s.has("status_code") ? s.get("status_code").getAsInt() : 2;
    }

    /** The service of the path, held for the token's taxi (or ended); null when not. */
    private JsonObject own(StandInServer.Exchange e) {
        return find(e.pathParam("id"), Collections.singleton(session.state(e.taxi().licence())));
    }

    private static MockResponse wrongState(JsonObject s) {
        return s == null ? StandInServer.message(404, "Servicio no encontrado")
                : StandInServer.message(409, "El servicio ya no está disponible");
    }

    /** Moves a queued service from one of the statuses to the next (flag: a property also set true). */
    private MockResponse move(StandInServer.Exchange e, int to, String flag, int... from) {
        JsonObject s = own(e);
        if (s == null || IntStream.of(from).noneMatch(f -> f == status(s))) return wrongState(s);
        synchronized (s) {
            setStatus(s, to);
            if (flag != null) s.addProperty(flag, true);
        }
        return withService(s);
    }

    /** Reject (from the offer), return or cancel (from any step before boarding): out of the queue. */
    private MockResponse leave(StandInServer.Exchange e, int from, int status) {
        JsonObject s = own(e);
        int current = s == null ? -1 : status(s);
        boolean allowed = from == 2 ? current == 2 : current == 6 || current == 10 || current == 11;
        if (!allowed) return wrongState(s);
        end(s, status);
        return StandInServer.message(200, status == 4 ? "Servicio cancelado" : "Servicio devuelto");
    }

    /** PUT passenger_on_board (customer_identification): required when the service says so. */
    private MockResponse onBoard(StandInServer.Exchange e) {
        JsonObject s = own(e);
        if (s == null || (status(s) != 10 && status(s) != 11)) return wrongState(s);
        String id = e.form("customer_identification");
        boolean required = s.has("require_customer_identification") && s.get("require_customer_identification").getAsBoolean();
        if (required && (id == null || id.isEmpty())) return StandInServer.message(422, "Falta la identificación del cliente");
        synchronized (s) {
            setStatus(s, 7);
            s.addProperty("started_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            if (id != null && !id.isEmpty()) s.addProperty("customer_identification", id);
        }
        return StandInServer.message(200, "Pasajero a bordo");
    }

    /**
     * PUT event/{stop|pause|resume|recalculate_fare} (Destination) on a trip on board: a stop or
     * pause starts, resume ends it (with the seconds stopped), recalculation is allowed once.
     */
    private MockResponse event(StandInServer.Exchange e) {
        JsonObject s = own(e);
        if (s == null || status(s) != 7) return wrongState(s);
        long now = System.currentTimeMillis();
        synchronized (s) {
            switch (e.pathParam("message")) {
                case "stop":
                    s.addProperty("in_stop", true);
                    s.addProperty("stop_started", now);
                    s.addProperty("stop_time", 0);
                    break;
                case "pause":
                    s.addProperty("in_pause", true);
                    break;
                case "resume":
                    if (s.has("in_stop") && s.get("in_stop").getAsBoolean()) {
                        long seconds = (now - s.get("stop_started").getAsLong()) / 1000;
                        s.addProperty("stop_time", seconds);
                        s.addProperty("stop_time_string", String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
                    }
                    s.addProperty("in_stop", false);
                    s.addProperty("in_pause", false);
                    break;
                case "recalculate_fare":
                    if (s.has("recalculated_at")) return StandInServer.message(409, "La tarifa ya se recalculó");
                    // Where the taxi was (the taximeter's own stop event sends no body).
                    s.add("recalculated_at", e.json());
                    break;
                default:
                    return StandInServer.message(404, "Evento desconocido");
            }
        }
        return withService(s);
    }

    /** PUT finalize: the trip on board ends (8); the answer carries what the amounts screen needs. */
    private MockResponse finalizeTrip(StandInServer.Exchange e) {
        JsonObject s = own(e);
        if (s == null || status(s) != 7) return wrongState(s);
        end(s, 8);
        JsonObject body = new JsonObject();
        synchronized (s) {
            for (String flag : new String[]{"skip_amounts", "amounts_editable", "use_payment_gateway", "allow_skip_amounts"}) {
                body.addProperty(flag, s.has(flag) && s.get(flag).getAsBoolean());
            }
            if (s.has("permalink")) body.add("permalink", s.get("permalink"));
            body.add("service", s.deepCopy());
        }
        return StandInServer.json(200, body);
    }

    /** PUT amounts (FillAmounts JSON) on a finished service: its amounts and their total. */
    private MockResponse amounts(StandInServer.Exchange e) {
        JsonObject s = own(e);
        if (s == null || status(s) != 8) return wrongState(s);
        JsonObject sent = e.json().getAsJsonObject();
        JsonObject amounts = new JsonObject();
        JsonObject numeric = new JsonObject();
        float total = 0;
        for (String key : AMOUNTS) {
            float value = sent.has(key) ? sent.get(key).getAsFloat() : 0;
            total += value;
            numeric.addProperty("numeric_" + key, value);
            amounts.addProperty(key, String.format(Locale.US, "%.2f €", value));
        }
        numeric.addProperty("numeric_total", total);
        amounts.addProperty("total", String.format(Locale.US, "%.2f €", total));
        amounts.addProperty("total_amount_without_tip", String.format(Locale.US, "%.2f €", total - numeric.get("numeric_tip").getAsFloat()));
        synchronized (s) {
            s.add("amounts", amounts);
            s.add("numeric_amounts", numeric);
            if (sent.has("agrupation_id")) s.add("agrupation_id", sent.get("agrupation_id"));
        }
        return StandInServer.message(200, "Importes guardados");
    }

    /** GET detail: ServiceStats {service}; its total is paid or pending as the service was paid. */
    private MockResponse detail(StandInServer.Exchange e) {
        JsonObject s = own(e);
        if (s == null) return wrongState(null);
        JsonObject body = new JsonObject();
        synchronized (s) {
            JsonObject service = s.deepCopy();
            if (!service.has("amounts")) {
                // Until PUT amounts the app still gets the object, every field empty.
                JsonObject empty = new JsonObject();
                for (String key : AMOUNTS) empty.addProperty(key, "");
                empty.addProperty("total", "");
                empty.addProperty("total_amount_without_tip", "");
                service.add("amounts", empty);
            }
            if (service.getAsJsonObject("amounts").has("total")) {
                JsonObject amounts = service.getAsJsonObject("amounts");
                boolean paid = service.has("paid") && service.get("paid").getAsBoolean();
                amounts.addProperty("paid", paid ? amounts.get("total").getAsString() : "");
                amounts.addProperty("pending", paid ? "" : amounts.get("total").getAsString());
            }
            body.add("service", service);
        }
        return StandInServer.json(200, body);
    }

    /** POST paid_in_cash: an unpaid finished service is paid; 409 when it was paid already. */
    private MockResponse paidInCash(StandInServer.Exchange e) {
        JsonObject s = own(e);
        if (s == null || status(s) != 8) return wrongState(s);
        synchronized (s) {
            if (s.has("paid") && s.get("paid").getAsBoolean()) return StandInServer.message(409, "Ya está pagado");
            s.addProperty("paid", true);
            s.addProperty("paid_in_cash", true);
        }
        return StandInServer.message(200, "Pago en efectivo registrado");
    }

    /** GET service/{id}: Status {status_code}. */
    private MockResponse status(StandInServer.Exchange e) {
        JsonObject s = own(e);
        if (s == null) return wrongState(null);
        JsonObject body = new JsonObject();
        body.addProperty("status_code", status(s));
        return StandInServer.json(200, body);
    }

    /** GET services/in_process: the taxi's running trip (6, 7, 10, 11), or no service. */
    private MockResponse inProcess(StandInServer.Exchange e) {
        JsonObject body = new JsonObject();
        for (JsonObject s : session.state(e.taxi().licence()).offers) {
            int status = status(s);
            if (status == 6 || status == 7 || status == 10 || status == 11) {
                body.add("service", s.deepCopy());
                break;
            }
        }
        return StandInServer.json(200, body);
    }

    private static MockResponse withService(JsonObject s) {
        JsonObject body = new JsonObject();
        synchronized (s) {
            body.add("service", s.deepCopy());
        }
        return StandInServer.json(200, body);
    }
}
