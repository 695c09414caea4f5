package com.fenrolix.taxista.maps;

/**
 * Frame of the legacy XML map: the rectangle that holds all its quadrants, given by its edges
 * (latitudes north and south, longitudes east and west).
 */
public class Marco {

    public final double norte;
    public final double sur;
    public final double este;
    public final double oeste;

    public Marco(double norte, double sur, double este, double oeste) {
        this.norte = norte;
        this.sur = sur;
        this.este = este;
        this.oeste = oeste;
    }
}
