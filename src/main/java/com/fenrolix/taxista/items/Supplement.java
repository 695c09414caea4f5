/*
 * Gson builds each supplement from its type, name and price keys using the no-argument
 * constructor, and the getters return them unchanged. Inside a parcelled Fare, writeToParcel
 * appends type, name and price in that order, and CREATOR calls the protected constructor, which
 * reads the three values back in the same order.
 */
package com.fenrolix.taxista.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A supplement of a software-taximeter fare (type "AEROPUERTO" is offered by the airport
 * button). Parcelable because it travels inside a parcelled Fare.
 */
public class Supplement implements Parcelable {

    @SerializedName("type")
    private String type;
    @SerializedName("name")
    private String name;
    @SerializedName("price")
    private double price;

    public Supplement() {
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Both strings come first, so swapping type and name here would not throw; it would silently
     * exchange their values.
     */
    protected Supplement(Parcel in) {
        type = in.readString();
        name = in.readString();
        price = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(name);
        dest.writeDouble(price);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Supplement> CREATOR = new Creator<Supplement>() {
        @Override
        public Supplement createFromParcel(Parcel in) {
            return new Supplement(in);
        }

        @Override
        public Supplement[] newArray(int size) {
            return new Supplement[size];
        }
    };
}
