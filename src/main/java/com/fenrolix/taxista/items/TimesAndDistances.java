package com.fenrolix.taxista.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Estimated distance and time of a service, JSON object "times_and_distances": from the taxi to
 * the pickup ("to_origin") and from the pickup to the destination ("to_destination"). Either may
 * be null. Parcelled inside Service.
 */
public class TimesAndDistances implements Parcelable {

    @SerializedName("to_origin")
    private DistanceInformation toOrigin;
    @SerializedName("to_destination")
    private DistanceInformation toDestination;

    public DistanceInformation getToOrigin() {
        return toOrigin;
    }

    public DistanceInformation getToDestination() {
        return toDestination;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.toOrigin, flags);
        dest.writeParcelable(this.toDestination, flags);
    }

    protected TimesAndDistances(Parcel in) {
        this.toOrigin = in.readParcelable(DistanceInformation.class.getClassLoader());
        this.toDestination = in.readParcelable(DistanceInformation.class.getClassLoader());
    }

    public static final Parcelable.Creator<TimesAndDistances> CREATOR = new Parcelable.Creator<TimesAndDistances>() {
        @Override
        public TimesAndDistances createFromParcel(Parcel source) {
            return new TimesAndDistances(source);
        }

        @Override
        public TimesAndDistances[] newArray(int size) {
            return new TimesAndDistances[size];
        }
    };
}
