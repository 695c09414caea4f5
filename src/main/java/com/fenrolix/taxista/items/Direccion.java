/*
 * Holds a pickup address as text parts plus two double coordinates, filled by Gson from the JSON
 * field names shown. When latitude or longitude is missing it stays 0, the value that marks
 * coordinates as unset. Only the coordinates can be changed after creation, through their setters.
 * All six fields travel through parcels in a fixed order.
 */
package com.fenrolix.taxista.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Pickup address of a service, JSON object "direccion". Coordinates are doubles; 0 means unset
 * (callers skip navigation then). Parcelled inside Service.
 */
public class Direccion implements Parcelable {

    @SerializedName("calle")
    private String calle;
    @SerializedName("numero")
    private String numero;
    @SerializedName("piso")
    private String piso;
    @SerializedName("datos_extra")
    private String datosExtra;
    @SerializedName("latitud")
    private double latitud;
    @SerializedName("longitud")
    private double longitud;

    /**
     * The public no-argument constructor lets instances be made empty, with the strings null and
     * both coordinates 0 until set.
     */
    public Direccion() {
    }

    public String getCalle() {
        return calle;
    }

    public String getNumero() {
        return numero;
    }

    public String getPiso() {
        return piso;
    }

    public String getDatosExtra() {
        return datosExtra;
    }

    public double getLatitud() {
        return latitud;
    }

    /**
     * Only the coordinates have setters, so a located address can be given a position while its
     * text parts stay as received.
     */
    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The four strings go first and the two doubles after them; the parcel constructor must
        // read the same types in the same order, or the fields come back mismatched.
        dest.writeString(this.calle);
        dest.writeString(this.numero);
        dest.writeString(this.piso);
        dest.writeString(this.datosExtra);
        dest.writeDouble(this.latitud);
        dest.writeDouble(this.longitud);
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected Direccion(Parcel in) {
        this.calle = in.readString();
        this.numero = in.readString();
        this.piso = in.readString();
        this.datosExtra = in.readString();
        this.latitud = in.readDouble();
        this.longitud = in.readDouble();
    }

    /**
     * Android uses this to rebuild addresses, and arrays of them, from a parcel through the
     * protected constructor.
     */
    public static final Parcelable.Creator<Direccion> CREATOR = new Parcelable.Creator<Direccion>() {
        @Override
        public Direccion createFromParcel(Parcel source) {
            return new Direccion(source);
        }

        @Override
        public Direccion[] newArray(int size) {
            return new Direccion[size];
        }
    };
}
