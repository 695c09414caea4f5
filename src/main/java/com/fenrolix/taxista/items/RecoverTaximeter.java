package com.fenrolix.taxista.items;

import com.google.gson.annotations.SerializedName;

/**
 * Body of GET /software_taximeter/recover_service: the state of a software-taximeter trip already
 * running on the server. Read through its public fields.
 */
public class RecoverTaximeter {

    /** Meters travelled so far. */
    @SerializedName("distance")
    public double distance;
    /** Boarding time, parsed with Utility.getTime. */
    @SerializedName("onboard_time")
    public String onboard_time;
    /** Running time of the trip; above 0 means the trip is running. */
    @SerializedName("time_elapsed")
    public long timeElapsed;
}
