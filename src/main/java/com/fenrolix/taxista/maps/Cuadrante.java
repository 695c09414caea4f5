package com.fenrolix.taxista.maps;

/**
 * One quadrant of the legacy XML map: an identified rectangle given by its edges.
 */
public class Cuadrante {

    public final String id;
    public final double norte;
    public final double sur;
    public final double este;
    public final double oeste;

    public Cuadrante(String id, double norte, double sur, double este, double oeste) {
        this.id = id;
        this.norte = norte;
        this.sur = sur;
        this.este = este;
        this.oeste = oeste;
    }
}
