/*
 * Wraps the six constructor arguments in a private nested object so that Gson writes them under a
 * single "service" key; the outer class holds nothing else. Both levels are final once built, and
 * the coordinates are doubles, so they are written as JSON numbers, not text.
 */
package com.fenrolix.taxista.items.service.new_service;

import com.google.gson.annotations.SerializedName;

/**
 * JSON body of POST services: {"service": {...}} with the pickup address, its coordinates and
 * the customer, as the driver enters them.
 */
public class NewServiceWrapper {

    @SerializedName("service")
    private final NewService service;

    public NewServiceWrapper(String calle, String numero, double latitud, double longitud,
                             String nombre, String telefono) {
        // Built in the constructor, so the nested object is never null when the wrapper is
        // serialized.
        this.service = new NewService(calle, numero, latitud, longitud, nombre, telefono);
    }

    /**
     * Static and private, so it needs no outer instance and can only be created through the
     * wrapper's constructor.
     */
    private static class NewService {

        @SerializedName("calle")
        private final String calle;
        @SerializedName("numero")
        private final String numero;
        @SerializedName("latitud")
        private final double latitud;
        @SerializedName("longitud")
        private final double longitud;
        @SerializedName("nombre")
        private final String nombre;
        @SerializedName("telefono")
        private final String telefono;

        NewService(String calle, String numero, double latitud, double longitud, String nombre,
                   String telefono) {
            this.calle = calle;
            this.numero = numero;
            this.latitud = latitud;
            this.longitud = longitud;
            this.nombre = nombre;
            this.telefono = telefono;
        }
    }
}
