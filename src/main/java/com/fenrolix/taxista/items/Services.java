/*
 * Holds a small status record that Gson maps from JSON: the enabled and closed flags, the boxed
 * rate and acceptation values, and a message. It only stores and returns values. The @Expose marks
 * matter only when Gson is built to require them, and every field carries one.
 */
package com.fenrolix.taxista.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Services{

    @SerializedName("enabled")
    @Expose
    private boolean enabled;
    /**
     * rate is a boxed Integer, so an absent or null "rate" key reads as null rather than 0, and
     * callers must check for null before unboxing it.
     */
    @SerializedName("rate")
    @Expose
    private Integer rate;
    @SerializedName("closed")
    @Expose
    private boolean closed;
    @SerializedName("acceptation")
    @Expose
    private Integer acceptation;
    @SerializedName("message")
    @Expose
    private String message;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getRate() {
        return rate;
    }

    public void setRate(Integer rate) {
        this.rate = rate;
    }

    public boolean getClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public Integer getAcceptation() {
        return acceptation;
    }

    public void setAcceptation(Integer acceptation) {
        this.acceptation = acceptation;
    }

    public String getMessage(){
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "Services{" +
                "enabled=" + enabled +
                ", rate=" + rate +
                ", closed=" + closed +
                ", acceptation=" + acceptation +
                ", message='" + message + '\'' +
                '}';
    }
}
