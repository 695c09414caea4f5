/*
 * Holds one place as Gson maps it to the address, latitude and longitude keys, and copies it
 * through a Parcel in that same order. DestinationFare extends it and reuses both the fields and
 * this order through super(in), so a change to the order here changes both types.
 */
package com.fenrolix.taxista.tarificador.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Origin of a fare calculation or street pickup, JSON object "origin": the address text and its
 * coordinates. Parcelled in FromTarificatorResponse.
 */
public class Origin implements Parcelable {

    @SerializedName("address")
    private String address;
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;

    public Origin(String address, double latitude, double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.address);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }

    /**
     * Reads the values back in the order writeToParcel wrote them; Parcel's writeString and
     * readString carry a null address through as null.
     */
    protected Origin(Parcel in) {
        this.address = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    /**
     * Builds only Origin objects; DestinationFare declares its own CREATOR, so its parcels come
     * back as that type.
     */
    public static final Parcelable.Creator<Origin> CREATOR = new Parcelable.Creator<Origin>() {
        @Override
        public Origin createFromParcel(Parcel source) {
            return new Origin(source);
        }

        @Override
        public Origin[] newArray(int size) {
            return new Origin[size];
        }
    };
}
