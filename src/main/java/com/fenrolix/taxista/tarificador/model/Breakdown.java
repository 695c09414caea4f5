/*
 * Gson fills label and value from one entry of the estimate's JSON, and with no public constructor
 * the instances come only from Gson or from a parcel. writeToParcel and the Parcel constructor
 * keep one order, string then double, and must keep matching or the amount is read from the wrong
 * bytes.
 */
package com.fenrolix.taxista.tarificador.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One line of a fare estimate's breakdown, item of "breakdown": a label and its amount.
 * Parcelled in FareResponse.
 */
public class Breakdown implements Parcelable {

    @SerializedName("label")
    private String label;
    @SerializedName("value")
    private double value;

    public String getLabel() {
        return label;
    }

    public double getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeDouble(this.value);
    }

    protected Breakdown(Parcel in) {
        this.label = in.readString();
        this.value = in.readDouble();
    }

    /**
     * Android looks up this static CREATOR to rebuild Breakdown items from a parcel.
     */
    public static final Parcelable.Creator<Breakdown> CREATOR = new Parcelable.Creator<Breakdown>() {
        @Override
        public Breakdown createFromParcel(Parcel source) {
            return new Breakdown(source);
        }

        @Override
        public Breakdown[] newArray(int size) {
            return new Breakdown[size];
        }
    };
}
