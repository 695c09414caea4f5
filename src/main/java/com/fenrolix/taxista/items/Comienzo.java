/*
 * Holds a service's start date and time as the two raw strings from the JSON, with no parsing or
 * checking here, so a bad format only surfaces where they are combined. Either may be null when
 * the field is missing. Both travel through parcels with their service.
 */
package com.fenrolix.taxista.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Start of a service, JSON object "comienzo": date "dd/MM/yyyy" and time "HH:mm", kept as the
 * raw strings (Servicio_en_Curso parses them together). Parcelled inside Service.
 */
public class Comienzo implements Parcelable {

    @SerializedName("fecha_comienzo")
    private String fechaComienzo;
    @SerializedName("hora_comienzo")
    private String horaComienzo;

    public String getFechaComienzo() {
        return fechaComienzo;
    }

    public String getHoraComienzo() {
        return horaComienzo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The date is written before the time and the parcel constructor reads them in the same
        // order; both calls are paired and must be kept in step.
        dest.writeString(this.fechaComienzo);
        dest.writeString(this.horaComienzo);
    }

    protected Comienzo(Parcel in) {
        this.fechaComienzo = in.readString();
        this.horaComienzo = in.readString();
    }

    /**
     * Android calls this to rebuild instances and arrays of them when a parcel is read.
     */
    public static final Parcelable.Creator<Comienzo> CREATOR = new Parcelable.Creator<Comienzo>() {
        @Override
        public Comienzo createFromParcel(Parcel source) {
            return new Comienzo(source);
        }

        @Override
        public Comienzo[] newArray(int size) {
            return new Comienzo[size];
        }
    };
}
