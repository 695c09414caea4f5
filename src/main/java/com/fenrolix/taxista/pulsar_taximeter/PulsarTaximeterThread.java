/*
 * Runs the taximeter link on its own thread: connect opens the Bluetooth connection and reports
 * the outcome, and run polls for incoming packets, turns the recognised ones into Handler messages
 * and acknowledges them. Commands are sent from the caller's thread through the wrapper methods,
 * while run does the reading, so replies to those commands reach callers as messages from run, not
 * as return values. Enable and disable requests made while disconnected are held in flags and
 * replayed by the next connect.
 */
package com.fenrolix.taxista.pulsar_taximeter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenrolix.taxista.Utils.Log;

public class PulsarTaximeterThread extends Thread {

    /**
     * Null when the no-argument constructor is used; run then only keeps sleeping.
     */
    public AndroidPulsarTaximeter _taximeter;
    private Handler _stateChangeHandler;
    private Handler _connectedHandler;
    private Handler _reportTripDataHandler;
    private Handler _reportStatsHandler;
    private Handler _reportStatusHandler;
    // Set by connect on another thread and polled by run.
    private volatile boolean _connected;
    /**
     * Pending requests set while disconnected; connect replays and clears both flags.
     */
    private boolean _enableTaximeter;
    private boolean _disableTaximeter;
    private byte[] _lastPacket;

    /**
     * Leaves _taximeter and _connectedHandler null, so this instance never reads packets.
     */
    public PulsarTaximeterThread() {
        super();
        _lastPacket = null;
        _connected = false;
        _reportTripDataHandler = null;
        _stateChangeHandler = null;
        _reportStatsHandler = null;
        _disableTaximeter = false;
    }

    public PulsarTaximeterThread(Handler connectedHandler) {
        super();
        _taximeter = new AndroidPulsarTaximeter();
        _connectedHandler = connectedHandler;
    }

    public void setReportTripDataHandler(Handler handler) {
        _reportTripDataHandler = handler;
    }

    public void setStateChangeHandler(Handler handler) {
        _stateChangeHandler = handler;
    }

    public void setReportStatsHandler(Handler handler) {
        _reportStatsHandler = handler;
    }

    public void setReportStatusHandler(Handler handler) {
        _reportStatusHandler = handler;
    }

    /**
     * Drops any previous link first, so calling this again reconnects. The result goes to
     * _connectedHandler as a boolean under "STATUS" whether or not the connection succeeded, and
     * the call blocks the calling thread during the socket connect.
     */
    public void connect(String macAddress) {
        _taximeter.disconnect();
        _connected = _taximeter.connect(macAddress);
        Message message = new Message();
        Bundle data = new Bundle();
        data.putBoolean("STATUS", _connected);
        message.setData(data);
        _connectedHandler.sendMessage(message);

        // A pending disable is replayed before a pending enable, so if both were requested the
        // enable is sent last.
        if (_disableTaximeter) {
            disableTaximeter();
            _disableTaximeter = false;
        }

        if (_enableTaximeter) {
            enableTaximeter();
            _enableTaximeter = false;
        }
    }

    public boolean isConnected() {
        return _connected;
    }

    public void enableTaximeter() {
        if (!isConnected()) {
            _enableTaximeter = true;
        } else {
            _taximeter.cmdEnableDisableMeter(true);
        }
    }

    public void disableTaximeter() {
        if (!isConnected()) {
            _disableTaximeter = true;
        } else {
            _disableTaximeter = false;
            _taximeter.cmdEnableDisableMeter(false);
        }
    }

    public void requestMeterStatus() {
        _taximeter.cmdRequestMeterStatus();
    }

    public void requestMeterStats() {
        _taximeter.cmdRequestMeterStats();
    }

    public void configMeter(int measureUnit, int decimalPosition) {
        _taximeter.cmdSetMeterConfiguration(measureUnit, decimalPosition);
    }

    public void requestTripData() {

        if (!isConnected())
            return;

        _taximeter.cmdRequestTripData();
    }

    public void clearMeterStats() {
        // Only sent: the meter's ACK is read by run, the one reader of the stream.
        _taximeter.sendCommand(PulsarTaximeter.CMD_CLEAR_METER_STATS, new byte[]{0x00});
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Polling goes on; nothing stops this thread.
        }
    }

    @Override
    public void run() {
        Message message;
        Bundle data;
        byte[] packet;
        while (true) {

            // Until connected, and while nothing is pending, the loop waits a moment between checks.
            if ((_taximeter == null) || !_connected || (packet = _taximeter.readPacket()) == null) {
                pause();
                continue;
            }

            // Frames that fail validation are dropped with no ACK and no message.
            if (!_taximeter.checkValidPacket(packet))
                continue;

            message = new Message();
            data = new Bundle();

            // The command byte goes in message.what so that one Handler can tell packet kinds
            // apart.
            message.what = packet[1];

            switch (packet[1]) {

                case PulsarTaximeter.CMD_METER_STATE_CHANGE:
                    // The state byte is passed raw, still an ASCII digit, unlike readStateChange,
                    // which subtracts 0x30.
                    data.putByte("STATUS", packet[3]);
                    message.setData(data);
                    if (_stateChangeHandler != null) {
                        _stateChangeHandler.sendMessage(message);
                    }
                    Log.d("BT", "Packet read");
                    break;

                case PulsarTaximeter.CMD_REPORT_METER_STATUS:
                    MeterStatus meterStatus = _taximeter
                            .cmdReportMeterStatus(packet);
                    if (meterStatus != null) {
                        data.putParcelable("STATUS", meterStatus);
                        message.setData(data);
                        if (_reportStatusHandler != null)
                            _reportStatusHandler.sendMessage(message);
                    }
                    break;
                case PulsarTaximeter.CMD_REPORT_METER_TRIP_DATA:
                    TripData tripData = _taximeter.cmdReportTripData(packet);
                    if (tripData != null) {
                        data.putParcelable("STATUS", tripData);
                        message.setData(data);
                        if (_reportTripDataHandler != null)
                            _reportTripDataHandler.sendMessage(message);
                    }
                    break;
                case PulsarTaximeter.CMD_REPORT_METER_STATS:
                    MeterStats meterStats = _taximeter
                            .cmdResponseMeterStats(packet);
                    if (meterStats != null) {
                        data.putParcelable("STATS", meterStats);
                        message.setData(data);
                        if (_reportStatsHandler != null)
                            _reportStatsHandler.sendMessage(message);
                    }
                    break;
            }

            _lastPacket = packet;

            // Every valid packet except an ACK gets an ACK back, including commands with no case
            // above. Not answering ACKs keeps the two sides from acknowledging each other without
            // end.
            if (packet[1] != PulsarTaximeter.CMD_ACK) {
                _taximeter.cmdSendAck();
            }
        }
    }

}
