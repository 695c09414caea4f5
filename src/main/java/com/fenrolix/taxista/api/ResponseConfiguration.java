/*
 * Holds the configuration Gson builds from the JSON reply of the configuration request, mapping
 * each snake_case key to a field through SerializedName.
 */
package com.fenrolix.taxista.api;

import com.google.gson.annotations.SerializedName;

/**
 * Clase de respuesta del WS que proporciona la configuración del taxista
 */
public class ResponseConfiguration {

    /**
     * If a key is absent from the JSON, Gson leaves the field at its Java default, 0 for the ints
     * and false for the booleans, so every hide and show flag then reads as off.
     */
    @SerializedName("min_version_android")
    int minVersion;

    @SerializedName("show_cancel_on_service_in_progress")
    boolean showCancelOnServiceProgress;

    @SerializedName("hide_gateway")
    boolean hideGateway;

    @SerializedName("hide_stops_list")
    boolean hideStopsList;

    @SerializedName("hide_services_list")
    boolean hideServicesList;

    @SerializedName("hide_prepaid")
    boolean hidePrepaid;

    @SerializedName("show_map_menu")
    boolean showMapMenu;

    @SerializedName("position_tracker_url")
    String positionTrackerUrl;

    @SerializedName("tiempo_maximo_desconexion_paradas_minutos")
    int timeMaxOffStop;

    /**
     * Tiempo máximo de desconexión en paradas (minutos)
     * @return entero con el tiempo máximo en minutos.
     */
    public int getTimeMaxOffStop() {
        return timeMaxOffStop;
    }

    public boolean isHideGateway() {
        return hideGateway;
    }

    public boolean isHideStopsList() {
        return hideStopsList;
    }

    public boolean isHideServicesList() {
        return hideServicesList;
    }

    public boolean isHidePrepaid() {
        return hidePrepaid;
    }

    public boolean isShowCancelOnServiceProgress() {
        return showCancelOnServiceProgress;
    }

    public boolean isShowMapMenu() {
        return showMapMenu;
    }

    public int getMinVersion() {
        return minVersion;
    }

    /**
     * Returns null when the reply omits the key or sends it as null, so callers must check it
     * before using it as a URL.
     */
    public String getPositionTrackerUrl() {
        return positionTrackerUrl;
    }
}
