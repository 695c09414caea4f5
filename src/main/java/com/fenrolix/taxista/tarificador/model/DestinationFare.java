package com.fenrolix.taxista.tarificador.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Destination of a fare calculation, JSON object "destination": the same address text and
 * coordinates as an {@link Origin}. Parcelled in FromTarificatorResponse.
 */
public class DestinationFare extends Origin {

    public DestinationFare(String address, double latitude, double longitude) {
        super(address, latitude, longitude);
    }

    protected DestinationFare(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<DestinationFare> CREATOR = new Parcelable.Creator<DestinationFare>() {
        @Override
        public DestinationFare createFromParcel(Parcel source) {
            return new DestinationFare(source);
        }

        @Override
        public DestinationFare[] newArray(int size) {
            return new DestinationFare[size];
        }
    };
}
