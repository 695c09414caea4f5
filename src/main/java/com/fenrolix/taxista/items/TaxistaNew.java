package com.fenrolix.taxista.items;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Taxi configuration returned by POST taxi/configuration. Login keeps it in
 * ValoresEstaticos.taxistaNew and stores getTaximeter() (SessionManager.setTaximeter) and the
 * software-taximeter options (SessionManager.setSoftwareTaximeterConfig).
 */
public class TaxistaNew {

    /** "pulsar", "software" or "obd". */
    @SerializedName("taximeter")
    private String taximeter;
    /** Delayed-service prompts: enabled, and their interval in minutes (rate). */
    @SerializedName("services")
    private Services services;
    /** Reasons offered when the driver hands back a service. */
    @SerializedName("cancellation_reasons")
    private List<CancellationReason> cancellationReasons;
    @SerializedName("software_taximeter_config")
    private SoftwareTaximeterConfig softwareTaximeterConfig;

    public String getTaximeter() {
        return taximeter;
    }

    public Services getServices() {
        return services;
    }

    public List<CancellationReason> getCancellationReasons() {
        return cancellationReasons;
    }

    public SoftwareTaximeterConfig getSoftwareTaximeterConfig() {
        return softwareTaximeterConfig;
    }
}
