package com.fenrolix.taxista.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;

/**
 * Alerts and map layers: panic alerts per taxi with their photos (POST alert, POST
 * alert/photo, PUT alert/stop, GET alert/{id}/map), the photos of each service (POST
 * service/{id}/photo), and the zones, stops and taxis the map shows (GET zones, GET stops, GET
 * map/taxis). A zone counts the taxis inside its polygon and, of those, the busy ones as its
 * services; a stop lists the taxis within its radius.
 */
public final class AlertEndpoints {

    /** A panic alert raised by a taxi; the photos are the uploaded files' bytes. */
    public static final class Alert {
        public final String id;
        public final String licence;
        public volatile boolean active = true;
        public final List<byte[]> photos = new CopyOnWriteArrayList<>();

        Alert(String id, String licence) {
            this.id = id;
            this.licence = licence;
        }
    }

    /** A taxi on the map: where it is and whether it is free. */
    public static final class MapTaxi {
        public final String licence;
        public final String telephone;
        public volatile double latitude;
        public volatile double longitude;
        public volatile boolean free;

        MapTaxi(String licence, String telephone, double latitude, double longitude, boolean free) {
            this.licence = licence;
            this.telephone = telephone;
            this.latitude = latitude;
            this.longitude = longitude;
            this.free = free;
        }
    }

    private static final class Zone {
        final String id;
        final String name;
        final double[][] corners;

        Zone(String id, String name, double[][] corners) {
            this.id = id;
            this.name = name;
            this.corners = corners;
        }
    }

    private static final class Stop {
        final String name;
        final double latitude;
        final double longitude;
        final double radius;

        Stop(String name, double latitude, double longitude, double radius) {
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }
    }

    private static final Map<StandInServer, AlertEndpoints> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    private final List<Alert> alerts = new CopyOnWriteArrayList<>();
    private final Map<String, List<byte[]>> servicePhotos = new ConcurrentHashMap<>();
    private final Map<String, MapTaxi> taxis = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private final List<Zone> zones = new CopyOnWriteArrayList<>();
    private final List<Stop> stops = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(100);

    private AlertEndpoints() {
    }

    public static void register(StandInServer server) {
        AlertEndpoints endpoints = new AlertEndpoints();
        BY_SERVER.put(server, endpoints);
        server.route("POST", "alert", true, endpoints::createAlert);
        server.route("POST", "alert/photo", true, endpoints::alertPhoto);
        server.route("PUT", "alert/stop", true, endpoints::stopAlert);
        server.route("GET", "alert/{id}/map", true, endpoints::alertMap);
        server.route("POST", "service/{id}/photo", true, endpoints::servicePhoto);
        server.route("GET", "zones", true, endpoints::zones);
        server.route("GET", "stops", true, endpoints::stops);
        server.route("GET", "map/taxis", true, endpoints::mapTaxis);
    }

    public static AlertEndpoints of(StandInServer server) {
        return BY_SERVER.get(server);
    }

    /** Every alert raised, in order. */
    public List<Alert> alerts() {
        return new ArrayList<>(alerts);
    }

    /** The photos uploaded for a service, in order (empty when none). */
    public List<byte[]> servicePhotos(String serviceId) {
        return servicePhotos.getOrDefault(serviceId, Collections.emptyList());
    }

    /** Puts a taxi on the map (or moves it), free or busy. */
    public MapTaxi placeTaxi(String licence, String telephone, double latitude, double longitude, boolean free) {
        MapTaxi taxi = new MapTaxi(licence, telephone, latitude, longitude, free);
        taxis.put(licence, taxi);
        return taxi;
    }

    /** Adds a zone: its corners as {latitude, longitude} pairs. */
    public void addZone(String id, String name, double[]... corners) {
        zones.add(new Zone(id, name, corners));
    }

    /** Adds a stop: a circle of {@code radius} metres. */
    public void addStop(String name, double latitude, double longitude, double radius) {
        stops.add(new Stop(name, latitude, longitude, radius));
    }

    private Alert activeAlert(String licence) {
        for (Alert alert : alerts) {
            if (alert.active && alert.licence.equals(licence)) return alert;
        }
        return null;
    }

    /** POST alert: raises an alert for the taxi, or answers the one it already has running. */
    private MockResponse createAlert(StandInServer.Exchange exchange) {
        String licence = exchange.taxi().licence();
        synchronized (alerts) {
            Alert alert = activeAlert(licence);
            if (alert == null) {
                alert = new Alert(String.valueOf(ids.incrementAndGet()), licence);
                alerts.add(alert);
            }
            JsonObject body = new JsonObject();
            body.addProperty("id", alert.id);
            return StandInServer.json(201, body);
        }
    }

    /** POST alert/photo (multipart, one file): a photo of the taxi's running alert; 404 without one. */
    private MockResponse alertPhoto(StandInServer.Exchange exchange) {
        Alert alert = activeAlert(exchange.taxi().licence());
        if (alert == null) return StandInServer.message(404, "No hay alerta activa");
        byte[] photo = photo(exchange);
        if (photo == null) return StandInServer.message(422, "Falta la foto");
        alert.photos.add(photo);
        return StandInServer.message(201, "Foto recibida");
    }

    /** PUT alert/stop: ends the taxi's running alert; 404 without one. */
    private MockResponse stopAlert(StandInServer.Exchange exchange) {
        Alert alert = activeAlert(exchange.taxi().licence());
        if (alert == null) return StandInServer.message(404, "No hay alerta activa");
        alert.active = false;
        return StandInServer.message(200, "Alerta detenida");
    }

    /** GET alert/{id}/map: the taxis on the map around the alert (the alerting one first); 404 for an unknown id. */
    private MockResponse alertMap(StandInServer.Exchange exchange) {
        for (Alert alert : alerts) {
            if (alert.id.equals(exchange.pathParam("id"))) {
                List<MapTaxi> around = new ArrayList<>(taxisHeld());
                around.sort((a, b) -> Boolean.compare(!a.licence.equals(alert.licence), !b.licence.equals(alert.licence)));
                JsonObject body = new JsonObject();
                body.add("taxis", json(around));
                return StandInServer.json(200, body);
            }
        }
        return StandInServer.message(404, "Alerta no encontrada");
    }

    /** POST service/{id}/photo (multipart, one file): a photo of the service. */
    private MockResponse servicePhoto(StandInServer.Exchange exchange) {
        byte[] photo = photo(exchange);
        if (photo == null) return StandInServer.message(422, "Falta la foto");
        servicePhotos.computeIfAbsent(exchange.pathParam("id"), id -> new CopyOnWriteArrayList<>()).add(photo);
        return StandInServer.message(201, "Foto recibida");
    }

    /** GET zones?include_coords=...: each zone with its taxis and counts, coordinates when asked. */
    private MockResponse zones(StandInServer.Exchange exchange) {
        boolean coords = Boolean.parseBoolean(exchange.query("include_coords"));
        JsonArray list = new JsonArray();
        for (Zone zone : zones) {
            List<MapTaxi> inside = new ArrayList<>();
            int busy = 0;
            for (MapTaxi taxi : taxisHeld()) {
                if (inside(zone.corners, taxi.latitude, taxi.longitude)) {
                    inside.add(taxi);
                    if (!taxi.free) busy++;
                }
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", zone.id);
            item.addProperty("name", zone.name);
            item.addProperty("number_taxis", inside.size());
            item.addProperty("number_services", busy);
            item.add("taxis", json(inside));
            if (coords) {
                JsonArray corners = new JsonArray();
                for (double[] corner : zone.corners) {
                    JsonArray pair = new JsonArray();
                    pair.add(corner[0]);
                    pair.add(corner[1]);
                    corners.add(pair);
                }
                item.add("coordinates", corners);
            }
            list.add(item);
        }
        JsonObject body = new JsonObject();
        body.add("zones", list);
        return StandInServer.json(200, body);
    }

    /** GET stops: each stop (coordinates as strings) with the taxis within its radius. */
    private MockResponse stops(StandInServer.Exchange exchange) {
        JsonArray list = new JsonArray();
        for (Stop stop : stops) {
            List<MapTaxi> near = new ArrayList<>();
            for (MapTaxi taxi : taxisHeld()) {
                if (metres(stop.latitude, stop.longitude, taxi.latitude, taxi.longitude) <= stop.radius) near.add(taxi);
            }
            JsonObject item = new JsonObject();
            item.addProperty("name", stop.name);
            item.addProperty("latitude", String.valueOf(stop.latitude));
            item.addProperty("longitude", String.valueOf(stop.longitude));
            item.addProperty("radius", stop.radius);
            item.addProperty("num_taxis", near.size());
            item.add("taxis", json(near));
            list.add(item);
        }
        JsonObject body = new JsonObject();
        body.add("stops", list);
        return StandInServer.json(200, body);
    }

    /** GET map/taxis: every taxi on the map. */
    private MockResponse mapTaxis(StandInServer.Exchange exchange) {
        JsonObject body = new JsonObject();
        body.add("taxis", json(taxisHeld()));
        return StandInServer.json(200, body);
    }

    private List<MapTaxi> taxisHeld() {
        synchronized (taxis) {
            return new ArrayList<>(taxis.values());
        }
    }

    private static JsonArray json(List<MapTaxi> list) {
        JsonArray array = new JsonArray();
        for (MapTaxi taxi : list) {
            JsonObject item = new JsonObject();
            item.addProperty("license", taxi.licence);
            item.addProperty("telephone", taxi.telephone);
            item.addProperty("latitude", taxi.latitude);
            item.addProperty("longitude", taxi.longitude);
            item.addProperty("free", taxi.free);
            array.add(item);
        }
        return array;
    }

    /** The one file part of a multipart body, or null when the body has none. */
    private static byte[] photo(StandInServer.Exchange exchange) {
        List<StandInServer.Part> parts = exchange.parts();
        return parts.isEmpty() ? null : parts.get(0).content;
    }

    /** Ray casting: whether the point lies inside the polygon. */
    private static boolean inside(double[][] corners, double latitude, double longitude) {
        boolean in = false;
        for (int i = 0, j = corners.length - 1; i < corners.length; j = i++) {
            if ((corners[i][1] > longitude) != (corners[j][1] > longitude)
                    && latitude < (corners[j][0] - corners[i][0]) * (longitude - corners[i][1])
                    / (corners[j][1] - corners[i][1]) + corners[i][0]) {
                in = !in;
            }
        }
        return in;
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
