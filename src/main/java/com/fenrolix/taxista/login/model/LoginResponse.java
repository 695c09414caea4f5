package com.fenrolix.taxista.login.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of {@code POST authenticate}: the session token and the driver's settings that the login
 * screen stores in SessionManager and hands to MainActivity. The licence and the PIN are the
 * values the driver typed, so they are not part of the answer; the taximeter type comes with the
 * taxi configuration ({@code TaxistaNew}).
 */
public class LoginResponse {

    /** Sent as the Authorization header of every later request. */
    @SerializedName("token")
    private String token;

    @SerializedName("nombre")
    private String nombre;

    /** URL of the driver's picture; null or empty when there is none. */
    @SerializedName("avatar")
    private String avatar;

    @SerializedName("service_recharge_enabled")
    private boolean serviceRechargeEnabled;

    /** When true, mock locations are accepted by the position service. */
    @SerializedName("fake_gps")
    private boolean fakeGps;

    /** 1 = fare-calculator mode (Tags.FARE_CALCULATOR_MODE). */
    @SerializedName("fare_calculator_config")
    private int fareCalculatorConfig;

    /** "1" = the map opens with the zones shown. */
    @SerializedName("map_type")
    private String mapType;

    /** Help page opened from the menu; empty hides the menu item. */
    @SerializedName("help_url")
    private String helpUrl;

    @SerializedName("hide_software_taximeter_from_menu")
    private boolean hideSoftwareTaximeter;

    @SerializedName("hide_pulsar_taximeter_from_menu")
    private boolean hidePulsarTaximeter;

    @SerializedName("show_stop")
    private boolean showStopButton;

    @SerializedName("show_recalculate")
    private boolean showRecalculateButton;

    @SerializedName("agrupacion_id")
    private int agrupationId;

    @SerializedName("taximeter_agrupation_id")
    private int taximeterAgrupationId;

    /** True when the driver must accept the privacy policy again. */
    @SerializedName("alert_review_policy")
    private boolean alertReviewPolicy;

    public String getToken() {
        return token;
    }

    public String getNombre() {
        return nombre;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isServiceRechargeEnabled() {
        return serviceRechargeEnabled;
    }

    public boolean isFakeGps() {
        return fakeGps;
    }

    public int getFareCalculatorConfig() {
        return fareCalculatorConfig;
    }

    public String getMapType() {
        return mapType;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public boolean isHideSoftwareTaximeter() {
        return hideSoftwareTaximeter;
    }

    public boolean isHidePulsarTaximeter() {
        return hidePulsarTaximeter;
    }

    public boolean isShowStopButton() {
        return showStopButton;
    }

    public boolean isShowRecalculateButton() {
        return showRecalculateButton;
    }

    public int getAgrupationId() {
        return agrupationId;
    }

    public int getTaximeterAgrupationId() {
        return taximeterAgrupationId;
    }

    public boolean isAlertReviewPolicy() {
        return alertReviewPolicy;
    }
}
