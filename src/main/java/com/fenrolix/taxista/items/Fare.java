/*
 * Carries one fare's settings from the fares JSON into the app and between its components. Gson
 * fills the fields by their @SerializedName keys, and the getters hand them out unchanged; this
 * class computes nothing. Passing a fare through a Parcel is a round trip: writeToParcel writes
 * every field in declaration order, with supplements and extras as typed lists that call
 * Supplement's and Extra's writeToParcel for each element, and CREATOR rebuilds the object through
 * the Parcel constructor, which reads the same sequence back. Any new field must be added at
 * matching positions in both methods.
 */
package com.fenrolix.taxista.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One software-taximeter fare (type REGULAR, NOCHE, TIEMPO, INTERURBANA or OFERTA) with its
 * pricing parameters, supplements and extras. Parcelable: it is passed in Intents and saved in
 * the instance state.
 */
public class Fare implements Parcelable {

    @SerializedName("type")
    private String type;
    @SerializedName("name")
    private String name;
    /** "X" marks the default fare. */
    @SerializedName("default_fare")
    private String default_fare;
    @SerializedName("flag_down")
    private double flag_down;
    @SerializedName("base_price")
    private double base_price;
    @SerializedName("maximum_rate")
    private double maximum_rate;
    /** Minutes included in the base price. */
    @SerializedName("time_included")
    private double time_included;
    /** Meters included in the base price. */
    @SerializedName("distance_included")
    private double distance_included;
    /**
     * The only integer among the numeric settings; it is parcelled with writeInt and readInt
     * rather than as a double, so both sides must change together if its type changes.
     */
    @SerializedName("extra_distance")
    private int extra_distance;
    @SerializedName("price_extra_distance")
    private double price_extra_distance;
    /** Length in minutes of one charged time block. */
    @SerializedName("extra_time")
    private double extra_time;
    @SerializedName("price_extra_time")
    private double price_extra_time;
    @SerializedName("minimum_speed_charge")
    private double minimum_speed_charge;
    @SerializedName("step_distance")
    private double step_distance;
    @SerializedName("step_price")
    private double step_price;
    @SerializedName("rate_time_distance")
    private boolean rate_time_distance;
    /** Times of day as "HH:mm:ss". */
    @SerializedName("day_fare_start_time")
    private String day_fare_start_time;
    @SerializedName("day_fare_end_time")
    private String day_fare_end_time;
    @SerializedName("night_fare_start_time")
    private String night_fare_start_time;
    @SerializedName("night_fare_end_time")
    private String night_fare_end_time;
    /** Distance unit symbol shown next to the distance. */
    @SerializedName("symbol")
    private String symbol;
    @SerializedName("currency_symbol")
    private String currency_symbol;
    /** "METRO" or "MILLA". */
    @SerializedName("measurement_name")
    private String measurement_name;
    /** "SI" rounds the fare amount to a whole number. */
    @SerializedName("round")
    private String round;
    /**
     * Supplement and Extra must stay Parcelable, because the parcel methods below write and read
     * these lists through their writeToParcel and CREATOR.
     */
    @SerializedName("supplements")
    private List<Supplement> supplements;
    @SerializedName("extras")
    private List<Extra> extras;

    /**
     * Gson uses this no-argument constructor to create the instance before it assigns the fields.
     */
    public Fare() {
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDefault_fare() {
        return default_fare;
    }

    public double getFlag_down() {
        return flag_down;
    }

    public double getBase_price() {
        return base_price;
    }

    public double getMaximum_rate() {
        return maximum_rate;
    }

    public double getTime_included() {
        return time_included;
    }

    public double getDistance_included() {
        return distance_included;
    }

    public int getExtra_distance() {
        return extra_distance;
    }

    public double getPrice_extra_distance() {
        return price_extra_distance;
    }

    public double getExtra_time() {
        return extra_time;
    }

    public double getPrice_extra_time() {
        return price_extra_time;
    }

    public double getMinimum_speed_charge() {
        return minimum_speed_charge;
    }

    public double getStep_distance() {
        return step_distance;
    }

    public double getStep_price() {
        return step_price;
    }

    public boolean getRate_time_distance() {
        return rate_time_distance;
    }

    public String getDay_fare_start_time() {
        return day_fare_start_time;
    }

    public String getDay_fare_end_time() {
        return day_fare_end_time;
    }

    public String getNight_fare_start_time() {
        return night_fare_start_time;
    }

    public String getNight_fare_end_time() {
        return night_fare_end_time;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getCurrency_symbol() {
        return currency_symbol;
    }

    public String getMeasurement_name() {
        return measurement_name;
    }

    public String getRound() {
        return round;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes affect this fare; it is
     * null when the JSON had no "supplements" key.
     */
    public List<Supplement> getSupplements() {
        return supplements;
    }

    /**
     * Same as getSupplements: the stored list itself, or null when the key was absent.
     */
    public List<Extra> getExtras() {
        return extras;
    }

    /**
     * Reads in the exact order writeToParcel writes.
     */
    protected Fare(Parcel in) {
        // Each read consumes the next value in the parcel, so dropping or reordering one line
        // makes every later field take its neighbour's value or misread its bytes.
        type = in.readString();
        name = in.readString();
        default_fare = in.readString();
        flag_down = in.readDouble();
        base_price = in.readDouble();
        maximum_rate = in.readDouble();
        time_included = in.readDouble();
        distance_included = in.readDouble();
        extra_distance = in.readInt();
        price_extra_distance = in.readDouble();
        extra_time = in.readDouble();
        price_extra_time = in.readDouble();
        minimum_speed_charge = in.readDouble();
        step_distance = in.readDouble();
        step_price = in.readDouble();
        // The boolean travels as a single byte; any non-zero byte reads as true, which matches the
        // 1 that writeToParcel writes for true.
        rate_time_distance = in.readByte() != 0;
        day_fare_start_time = in.readString();
        day_fare_end_time = in.readString();
        night_fare_start_time = in.readString();
        night_fare_end_time = in.readString();
        symbol = in.readString();
        currency_symbol = in.readString();
        measurement_name = in.readString();
        round = in.readString();
        // A null list is written as null and read back as null.
        supplements = in.createTypedArrayList(Supplement.CREATOR);
        extras = in.createTypedArrayList(Extra.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(default_fare);
        dest.writeDouble(flag_down);
        dest.writeDouble(base_price);
        dest.writeDouble(maximum_rate);
        dest.writeDouble(time_included);
        dest.writeDouble(distance_included);
        dest.writeInt(extra_distance);
        dest.writeDouble(price_extra_distance);
        dest.writeDouble(extra_time);
        dest.writeDouble(price_extra_time);
        dest.writeDouble(minimum_speed_charge);
        dest.writeDouble(step_distance);
        dest.writeDouble(step_price);
        dest.writeByte((byte) (rate_time_distance ? 1 : 0));
        dest.writeString(day_fare_start_time);
        dest.writeString(day_fare_end_time);
        dest.writeString(night_fare_start_time);
        dest.writeString(night_fare_end_time);
        dest.writeString(symbol);
        dest.writeString(currency_symbol);
        dest.writeString(measurement_name);
        dest.writeString(round);
        // Writes the list length and then each element through its own writeToParcel, so the
        // constructor must read this list with Supplement.CREATOR at the same position.
        dest.writeTypedList(supplements);
        dest.writeTypedList(extras);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field by the exact name CREATOR when it unparcels a
     * Fare, for example from an Intent extra; newArray builds typed arrays of fares.
     */
    public static final Creator<Fare> CREATOR = new Creator<Fare>() {
        @Override
        public Fare createFromParcel(Parcel in) {
            return new Fare(in);
        }

        @Override
        public Fare[] newArray(int size) {
            return new Fare[size];
        }
    };
}
