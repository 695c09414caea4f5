package com.fenrolix.taxista.Utils;

import android.Manifest;

import com.fenrolix.taxista.items.TaxistaNew;

/**
 * App-wide state shared between screens and services: driver status, current service, and the
 * data of the logged-in driver.
 */
public class ValoresEstaticos {

    /** Driver status sent with each position: Tags.LIBRE (1) free, Tags.OCUPADO (0) busy. */
    public static int ESTADO_TAXISTA = Tags.LIBRE;
    public static boolean IN_SERVICE = false;
    public static String ID_SERVICE = "";
    /** True while the fare calculator (tarificador) is on screen. */
    public static boolean IN_TARIFICATOR = false;

    /** A fix with an accuracy (metres) at or below this is a valid fix for the status LEDs. */
    public static double MaxAccuracy = Tags.MAX_ACCURACY;

    /** Permissions needed to take and store photos: [0] camera, [1] storage. */
    public static final String[] PERMISSION = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static String licencia;
    public static String pin;
    public static TaxistaNew taxistaNew;

    /** The service is over: the driver is free again, with no service. */
    public static void freeTaxi() {
        IN_SERVICE = false;
        ID_SERVICE = "";
        ESTADO_TAXISTA = Tags.LIBRE;
    }

    /** Interval, in seconds, between the periodic photos of an alert or a service. */
    public static int tiempo_res = 60;
}
