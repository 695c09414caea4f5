/*
 * Gson fills extra_type and price from their JSON keys through the no-argument constructor, and
 * the getters return them unchanged. For a Parcel, writeToParcel writes the string and then the
 * double, and CREATOR rebuilds the object through the protected constructor, which reads them back
 * in that order.
 */
package com.fenrolix.taxista.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * An optional extra of a software-taximeter fare: extra_type "doortodoor" or "holiday", with its
 * price. Parcelable because it travels inside a parcelled Fare.
 */
public class Extra implements Parcelable {

    @SerializedName("extra_type")
    private String extra_type;
    @SerializedName("price")
    private double price;

    public Extra() {
    }

    public String getExtra_type() {
        return extra_type;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Reading the double before the string would take price from the string's bytes, so keep this
     * order equal to writeToParcel's.
     */
    protected Extra(Parcel in) {
        extra_type = in.readString();
        price = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(extra_type);
        dest.writeDouble(price);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Extra> CREATOR = new Creator<Extra>() {
        @Override
        public Extra createFromParcel(Parcel in) {
            return new Extra(in);
        }

        @Override
        public Extra[] newArray(int size) {
            return new Extra[size];
        }
    };
}
