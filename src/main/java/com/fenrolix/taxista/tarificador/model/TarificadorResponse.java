package com.fenrolix.taxista.tarificador.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply of GET fares/get: the fare estimates for the asked origin and destination, one per fare
 * type.
 */
public class TarificadorResponse {

    @SerializedName("fares")
    private ArrayList<FareResponse> fares;

    public ArrayList<FareResponse> getFares() {
        return fares;
    }
}
