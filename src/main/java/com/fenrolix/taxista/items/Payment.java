package com.fenrolix.taxista.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Payment method of a service, JSON object "payment_method". Only tells electronic payment from
 * cash; a missing key reads as cash. Parcelled inside Service.
 */
public class Payment implements Parcelable {

    @SerializedName("electronic_payment")
    private boolean electronicPayment;

    public boolean isElectronicPayment() {
        return electronicPayment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.electronicPayment ? 1 : 0));
    }

    protected Payment(Parcel in) {
        this.electronicPayment = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Payment> CREATOR = new Parcelable.Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel source) {
            return new Payment(source);
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };
}
