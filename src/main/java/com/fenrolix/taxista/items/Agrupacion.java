package com.fenrolix.taxista.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Agrupation (fleet group) of a service, JSON object "agrupation" and items of "agrupations".
 * The id stays a string as received; callers parse it. Parcelled inside Service and in the
 * "agrupations_array" extra.
 */
public class Agrupacion implements Parcelable {

    @SerializedName("id")
    private String id;
    @SerializedName("nombre")
    private String nombre;

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.nombre);
    }

    protected Agrupacion(Parcel in) {
        this.id = in.readString();
        this.nombre = in.readString();
    }

    public static final Parcelable.Creator<Agrupacion> CREATOR = new Parcelable.Creator<Agrupacion>() {
        @Override
        public Agrupacion createFromParcel(Parcel source) {
            return new Agrupacion(source);
        }

        @Override
        public Agrupacion[] newArray(int size) {
            return new Agrupacion[size];
        }
    };
}
