/*
 * Holds the same kind of money breakdown as float values decoded by Gson, along with a list of
 * ExtraNumeric entries, and can travel between Android components as a Parcelable. Besides plain
 * accessors, updateNumericAmounts merges a second instance into this one by keeping, field by
 * field, the larger of the two values for five of the components. writeToParcel and the Parcel
 * constructor, reached through CREATOR, must handle the nine floats and the list in the same
 * order.
 */
package com.fenrolix.taxista.items.service.detail;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrolix.taxista.items.ExtraNumeric;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NumericAmounts implements Parcelable {

    /**
     * Primitive floats: a key absent from the JSON leaves the field at 0.0f, so zero cannot be
     * told apart from missing.
     */
    @SerializedName("numeric_total")
    private float numericTotal;

    @SerializedName("numeric_amount")
    private float numericAmount;

    @SerializedName("numeric_gateway")
    private float numericGateway;

    @SerializedName("numeric_toll")
    private float numericToll;

    @SerializedName("numeric_other_amount")
    private float numericOtherAmount;

    @SerializedName("numeric_paid")
    private float numericPaid;

    @SerializedName("numeric_pending")
    private float numericPending;

    @SerializedName("numeric_tip")
    private float numericTip;

    @SerializedName("numeric_total_amount_without_tip")
    private float numericTotalAmountWithoutTip;

    /**
     * No annotation, so Gson fills it from the key "extras"; with no setter, it stays null unless
     * the JSON or a parcel supplies it.
     */
    private ArrayList<ExtraNumeric> extras;

    public ArrayList<ExtraNumeric> getExtras() {
        return extras;
    }

    public float getNumericTotal() {
        return numericTotal;
    }

    public void setNumericTotal(float numericTotal) {
        this.numericTotal = numericTotal;
    }

    public float getNumericAmount() {
        return numericAmount;
    }

    public void setNumericAmount(float numericAmount) {
        this.numericAmount = numericAmount;
    }

    public float getNumericGateway() {
        return numericGateway;
    }

    public void setNumericGateway(float numericGateway) {
        this.numericGateway = numericGateway;
    }

    public float getNumericToll() {
        return numericToll;
    }

    public void setNumericToll(float numericToll) {
        this.numericToll = numericToll;
    }

    public float getNumericOtherAmount() {
        return numericOtherAmount;
    }

    public void setNumericOtherAmount(float numericOtherAmount) {
        this.numericOtherAmount = numericOtherAmount;
    }

    public float getNumericPaid() {
        return numericPaid;
    }

    public void setNumericPaid(float numericPaid) {
        this.numericPaid = numericPaid;
    }

    public float getNumericPending() {
        return numericPending;
    }

    public void setNumericPending(float numericPending) {
        this.numericPending = numericPending;
    }

    public float getNumericTip() {
        return numericTip;
    }

    public void setNumericTip(float numericTip) {
        this.numericTip = numericTip;
    }

    public float getNumericTotalAmountWithoutTip() {
        return numericTotalAmountWithoutTip;
    }

    public void setNumericTotalAmountWithoutTip(float numericTotalAmountWithoutTip) {
        this.numericTotalAmountWithoutTip = numericTotalAmountWithoutTip;
    }

    /**
     * Raises amount, gateway, toll, other amount and tip to the incoming values where those are
     * strictly larger, and never lowers any of them. Total, paid, pending and total-without-tip
     * are left as they were and are not recomputed from the merged parts. For example, a toll of
     * 2.0 here and 3.5 in the argument becomes 3.5, while an incoming 1.0 keeps 2.0. A null
     * argument throws NullPointerException.
     */
    public void updateNumericAmounts(NumericAmounts numericAmounts) {
        // Comparisons with NaN are always false, so a NaN in the argument never replaces a value
        // here, and equal values cause no write.
        if (numericAmounts.getNumericAmount() > this.numericAmount) {
            setNumericAmount(numericAmounts.getNumericAmount());
        }
        if (numericAmounts.getNumericGateway() > this.numericGateway) {
            setNumericGateway(numericAmounts.getNumericGateway());
        }
        if (numericAmounts.getNumericToll() > this.numericToll) {
            setNumericToll(numericAmounts.getNumericToll());
        }
        if (numericAmounts.getNumericOtherAmount() > this.numericOtherAmount) {
            setNumericOtherAmount(numericAmounts.getNumericOtherAmount());
        }
        if (numericAmounts.getNumericTip() > this.numericTip) {
            setNumericTip(numericAmounts.getNumericTip());
        }
    }

    @Override
    public String toString() {
        return "NumericAmounts{" +
                "numericTotal=" + numericTotal +
                ", numericAmount=" + numericAmount +
                ", numericGateway=" + numericGateway +
                ", numericToll=" + numericToll +
                ", numericOtherAmount=" + numericOtherAmount +
                ", numericPaid=" + numericPaid +
                ", numericPending=" + numericPending +
                ", numericTip=" + numericTip +
                ", numericTotalAmountWithoutTip=" + numericTotalAmountWithoutTip +
                '}';
    }

    public NumericAmounts() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields go out in declaration order, which the Parcel constructor repeats; the primitives
     * cannot be null, so each is written as a plain float with no null marker.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.numericTotal);
        dest.writeFloat(this.numericAmount);
        dest.writeFloat(this.numericGateway);
        dest.writeFloat(this.numericToll);
        dest.writeFloat(this.numericOtherAmount);
        dest.writeFloat(this.numericPaid);
        dest.writeFloat(this.numericPending);
        dest.writeFloat(this.numericTip);
        dest.writeFloat(this.numericTotalAmountWithoutTip);
        // A null list is written as a -1 count and read back as null by createTypedArrayList, so
        // an absent extras list stays null after the round trip.
        dest.writeTypedList(this.extras);
    }

    protected NumericAmounts(Parcel in) {
        this.numericTotal = in.readFloat();
        this.numericAmount = in.readFloat();
        this.numericGateway = in.readFloat();
        this.numericToll = in.readFloat();
        this.numericOtherAmount = in.readFloat();
        this.numericPaid = in.readFloat();
        this.numericPending = in.readFloat();
        this.numericTip = in.readFloat();
        this.numericTotalAmountWithoutTip = in.readFloat();
        this.extras = in.createTypedArrayList(ExtraNumeric.CREATOR);
    }

    public static final Creator<NumericAmounts> CREATOR = new Creator<NumericAmounts>() {
        @Override
        public NumericAmounts createFromParcel(Parcel source) {
            return new NumericAmounts(source);
        }

        @Override
        public NumericAmounts[] newArray(int size) {
            return new NumericAmounts[size];
        }
    };
}
