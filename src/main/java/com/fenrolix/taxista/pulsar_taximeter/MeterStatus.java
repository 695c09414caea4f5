/*
 * Immutable holder of the three raw status bytes, passed between components as a Parcelable;
 * nothing here decodes their bits.
 */
package com.fenrolix.taxista.pulsar_taximeter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Meter status report of the Pulsar taximeter (command 0x4A): data bytes 3 to 5 of the frame, kept
 * as sent.
 */
public class MeterStatus implements Parcelable {

    private final byte status1;
    private final byte status2;
    private final byte status3;

    public MeterStatus(byte status1, byte status2, byte status3) {
        this.status1 = status1;
        this.status2 = status2;
        this.status3 = status3;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written status1 to status3, and the Parcel constructor reads them in the same order, so
        // the two must change together.
        dest.writeByte(status1);
        dest.writeByte(status2);
        dest.writeByte(status3);
    }

    protected MeterStatus(Parcel in) {
        status1 = in.readByte();
        status2 = in.readByte();
        status3 = in.readByte();
    }

    /**
     * Android finds this by name when unpacking. Each rebuild reads the next three values from the
     * parcel.
     */
    public static final Parcelable.Creator<MeterStatus> CREATOR = new Parcelable.Creator<MeterStatus>() {
        @Override
        public MeterStatus createFromParcel(Parcel source) {
            return new MeterStatus(source);
        }

        @Override
        public MeterStatus[] newArray(int size) {
            return new MeterStatus[size];
        }
    };
}
