package com.fenrolix.taxista.maps;

/**
 * A named point of the legacy XML map.
 */
public class Punto {

    public final String nombre;
    public final double latitud;
    public final double longitud;

    public Punto(String nombre, double latitud, double longitud) {
        this.nombre = nombre;
        this.latitud = latitud;
        this.longitud = longitud;
    }
}
