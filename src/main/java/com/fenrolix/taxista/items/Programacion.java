/*
 * Carries a date and time pair, fecha and hora, as strings filled by Gson from the matching JSON
 * keys, and passes it between Android components as a Parcelable rebuilt through CREATOR. No
 * parsing or validation happens here, and toString prints both values quoted.
 */
package com.fenrolix.taxista.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Programacion implements Parcelable {

    @SerializedName("fecha")
    private String fecha;
    @SerializedName("hora")
    private String hora;


    public String getFecha() {
        return fecha;
    }


    public void setFecha(String fecha) {
        this.fecha = fecha;
    }


    public String getHora() {
        return hora;
    }


    public void setHora(String hora) {
        this.hora = hora;
    }


    public Programacion() {
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString( this.fecha );
        dest.writeString( this.hora );
    }


    /**
     * Reads fecha then hora, matching writeToParcel; both are strings, so swapping either side's
     * order would silently exchange date and hour instead of failing.
     */
    protected Programacion(Parcel in) {
        this.fecha = in.readString();
        this.hora = in.readString();
    }


    public static final Parcelable.Creator<Programacion> CREATOR = new Parcelable.Creator<Programacion>() {
        @Override
        public Programacion createFromParcel(Parcel source) {
            return new Programacion( source );
        }


        @Override
        public Programacion[] newArray(int size) {
            return new Programacion[size];
        }
    };


    @Override
    public String toString() {
        return "Programacion{" +
                "fecha='" + fecha + '\'' +
                ", hora='" + hora + '\'' +
                '}';
    }
}
