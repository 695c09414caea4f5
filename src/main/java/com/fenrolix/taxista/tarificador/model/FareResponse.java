/*
 * Holds a fare estimate read from JSON by Gson, and lets it travel between Android components as a
 * Parcelable. It carries type and currency, three estimate amounts, a door-to-door amount, a
 * breakdown list and a list of previous endpoints. writeToParcel and the Parcel constructor must
 * read and write the fields in the same order.
 */
package com.fenrolix.taxista.tarificador.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FareResponse implements Parcelable {

    /**
     * Gson fills these fields directly by reflection under the JSON keys given, so the setters are
     * not needed for parsing.
     */
    @SerializedName("type")
    public String type;
    @SerializedName("currency")
    public String currency;
    /**
     * A numeric key missing from the JSON leaves its field at 0.0 rather than null.
     */
    @SerializedName("estimate")
    public double estimate;
    @SerializedName("low_estimate")
    public double low_estimate;
    @SerializedName("high_estimate")
    public double high_estimate;
    @SerializedName("door_to_door")
    public double door_to_door;
    /**
     * This list can be read through a getter but has no setter.
     */
    @SerializedName("breakdown")
    private ArrayList<Breakdown> breakdown;

    public ArrayList<Breakdown> getBreakdown() {
        return breakdown;
    }
    /**
     * This list goes through the parcel with the other fields but is not part of toString.
     */
    @SerializedName("prev_endpoints")
    private ArrayList<String> prevEndpoints;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getEstimate() {
        return estimate;
    }

    public void setEstimate(double estimate) {
        this.estimate = estimate;
    }

    public double getLow_estimate() {
        return low_estimate;
    }

    public void setLow_estimate(double low_estimate) {
        this.low_estimate = low_estimate;
    }

    public double getHigh_estimate() {
        return high_estimate;
    }

    public void setHigh_estimate(double high_estimate) {
        this.high_estimate = high_estimate;
    }

    public double getDoor_to_door() {
        return door_to_door;
    }

    public void setDoor_to_door(double door_to_door) {
        this.door_to_door = door_to_door;
    }

    @Override
    public String toString() {
        // The output omits prevEndpoints.
        return "FareResponse{" +
                "type='" + type + '\'' +
                ", currency='" + currency + '\'' +
                ", estimate=" + estimate +
                ", low_estimate=" + low_estimate +
                ", high_estimate=" + high_estimate +
                ", door_to_door=" + door_to_door +
                ", breakdown=" + breakdown +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this write order must be made in the Parcel constructor as well, or the
        // values shift into the wrong fields.
        dest.writeString(this.type);
        dest.writeString(this.currency);
        dest.writeDouble(this.estimate);
        dest.writeDouble(this.low_estimate);
        dest.writeDouble(this.high_estimate);
        dest.writeDouble(this.door_to_door);
        // writeList stores each element with writeValue, so Breakdown elements must be a type
        // Parcel can write. A null list is stored as length -1.
        dest.writeList(this.breakdown);
        // A null list is stored as length -1 and read back as null by createStringArrayList.
        dest.writeStringList(this.prevEndpoints);
    }
    public FareResponse() {
    }

    protected FareResponse(Parcel in) {
        this.type = in.readString();
        this.currency = in.readString();
        this.estimate = in.readDouble();
        this.low_estimate = in.readDouble();
        this.high_estimate = in.readDouble();
        this.door_to_door = in.readDouble();
        // Because the list is created before readList fills it, a breakdown that was null when
        // written comes back as an empty list.
        this.breakdown = new ArrayList<Breakdown>();
        // Breakdown's class loader is needed to rebuild its elements when the parcel is read.
        in.readList(this.breakdown, Breakdown.class.getClassLoader());
        this.prevEndpoints = in.createStringArrayList();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<FareResponse> CREATOR = new Parcelable.Creator<FareResponse>() {
        @Override
        public FareResponse createFromParcel(Parcel source) {
            return new FareResponse(source);
        }

        @Override
        public FareResponse[] newArray(int size) {
            return new FareResponse[size];
        }
    };
}
