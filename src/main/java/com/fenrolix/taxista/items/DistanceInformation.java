/*
 * Carries a distance and a time as plain strings, filled by Gson from the JSON keys distance and
 * time, and passes them between Android components as a Parcelable rebuilt through CREATOR.
 * toString prints both values quoted for inspection.
 */
package com.fenrolix.taxista.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DistanceInformation implements Parcelable {

    /**
     * The value stays text as received, so any unit or number format comes from the JSON source
     * and is not checked here.
     */
    @SerializedName("distance")
    private String distance;
    @SerializedName("time")
    private String time;


    public String getDistance() {
        return distance;
    }


    public void setDistance(String distance) {
        this.distance = distance;
    }


    public String getTime() {
        return time;
    }


    public void setTime(String time) {
        this.time = time;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString( this.distance );
        dest.writeString( this.time );
    }


    public DistanceInformation() {
    }


    /**
     * Reads distance before time, the order writeToParcel writes them; since both are strings, a
     * mismatch would swap them silently instead of failing.
     */
    protected DistanceInformation(Parcel in) {
        this.distance = in.readString();
        this.time = in.readString();
    }


    public static final Parcelable.Creator<DistanceInformation> CREATOR = new Parcelable.Creator<DistanceInformation>() {
        @Override
        public DistanceInformation createFromParcel(Parcel source) {
            return new DistanceInformation( source );
        }


        @Override
        public DistanceInformation[] newArray(int size) {
            return new DistanceInformation[size];
        }
    };


    @Override
    public String toString() {
        return "DistanceInformation{" +
                "distance='" + distance + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
