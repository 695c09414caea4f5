package com.fenrolix.taxista.items;

import com.google.gson.annotations.SerializedName;

/**
 * Software-taximeter options of the taxi configuration. Each option is a boolean whose JSON name
 * is also its SessionManager key (getBooleanFields / getBooleanValue / setBoolean). The ts_show_*
 * options default to true, so a missing key shows its button; ts_hide_amount_calculation
 * (SessionManager.HIDE_CALCULATION) defaults to false.
 */
public class SoftwareTaximeterConfig {

    private static final String TS_SHOW_DOOR_TO_DOOR = "ts_show_door_to_door";
    private static final String TS_SHOW_HOLIDAY_EXTRA = "ts_show_holiday_extra";
    private static final String TS_SHOW_AIRPORT_FARE = "ts_show_airport_fare";
    private static final String TS_SHOW_TOLL = "ts_show_toll";
    private static final String TS_HIDE_AMOUNT_CALCULATION = "ts_hide_amount_calculation";

    private static final String[] BOOLEAN_FIELDS = {
            TS_SHOW_DOOR_TO_DOOR,
            TS_SHOW_HOLIDAY_EXTRA,
            TS_SHOW_AIRPORT_FARE,
            TS_SHOW_TOLL,
            TS_HIDE_AMOUNT_CALCULATION
    };

    @SerializedName(TS_SHOW_DOOR_TO_DOOR)
    private boolean ts_show_door_to_door = true;
    @SerializedName(TS_SHOW_HOLIDAY_EXTRA)
    private boolean ts_show_holiday_extra = true;
    @SerializedName(TS_SHOW_AIRPORT_FARE)
    private boolean ts_show_airport_fare = true;
    @SerializedName(TS_SHOW_TOLL)
    private boolean ts_show_toll = true;
    @SerializedName(TS_HIDE_AMOUNT_CALCULATION)
    private boolean ts_hide_amount_calculation = false;

    public SoftwareTaximeterConfig() {
    }

    public boolean get_ts_show_door_to_door() {
        return ts_show_door_to_door;
    }

    public boolean get_ts_show_holiday_extra() {
        return ts_show_holiday_extra;
    }

    public boolean get_ts_show_airport_fare() {
        return ts_show_airport_fare;
    }

    public boolean get_ts_show_toll() {
        return ts_show_toll;
    }

    /**
     * Names of all boolean options, in a fresh array. They are the JSON names and the
     * SessionManager keys.
     */
    public String[] getBooleanFields() {
        return BOOLEAN_FIELDS.clone();
    }

    /**
     * @throws IllegalArgumentException if the name is not one of getBooleanFields()
     */
    public boolean getBooleanValue(String fieldName) {
        switch (fieldName) {
            case TS_SHOW_DOOR_TO_DOOR:
                return ts_show_door_to_door;
            case TS_SHOW_HOLIDAY_EXTRA:
                return ts_show_holiday_extra;
            case TS_SHOW_AIRPORT_FARE:
                return ts_show_airport_fare;
            case TS_SHOW_TOLL:
                return ts_show_toll;
            case TS_HIDE_AMOUNT_CALCULATION:
                return ts_hide_amount_calculation;
            default:
                throw new IllegalArgumentException("Unknown software taximeter option: " + fieldName);
        }
    }

    /**
     * @throws IllegalArgumentException if the name is not one of getBooleanFields()
     */
    public void setBoolean(String fieldName, boolean value) {
        switch (fieldName) {
            case TS_SHOW_DOOR_TO_DOOR:
                ts_show_door_to_door = value;
                break;
            case TS_SHOW_HOLIDAY_EXTRA:
                ts_show_holiday_extra = value;
                break;
            case TS_SHOW_AIRPORT_FARE:
                ts_show_airport_fare = value;
                break;
            case TS_SHOW_TOLL:
                ts_show_toll = value;
                break;
            case TS_HIDE_AMOUNT_CALCULATION:
                ts_hide_amount_calculation = value;
                break;
            default:
                throw new IllegalArgumentException("Unknown software taximeter option: " + fieldName);
        }
    }
}
