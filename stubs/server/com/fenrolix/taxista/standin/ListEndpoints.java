package com.fenrolix.taxista.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;

/**
 * The driver's lists: the scheduled services (held once for all taxis, each with the
 * licence of the taxi assigned to it, or none), the operator messages of each taxi (read or not,
 * and the driver's replies; the oldest unread one is the position reply's pending message). The
 * prepaid balance is what the clients of the taxi's services (TripEndpoints' held ones) still owe;
 * a service the driver creates joins them, queued for the taxi as accepted (6).
 */
public final class ListEndpoints {

    private static final Map<StandInServer, ListEndpoints> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());
    /** Messages per page of GET messages. */
    private static final int PAGE = 10;

    /** One taxi's messages, newest last, and the replies it sent. */
    public static final class Inbox {
        private final List<JsonObject> messages = new ArrayList<>();
        public final List<JsonObject> replies = new CopyOnWriteArrayList<>();

        /** A copy of the message with that id (its "read" flag included), or null. */
        public synchronized JsonObject message(int id) {
            for (JsonObject m : messages) {
                if (m.get("id").getAsInt() == id) return m.deepCopy();
            }
            return null;
        }
    }

    private final SessionEndpoints session;
    private final TripEndpoints trips;
    /** Ids of messages, replies and created services, never reused in the process (the app remembers ids). */
    private static final AtomicInteger nextId = new AtomicInteger(5000);
    /** Scheduled services by id, in the order the dispatcher scheduled them. */
    private final Map<String, JsonObject> scheduled = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Licence of the taxi assigned to each scheduled service. */
    private final Map<String, String> assigned = new ConcurrentHashMap<>();
    private final Map<String, Inbox> inboxes = new ConcurrentHashMap<>();

    private ListEndpoints(SessionEndpoints session, TripEndpoints trips) {
        this.session = session;
        this.trips = trips;
    }

    public static void register(StandInServer server) {
        ListEndpoints l = new ListEndpoints(SessionEndpoints.of(server), TripEndpoints.of(server));
        BY_SERVER.put(server, l);
        server.route("GET", "services/scheduled", true, l::scheduledList);
        server.route("PUT", "service/{id}/assign", true, l::assign);
        server.route("PUT", "service/{id}/resign", true, l::resign);
        server.route("GET", "messages", true, l::messages);
        server.route("PUT", "message/{id}/readed", true, l::read);
        server.route("POST", "messages", true, l::reply);
        server.route("GET", "services/prepaid_balance", true, l::prepaidBalance);
        server.route("POST", "services", true, l::newService);
    }

    public static ListEndpoints of(StandInServer server) {
        return BY_SERVER.get(server);
    }

    /** The dispatcher schedules a service (id, programacion, direccion, agrupation_name...). */
    public void schedule(JsonObject service) {
        scheduled.put(service.get("id").getAsString(), service);
    }

    /** Licence of the taxi the scheduled service is assigned to, or null. */
    public String assignedTo(String id) {
        return assigned.get(id);
    }

    /**
     * The dispatcher reminds the taxi of the first scheduled service assigned to it; the next
     * position reply carries the reminder. False when none is assigned to it.
     */
    public boolean remind(String licence) {
        synchronized (scheduled) {
            for (JsonObject s : scheduled.values()) {
                if (!licence.equals(assigned.get(s.get("id").getAsString()))) continue;
                JsonObject when = s.getAsJsonObject("programacion");
                JsonObject where = s.getAsJsonObject("direccion");
                JsonObject reminder = new JsonObject();
                reminder.addProperty("title", "Servicio programado");
                reminder.addProperty("body", when.get("fecha").getAsString() + " " + when.get("hora").getAsString()
                        + ", " + where.get("calle").getAsString());
                session.state(licence).scheduleReminder = reminder;
                return true;
            }
        }
        return false;
    }

    public Inbox inbox(String licence) {
        return inboxes.computeIfAbsent(licence, l -> new Inbox());
    }

    /** The operator sends the taxi a message; it is pending until read. Returns its id. */
    public int operatorSends(String licence, String subject, String body, boolean reply) {
        Inbox inbox = inbox(licence);
        JsonObject m = new JsonObject();
        int id = nextId.getAndIncrement();
        Date now = new Date();
        m.addProperty("id", id);
        m.addProperty("subject", subject);
        m.addProperty("body", body);
        m.addProperty("date", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now));
        m.addProperty("time", new SimpleDateFormat("HH:mm", Locale.US).format(now));
        m.addProperty("sender", "Central");
        m.addProperty("reply", reply);
        m.addProperty("read", false);
        synchronized (inbox) {
            inbox.messages.add(m);
        }
        updatePending(licence);
        return id;
    }

    /** GET services/scheduled: the unassigned ones (assignable) and the taxi's own (resignable). */
    private MockResponse scheduledList(StandInServer.Exchange e) {
        String licence = e.taxi().licence();
        JsonArray list = new JsonArray();
        synchronized (scheduled) {
            for (JsonObject s : scheduled.values()) {
                String taxi = assigned.get(s.get("id").getAsString());
                if (taxi != null && !taxi.equals(licence)) continue;
                JsonObject copy = s.deepCopy();
                copy.addProperty("assignable", taxi == null);
                copy.addProperty("resignable", taxi != null);
                list.add(copy);
            }
        }
        JsonObject body = new JsonObject();
        body.add("services", list);
        return StandInServer.json(200, body);
    }

    /** PUT service/{id}/assign: a free scheduled service becomes the taxi's; 409 when taken. */
    private MockResponse assign(StandInServer.Exchange e) {
        JsonObject s = scheduled.get(e.pathParam("id"));
        if (s == null) return StandInServer.message(404, "Servicio no encontrado");
        if (assigned.putIfAbsent(e.pathParam("id"), e.taxi().licence()) != null) {
            return StandInServer.message(409, "El servicio ya está asignado");
        }
        return accepted("Servicio asignado", s);
    }

    /** PUT service/{id}/resign: the taxi gives up a scheduled service assigned to it. */
    private MockResponse resign(StandInServer.Exchange e) {
        JsonObject s = scheduled.get(e.pathParam("id"));
        if (s == null) return StandInServer.message(404, "Servicio no encontrado");
        if (!assigned.remove(e.pathParam("id"), e.taxi().licence())) {
            return StandInServer.message(409, "El servicio no está asignado a este taxi");
        }
        return accepted("Has renunciado al servicio", s);
    }

    private static MockResponse accepted(String message, JsonObject s) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        body.add("service", s.deepCopy());
        return StandInServer.json(200, body);
    }

    /** GET messages?offset=: a page of the taxi's messages, newest first. */
    private MockResponse messages(StandInServer.Exchange e) {
        Inbox inbox = inbox(e.taxi().licence());
        int offset = e.query("offset") == null ? 0 : Integer.parseInt(e.query("offset"));
        JsonArray page = new JsonArray();
        synchronized (inbox) {
            for (int i = inbox.messages.size() - 1 - offset; i >= 0 && page.size() < PAGE; i--) {
                page.add(inbox.messages.get(i).deepCopy());
            }
        }
        JsonObject body = new JsonObject();
        body.add("messages", page);
        return StandInServer.json(200, body);
    }

    /** PUT /message/{id}/readed: the taxi's message is read; no longer pending. */
    private MockResponse read(StandInServer.Exchange e) {
        String licence = e.taxi().licence();
        Inbox inbox = inbox(licence);
        synchronized (inbox) {
            JsonObject m = find(inbox, e.pathParam("id"));
            if (m == null) return StandInServer.message(404, "Mensaje no encontrado");
            m.addProperty("read", true);
        }
        updatePending(licence);
        return StandInServer.message(200, "Mensaje leído");
    }

    /** POST messages (Reply): kept when it answers a message of the taxi that allows replies. */
    private MockResponse reply(StandInServer.Exchange e) {
        JsonObject sent = e.json().getAsJsonObject();
        Inbox inbox = inbox(e.taxi().licence());
        JsonObject answered;
        synchronized (inbox) {
            answered = sent.has("id") ? find(inbox, sent.get("id").getAsString()) : null;
        }
        if (answered == null) return StandInServer.message(404, "Mensaje no encontrado");
        if (!answered.get("reply").getAsBoolean()) return StandInServer.message(422, "Este mensaje no admite respuesta");
        JsonObject stored = sent.deepCopy();
        stored.addProperty("id", nextId.getAndIncrement());
        stored.addProperty("in_reply_to", sent.get("id").getAsInt());
        stored.addProperty("sender", e.taxi().licence());
        inbox.replies.add(stored);
        return StandInServer.json(200, stored);
    }

    private static JsonObject find(Inbox inbox, String id) {
        for (JsonObject m : inbox.messages) {
            if (m.get("id").getAsString().equals(id)) return m;
        }
        return null;
    }

    /** The position reply's pending message: the taxi's oldest unread one, or none. */
    private void updatePending(String licence) {
        Inbox inbox = inbox(licence);
        JsonObject pending = null;
        synchronized (inbox) {
            for (JsonObject m : inbox.messages) {
                if (m.get("read").getAsBoolean()) continue;
                pending = new JsonObject();
                pending.add("id", m.get("id"));
                pending.add("title", m.get("subject"));
                pending.add("body", m.get("body"));
                pending.add("date", m.get("date"));
                pending.add("time", m.get("time"));
                pending.add("reply", m.get("reply"));
                pending.add("sender", m.get("sender"));
                break;
            }
        }
        session.state(licence).pendingMessage = pending;
    }

    /** GET services/prepaid_balance: per client of the taxi's services, what is still unpaid. */
    private MockResponse prepaidBalance(StandInServer.Exchange e) {
        Map<String, Double> owed = new LinkedHashMap<>();
        for (JsonObject s : trips.held(e.taxi().licence())) {
            synchronized (s) {
                String client = s.getAsJsonObject("cliente").get("nombre").getAsString();
                boolean paid = s.has("paid") && s.get("paid").getAsBoolean();
                double total = !paid && s.has("numeric_amounts")
                        ? s.getAsJsonObject("numeric_amounts").get("numeric_total").getAsDouble() : 0;
                owed.merge(client, total, Double::sum);
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Double> entry : owed.entrySet()) {
            JsonObject saldo = new JsonObject();
            saldo.addProperty("name", entry.getKey());
            saldo.addProperty("balance", String.format(Locale.US, "%.2f €", entry.getValue()));
            list.add(saldo);
        }
        return StandInServer.json(200, list);
    }

    /**
     * POST services (NewServiceWrapper): a service at the given street for the given client, the
     * taxi's own (queued as accepted); the answer is the service. 422 without street or client.
     */
    private MockResponse newService(StandInServer.Exchange e) {
        JsonObject sent = e.json().getAsJsonObject().getAsJsonObject("service");
        if (sent == null || blank(sent, "calle") || blank(sent, "nombre")) {
            return StandInServer.message(422, "Faltan la calle o el cliente");
        }
        JsonObject service = new JsonObject();
        service.addProperty("id", String.valueOf(nextId.getAndIncrement()));
        TripEndpoints.setStatus(service, 6);
        JsonObject client = new JsonObject();
        client.add("nombre", sent.get("nombre"));
        client.add("telefono", sent.get("telefono"));
        service.add("cliente", client);
        JsonObject address = new JsonObject();
        address.add("calle", sent.get("calle"));
        address.add("numero", sent.get("numero"));
        address.add("latitud", sent.get("latitud"));
        address.add("longitud", sent.get("longitud"));
        service.add("direccion", address);
        session.state(e.taxi().licence()).offers.add(service);
        return StandInServer.json(200, service.deepCopy());
    }

    private static boolean blank(JsonObject o, String key) {
        return !o.has(key) || o.get(key).isJsonNull() || o.get(key).getAsString().trim().isEmpty();
    }
}
