/*
 * Carries one statistics report between Android components. An instance is created empty, filled
 * through the setters, then written to a parcel and rebuilt on the other side by the Parcel
 * constructor. The units flag and the totals are never interpreted here.
 */
package com.fenrolix.taxista.pulsar_taximeter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Statistics report of the Pulsar taximeter (command 0x4F), as cut by
 * PulsarTaximeter.cmdResponseMeterStats: the units flag and six 10-byte totals, kept as sent.
 */
public class MeterStats implements Parcelable {

    private byte milesOrKm;
    private byte[] totalFare;
    private byte[] totalExtras;
    private byte[] totalTax;
    private byte[] totalDistance;
    private byte[] totalPaidDistance;
    private byte[] totalTrips;

    public MeterStats() {
    }

    public void setMilesOrKm(byte milesOrKm) {
        this.milesOrKm = milesOrKm;
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes to that array show in this
     * report and in any parcel written afterwards.
     */
    public void setTotalFare(byte[] totalFare) {
        this.totalFare = totalFare;
    }

    public void setTotalExtras(byte[] totalExtras) {
        this.totalExtras = totalExtras;
    }

    public void setTotalTax(byte[] totalTax) {
        this.totalTax = totalTax;
    }

    public void setTotalDistance(byte[] totalDistance) {
        this.totalDistance = totalDistance;
    }

    public void setTotalPaidDistance(byte[] totalPaidDistance) {
        this.totalPaidDistance = totalPaidDistance;
    }

    public void setTotalTrips(byte[] totalTrips) {
        this.totalTrips = totalTrips;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out in this fixed order, and the Parcel constructor reads them back in the
        // same order. Adding, removing or reordering a field means changing both, or every later
        // field is read from the wrong place.
        dest.writeByte(milesOrKm);
        // A total that was never set is written as a null array, and createByteArray returns null
        // for it, so it comes back as null.
        dest.writeByteArray(totalFare);
        dest.writeByteArray(totalExtras);
        dest.writeByteArray(totalTax);
        dest.writeByteArray(totalDistance);
        dest.writeByteArray(totalPaidDistance);
        dest.writeByteArray(totalTrips);
    }

    protected MeterStats(Parcel in) {
        milesOrKm = in.readByte();
        totalFare = in.createByteArray();
        totalExtras = in.createByteArray();
        totalTax = in.createByteArray();
        totalDistance = in.createByteArray();
        totalPaidDistance = in.createByteArray();
        totalTrips = in.createByteArray();
    }

    /**
     * Android looks this field up by name to rebuild reports from a parcel; newArray only
     * allocates empty slots.
     */
    public static final Parcelable.Creator<MeterStats> CREATOR = new Parcelable.Creator<MeterStats>() {
        @Override
        public MeterStats createFromParcel(Parcel source) {
            return new MeterStats(source);
        }

        @Override
        public MeterStats[] newArray(int size) {
            return new MeterStats[size];
        }
    };
}
