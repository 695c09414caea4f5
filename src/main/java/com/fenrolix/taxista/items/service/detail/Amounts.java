/*
 * Carries a service's money breakdown as strings, exactly as Gson reads them from the annotated
 * JSON keys, plus a list of extra charges. No arithmetic happens here, so the values stay as text.
 * Because it is Parcelable, it can be passed between Android components: writeToParcel flattens
 * the nine strings and then the list, and the Parcel constructor, reached through CREATOR, reads
 * them back in the same order.
 */
package com.fenrolix.taxista.items.service.detail;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrolix.taxista.items.ExtraNumeric;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Amounts implements Parcelable {

    @SerializedName("total")
    private String total;

    @SerializedName("amount")
    private String amount;

    @SerializedName("gateway")
    private String gateway;

    @SerializedName("toll")
    private String toll;

    @SerializedName("other_amount")
    private String otherAmount;

    @SerializedName("paid")
    private String paid;

    @SerializedName("pending")
    private String pending;

    @SerializedName("tip")
    private String tip;

    @SerializedName("total_amount_without_tip")
    private String totalAmountWithoutTip;

    /**
     * No annotation, so Gson reads it from the key "extras"; with no setter, only Gson or the
     * Parcel constructor fill it, and it stays null when the JSON lacks that key.
     */
    private ArrayList<ExtraNumeric.ExtraAmount> extras;

    public ArrayList<ExtraNumeric.ExtraAmount> getExtras() {
        return extras;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getToll() {
        return toll;
    }

    public void setToll(String toll) {
        this.toll = toll;
    }

    public String getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public String getPaid() {
        return paid;
    }

    public void setPaid(String paid) {
        this.paid = paid;
    }

    public String getPending() {
        return pending;
    }

    public void setPending(String pending) {
        this.pending = pending;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getTotalAmountWithoutTip() {
        return totalAmountWithoutTip;
    }

    public void setTotalAmountWithoutTip(String totalAmountWithoutTip) {
        this.totalAmountWithoutTip = totalAmountWithoutTip;
    }

    public Amounts() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract with the Parcel constructor below: adding, removing or
     * reordering a field in one without the other shifts every later value into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.total);
        dest.writeString(this.amount);
        dest.writeString(this.gateway);
        dest.writeString(this.toll);
        dest.writeString(this.otherAmount);
        dest.writeString(this.paid);
        dest.writeString(this.pending);
        dest.writeString(this.tip);
        dest.writeString(this.totalAmountWithoutTip);
        // A null list is written as a -1 count, which createTypedArrayList turns back into null,
        // so a missing extras list survives the round trip as null rather than empty.
        dest.writeTypedList(this.extras);
    }

    protected Amounts(Parcel in) {
        this.total = in.readString();
        this.amount = in.readString();
        this.gateway = in.readString();
        this.toll = in.readString();
        this.otherAmount = in.readString();
        this.paid = in.readString();
        this.pending = in.readString();
        this.tip = in.readString();
        this.totalAmountWithoutTip = in.readString();
        // Elements are rebuilt through ExtraAmount's own CREATOR, so that class must also write
        // and read its fields in matching order.
        this.extras = in.createTypedArrayList(ExtraNumeric.ExtraAmount.CREATOR);
    }

    public static final Creator<Amounts> CREATOR = new Creator<Amounts>() {
        @Override
        public Amounts createFromParcel(Parcel source) {
            return new Amounts(source);
        }

        @Override
        public Amounts[] newArray(int size) {
            return new Amounts[size];
        }
    };

    /**
     * Lists the nine string fields only; extras does not appear in the output.
     */
    @Override
    public String toString() {
        return "Amounts{" +
                "total='" + total + '\'' +
                ", amount='" + amount + '\'' +
                ", gateway='" + gateway + '\'' +
                ", toll='" + toll + '\'' +
                ", otherAmount='" + otherAmount + '\'' +
                ", paid='" + paid + '\'' +
                ", pending='" + pending + '\'' +
                ", tip='" + tip + '\'' +
                ", totalAmountWithoutTip='" + totalAmountWithoutTip + '\'' +
                '}';
    }
}
