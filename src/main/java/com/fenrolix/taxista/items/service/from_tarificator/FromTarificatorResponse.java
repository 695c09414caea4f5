/*
 * Carries a fare calculation result decoded by Gson: an id, an origin and destination, an amount
 * with its currency, a grouping id, the calculated fare, a passenger count, and a flag from the
 * JSON key fare_calculator_allow_edit_amounts. As a Parcelable, it is flattened by writeToParcel
 * and rebuilt by the Parcel constructor through CREATOR, and both must keep the same field order.
 * Origin, DestinationFare and FareResponse are written as nested Parcelables, so their own
 * CREATORs control how they are restored.
 */
package com.fenrolix.taxista.items.service.from_tarificator;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrolix.taxista.tarificador.model.DestinationFare;
import com.fenrolix.taxista.tarificador.model.FareResponse;
import com.fenrolix.taxista.tarificador.model.Origin;
import com.google.gson.annotations.SerializedName;

public class FromTarificatorResponse implements Parcelable {

    @SerializedName("id")
    private Integer id;

    @SerializedName("origin")
    private Origin origin;

    @SerializedName("destination")
    private DestinationFare destination;

    @SerializedName("amount")
    private Double amount;

    @SerializedName("currency")
    private String currency;

    @SerializedName("agrupation_id")
    private Integer agrupationId;

    @SerializedName("calculated_fare")
    private FareResponse calculated_fare;

    /**
     * Primitive boolean, so it is false when the JSON omits the key.
     */
    @SerializedName("fare_calculator_allow_edit_amounts")
    private boolean allowEditAmoun;

    /**
     * Primitive int, so it is 0 when the JSON omits passengers; a setter exists but no getter.
     */
    @SerializedName("passengers")
    private int numberPassengers;

    public boolean getAllowEditAmoun () { return allowEditAmoun; }

    public void setNumberPassengers (int numberPassengers) {

        this.numberPassengers = numberPassengers;
    }

    public void setCalculatedFare (FareResponse fareResponse) { calculated_fare = fareResponse; }

    public FareResponse getCalculatedFare () { return calculated_fare; }

    public Integer getId () { return id; }

    public void setId(Integer id) {
        this.id = id;
    }

    public Origin getOrigin() {
        return origin;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    public DestinationFare getDestination() {
        return destination;
    }

    public void setDestination(DestinationFare destination) {
        this.destination = destination;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Integer getAgrupationId() {
        return agrupationId;
    }

    public void setAgrupationId(Integer agrupationId) {
        this.agrupationId = agrupationId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue adds a type tag, so a null boxed Integer or Double is kept as null rather
        // than forced to 0.
        dest.writeValue(this.id);
        // writeParcelable stores the class name before the content, which lets readParcelable find
        // the matching CREATOR, and writes a null marker when the object is null.
        dest.writeParcelable(this.origin, flags);
        dest.writeParcelable(this.destination, flags);
        dest.writeValue(this.amount);
        dest.writeString(this.currency);
        dest.writeValue(this.agrupationId);
        dest.writeParcelable(this.calculated_fare, flags);
        dest.writeInt(this.numberPassengers);
        // The boolean goes out as a byte, 1 or 0, and the constructor maps any nonzero byte back
        // to true.
        dest.writeByte(this.allowEditAmoun ? (byte) 1 : (byte) 0);
    }

    public FromTarificatorResponse() {
    }

    protected FromTarificatorResponse(Parcel in) {
        // The casts succeed because readValue restores the same boxed types that writeValue
        // recorded above.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.origin = in.readParcelable(Origin.class.getClassLoader());
        this.destination = in.readParcelable(DestinationFare.class.getClassLoader());
        this.amount = (Double) in.readValue(Double.class.getClassLoader());
        this.currency = in.readString();
        this.agrupationId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.calculated_fare = in.readParcelable(FareResponse.class.getClassLoader());
        this.numberPassengers = in.readInt();
        this.allowEditAmoun = in.readByte() != 0;
    }

    public static final Creator<FromTarificatorResponse> CREATOR = new Creator<FromTarificatorResponse>() {
        @Override
        public FromTarificatorResponse createFromParcel(Parcel source) {
            return new FromTarificatorResponse(source);
        }

        @Override
        public FromTarificatorResponse[] newArray(int size) {
            return new FromTarificatorResponse[size];
        }
    };
}
