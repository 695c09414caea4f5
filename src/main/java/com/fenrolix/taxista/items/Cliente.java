/*
 * Carries a customer's name and phone exactly as the JSON holds them, with no checks, so either
 * may be null. The same two strings travel through Android parcels along with the service that
 * owns them.
 */
package com.fenrolix.taxista.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Customer of a service, JSON object "cliente". Parcelled inside Service.
 */
public class Cliente implements Parcelable {

    @SerializedName("nombre")
    private String nombre;
    @SerializedName("telefono")
    private String telefono;

    public String getNombre() {
        return nombre;
    }

    public String getTelefono() {
        return telefono;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name must be written before the phone because the parcel constructor reads them back
        // in that order; changing one side alone would swap the fields.
        dest.writeString(this.nombre);
        dest.writeString(this.telefono);
    }

    protected Cliente(Parcel in) {
        this.nombre = in.readString();
        this.telefono = in.readString();
    }

    /**
     * Android uses this to rebuild customers, singly or as arrays, when a parcel is read.
     */
    public static final Parcelable.Creator<Cliente> CREATOR = new Parcelable.Creator<Cliente>() {
        @Override
        public Cliente createFromParcel(Parcel source) {
            return new Cliente(source);
        }

        @Override
        public Cliente[] newArray(int size) {
            return new Cliente[size];
        }
    };
}
