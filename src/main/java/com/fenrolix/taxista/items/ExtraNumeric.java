package com.fenrolix.taxista.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One extra charge of a service in numeric form, item of "numeric_amounts.extras": a label and
 * its value. Parcelled in NumericAmounts. {@link ExtraAmount} is the display form used in
 * "amounts.extras".
 */
public class ExtraNumeric implements Parcelable {

    @SerializedName("label")
    private String label;
    @SerializedName("value")
    private float value;

    public String getLabel() {
        return label;
    }

    public float getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeFloat(this.value);
    }

    protected ExtraNumeric(Parcel in) {
        this.label = in.readString();
        this.value = in.readFloat();
    }

    public static final Creator<ExtraNumeric> CREATOR = new Creator<ExtraNumeric>() {
        @Override
        public ExtraNumeric createFromParcel(Parcel source) {
            return new ExtraNumeric(source);
        }

        @Override
        public ExtraNumeric[] newArray(int size) {
            return new ExtraNumeric[size];
        }
    };

    /**
     * One extra charge as formatted text, item of "amounts.extras": a label and its value string
     * (an empty value means the screens skip the row). Parcelled in Amounts.
     */
    public static class ExtraAmount implements Parcelable {

        @SerializedName("label")
        private String label;
        @SerializedName("value")
        private String value;

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.label);
            dest.writeString(this.value);
        }

        protected ExtraAmount(Parcel in) {
            this.label = in.readString();
            this.value = in.readString();
        }

        public static final Creator<ExtraAmount> CREATOR = new Creator<ExtraAmount>() {
            @Override
            public ExtraAmount createFromParcel(Parcel source) {
                return new ExtraAmount(source);
            }

            @Override
            public ExtraAmount[] newArray(int size) {
                return new ExtraAmount[size];
            }
        };
    }
}
