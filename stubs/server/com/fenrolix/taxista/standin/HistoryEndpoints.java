package com.fenrolix.taxista.standin;

import com.fenrolix.taxista.standin.StandInServer.Part;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;

/**
 * Past services: the service history a taxi browses, the proof it sends for one of its
 * services and the incident reports (support tickets) it files. The services are TripEndpoints'
 * (whose detail and amounts answer for them): the history lists those held for the token's taxi.
 * Proofs and tickets are kept as received.
 */
public final class HistoryEndpoints {

    /** Services in one page of the history. */
    public static final int PAGE_SIZE = 10;

    /** A proof of service: the comment and the photos (parts "images[]"). */
    public static final class Proof {
        public final String comment;
        public final List<Part> images;

        Proof(String comment, List<Part> images) {
            this.comment = comment;
            this.images = images;
        }
    }

    /** A support ticket: the taxi, the service it is about (or null), subject, content, attachments. */
    public static final class Ticket {
        public final String id;
        public final String licence;
        public final String serviceId;
        public final String subject;
        public final String content;
        public final List<Part> attachments;

        Ticket(String id, String licence, String serviceId, String subject, String content, List<Part> attachments) {
            this.id = id;
            this.licence = licence;
            this.serviceId = serviceId;
            this.subject = subject;
            this.content = content;
            this.attachments = attachments;
        }
    }

    private static final Map<StandInServer, HistoryEndpoints> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    private final StandInServer server;
    /** Proofs received, by service id, in order. */
    private final Map<String, List<Proof>> proofs = new ConcurrentHashMap<>();
    private final List<Ticket> tickets = new CopyOnWriteArrayList<>();

    private HistoryEndpoints(StandInServer server) {
        this.server = server;
    }

    public static void register(StandInServer server) {
        HistoryEndpoints h = new HistoryEndpoints(server);
        BY_SERVER.put(server, h);
        server.route("GET", "services", true, h::listing);
        server.route("POST", "service/{id}/proof", true, h::proof);
        server.route("POST", "support_ticket", true, h::ticket);
    }

    public static HistoryEndpoints of(StandInServer server) {
        return BY_SERVER.get(server);
    }

    /** The proofs received for a service, oldest first. */
    public List<Proof> proofs(String serviceId) {
        return proofs.getOrDefault(serviceId, Collections.emptyList());
    }

    /** The tickets filed, oldest first. */
    public List<Ticket> tickets() {
        return Collections.unmodifiableList(tickets);
    }

    /** The services held for the taxi (its queue and those that left it). */
    private List<JsonObject> held(StandInServer.Exchange e) {
        return TripEndpoints.of(server).held(e.taxi().licence());
    }

    /**
     * GET services?month&year&page: {services: [...]}, the taxi's services that started
     * (started_at "yyyy-MM-dd HH:mm:ss") in that month, newest first, PAGE_SIZE a page from page 1;
     * a page past the last one is empty.
     */
    private MockResponse listing(StandInServer.Exchange e) {
        int month, year, page;
        try {
            month = Integer.parseInt(e.query("month"));
            year = Integer.parseInt(e.query("year"));
            page = Integer.parseInt(e.query("page"));
        } catch (NumberFormatException ex) {
            return StandInServer.message(400, "Mes, año o página no válidos");
        }
        if (month < 1 || month > 12 || page < 1) return StandInServer.message(400, "Mes o página no válidos");
        String prefix = String.format(Locale.US, "%04d-%02d-", year, month);
        List<JsonObject> inMonth = new ArrayList<>();
        for (JsonObject s : held(e)) {
            synchronized (s) {
                if (s.has("started_at") && s.get("started_at").getAsString().startsWith(prefix)) inMonth.add(s.deepCopy());
            }
        }
        inMonth.sort((a, b) -> b.get("started_at").getAsString().compareTo(a.get("started_at").getAsString()));
        JsonArray services = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, inMonth.size()); i++) {
            services.add(inMonth.get(i));
        }
        JsonObject body = new JsonObject();
        body.add("services", services);
        return StandInServer.json(200, body);
    }

    /** POST service/{id}/proof (multipart: comment, images[]) for a service of the taxi; 422 without either. */
    private MockResponse proof(StandInServer.Exchange e) {
        String id = e.pathParam("id");
        if (!heldFor(e, id)) return StandInServer.message(404, "Servicio no encontrado");
        String comment = null;
        List<Part> images = new ArrayList<>();
        for (Part part : e.parts()) {
            if (part.name.equals("comment")) comment = part.text();
            else if (part.name.equals("images[]")) images.add(part);
        }
        if (comment == null || comment.isEmpty()) return StandInServer.message(422, "Falta el comentario");
        if (images.isEmpty()) return StandInServer.message(422, "Faltan las fotos");
        proofs.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(new Proof(comment, images));
        return StandInServer.message(200, "Prueba del servicio recibida");
    }

    /**
     * POST support_ticket (multipart: support_ticket[servicio_id] (optional, a service of the taxi),
     * support_ticket[subject], support_ticket[content], attachments[]): {id} of the new ticket.
     */
    private MockResponse ticket(StandInServer.Exchange e) {
        String serviceId = null, subject = null, content = null;
        List<Part> attachments = new ArrayList<>();
        for (Part part : e.parts()) {
            switch (part.name) {
                case "support_ticket[servicio_id]":
                    serviceId = part.text();
                    break;
                case "support_ticket[subject]":
                    subject = part.text();
                    break;
                case "support_ticket[content]":
                    content = part.text();
                    break;
                case "attachments[]":
                    attachments.add(part);
                    break;
            }
        }
        if (subject == null || subject.isEmpty() || content == null || content.isEmpty()) {
            return StandInServer.message(422, "Faltan el asunto o el contenido");
        }
        if (serviceId != null && !heldFor(e, serviceId)) return StandInServer.message(404, "Servicio no encontrado");
        Ticket ticket = new Ticket(String.valueOf(tickets.size() + 1), e.taxi().licence(), serviceId, subject, content, attachments);
        tickets.add(ticket);
        JsonObject body = new JsonObject();
        body.addProperty("id", ticket.id);
        return StandInServer.json(201, body);
    }

    private boolean heldFor(StandInServer.Exchange e, String id) {
        for (JsonObject s : held(e)) {
            if (id.equals(s.get("id").getAsString())) return true;
        }
        return false;
    }
}
