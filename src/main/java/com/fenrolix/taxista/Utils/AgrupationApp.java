package com.fenrolix.taxista.Utils;

/**
 * Sound lists of the driver's group (agrupation), rows {label string res, raw sound res}.
 * Null means the group has none, and the sound picker shows its built-in lists.
 */
public class AgrupationApp {

    public static int[][] new_service_sounds;
    public static int[][] cancel_service_sounds;
}
