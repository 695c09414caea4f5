package com.fenrolix.taxista.pulsar_taximeter;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * Trip report of the Pulsar taximeter (command 0x4B), as cut by PulsarTaximeter.cmdReportTripData.
 * The fields stay as the meter sent them: right-aligned ASCII digits, padded with '0', spaces or
 * NULs, with the decimal point implied. MainActivity configures the meter with
 * configMeter(unit, 1), so the last digit is the decimal one: "00001255" reads 125.5. A field that
 * carries its own '.' or ',' is read as written.
 */
public class TripData implements Parcelable {

    /** Decimal places set by MainActivity's configMeter(..., 1). */
    private static final int DECIMALS = 1;

    private byte[] fare;
    private byte[] totalTax;
    private byte[] extras;
    private byte[] netTotal;
    private byte[] paidDistance;

    public TripData() {
    }

    public void setFare(byte[] fare) {
        this.fare = fare;
    }

    public void setTotalTax(byte[] totalTax) {
        this.totalTax = totalTax;
    }

    public void setExtras(byte[] extras) {
        this.extras = extras;
    }

    public void setNetTotal(byte[] netTotal) {
        this.netTotal = netTotal;
    }

    public void setPaidDistance(byte[] paidDistance) {
        this.paidDistance = paidDistance;
    }

    public double getFare() {
        return decode(fare);
    }

    public double getTotalTax() {
        return decode(totalTax);
    }

    public double getExtras() {
        return decode(extras);
    }

    public double getNetTotal() {
        return decode(netTotal);
    }

    /**
     * Reads one meter field; anything but digits and one decimal separator is padding. An empty
     * field reads 0.
     */
    private static double decode(byte[] field) {
        if (field == null) {
            return 0;
        }
        StringBuilder number = new StringBuilder();
        boolean hasPoint = false;
        for (byte b : field) {
            char c = (char) (b & 0xff);
            if (c >= '0' && c <= '9') {
                number.append(c);
            } else if ((c == '.' || c == ',') && !hasPoint) {
                number.append('.');
                hasPoint = true;
            }
        }
        if (number.length() == 0 || (hasPoint && number.length() == 1)) {
            return 0;
        }
        BigDecimal value = new BigDecimal(number.toString());
        return hasPoint ? value.doubleValue() : value.movePointLeft(DECIMALS).doubleValue();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(fare);
        dest.writeByteArray(totalTax);
        dest.writeByteArray(extras);
        dest.writeByteArray(netTotal);
        dest.writeByteArray(paidDistance);
    }

    protected TripData(Parcel in) {
        fare = in.createByteArray();
        totalTax = in.createByteArray();
        extras = in.createByteArray();
        netTotal = in.createByteArray();
        paidDistance = in.createByteArray();
    }

    public static final Parcelable.Creator<TripData> CREATOR = new Parcelable.Creator<TripData>() {
        @Override
        public TripData createFromParcel(Parcel source) {
            return new TripData(source);
        }

        @Override
        public TripData[] newArray(int size) {
            return new TripData[size];
        }
    };
}
