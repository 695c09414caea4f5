/*
 * Builds, sends and parses the framed packets of the taximeter's serial protocol, and leaves byte
 * transport to a subclass through readPacket and writePacket. A frame is STX, a command byte, a
 * data length, the data, an XOR check byte and ETX; sendCommand writes that layout and
 * checkValidPacket verifies it. The cmd methods wrap single commands: some only send, some also
 * wait for an ACK through readAck and then read a reply, and others decode a packet already
 * received into TripData, MeterStats, MeterStatus or StateChange. Several values travel as ASCII
 * digits, hence the adding or subtracting of 0x30.
 */
package com.fenrolix.taxista.pulsar_taximeter;

public abstract class PulsarTaximeter {

    public abstract byte[] readPacket();

    public abstract int writePacket(byte[] data);

    public abstract boolean connect();

    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;

    public static final byte CMD_REPORT_METER_TRIP_DATA = 0x4b;
    public static final byte CMD_PRINT_BLOCK = 0x45;
    public static final byte CMD_ACK = 0x5a;
    public static final byte CMD_ENABLE_DISABLE_METER = 0x47;
    public static final byte CMD_REPORT_METER_STATUS = 0x4a;
    public static final byte CMD_REQUEST_METER_STATUS = 0x49;
    public static final byte CMD_REQUEST_PRINTER_STATUS = 0x48;
    public static final byte CMD_METER_STATE_CHANGE = 0x41;
    public static final byte CMD_METER_FAILURE_STATE_CHANGE = 0x42;
    public static final byte CMD_REQUEST_METER_STATS = 0x4e;
    public static final byte CMD_REPORT_METER_STATS = 0x4f;
    public static final byte CMD_CLEAR_METER_STATS = 0x50;
    public static final byte CMD_REQUEST_METER_TRIP_DATA = 0x44;
    public static final byte CMD_LOAD_PRINT_DATA_TO_BUFFER = 0x6d;
    public static final byte CMD_PRINT_DATA_IN_BUFFER = 0x6e;
    public static final byte CMD_PRINT_CREDIT_CARD_RECEIPT = 0x4d;
    public static final byte CMD_REPORT_CREDIT_CARD_AUTH_NUMBER = 0x51;
    // Obtiene la tarifa actual del taxímetro, en formato ASCII.
    public static final byte CMD_REQUEST_CURRENT_METER_RATE = 0x61;
    public static final byte CMD_SET_METER_CONFIGURATION = 0x67;
    public static final byte CMD_SET_NEGOTIATED_FARE = 0x69;
    public static final byte CMD_SET_EXTRAS_AMOUNT = 0x70;

    public static final byte CMD_FLUSH_PRINT_DATA_FROM_BUFFER = 0x71;

    protected boolean _debug = false;

    public void enableDebug() {
        _debug = true;
    }

    public void disableDebug() {
        _debug = false;
    }

    /**
     * XORs bytes 0 through end-1, STX included. XOR of sign-extended Java bytes keeps the high
     * bits equal to bit 7 of the result, so the int compares correctly with a stored byte.
     * Example: 0x02, 0x5a, 0x01, 0x00 gives 0x59.
     */
    public int calculateBcc(byte[] packet, int end) {
        int bcc = packet[0];
        for (int i = 1; i < end; i++)
            bcc = bcc ^ packet[i];
        return bcc;
    }

    /**
     * Rejects null, fewer than 5 bytes, a wrong STX, a negative or overlong length byte, a wrong
     * check byte or a wrong ETX. Bytes after ETX are ignored, which suits the zero-padded buffers
     * from readPacket. Example: length byte 1 needs at least 6 bytes, with the check byte at index
     * 4 and ETX at index 5.
     */
    public boolean checkValidPacket(byte[] packet) {
        // Ck package
        if (packet == null)
            return false;
        if (packet.length == 0)
            return false;
        if (packet.length < 5)
            return false;
        // Check STX
        if (packet[0] != STX)
            return false;

        // Check declared data length fits in the packet
        if (packet[2] < 0 || packet.length < 3 + packet[2] + 2)
            return false;

        // Check BCC
        int bcc = calculateBcc(packet, 3 + packet[2]);
        if (packet[3 + packet[2]] != bcc)
            return false;

        // CHeck ETX
        if (packet[3 + packet[2] + 1] != ETX)
            return false;

        return true;
    }

    public boolean sendCommand(byte cmd, byte[] data) {

        int packetSize = 3 + data.length + 1 + 1;
        byte[] packet = new byte[packetSize];

        packet[0] = STX;
        packet[1] = cmd;
        packet[2] = (byte) data.length;

        for (int i = 0; i < data.length; i++)
            packet[3 + i] = data[i];

        // Checking the whole array gives the same result as stopping before the check byte,
        // because the check and ETX slots are still zero here and XOR with zero changes nothing.
        int bcc = calculateBcc(packet, packetSize);
        packet[3 + data.length] = (byte) bcc;
        packet[3 + data.length + 1] = ETX;

        if (_debug) {
            System.out.println("Packet content");
            for (int i = 0; i < packetSize; i++) {
                System.out.println(packet[i]);
            }
        }

        if (writePacket(packet) == 0)
            return false;

        return true;
    }

    /**
     * Only the STX and command bytes are checked; the length, check byte and ETX of the ACK are
     * not. A null from readPacket, which includes nothing having arrived yet, counts as no ACK.
     */
    public boolean readAck() {

        byte[] packet = readPacket();

        if (packet == null)
            return false;
        if (packet.length == 0)
            return false;
        if (packet[0] != STX)
            return false;
        if (packet[1] != CMD_ACK)
            return false;

        return true;
    }

    public boolean cmdSendAck() {
        if (!sendCommand(CMD_ACK, new byte[]{0x00})) {
            return false;
        }
        return true;
    }

    public boolean cmdRequestTripData() {
        if (!sendCommand(CMD_REQUEST_METER_TRIP_DATA, new byte[]{0x00})) {
            return false;
        }
        return true;
    }

    // Comando 4b
    public TripData cmdReportTripData(byte[] data) {
        // Fields are copied as raw bytes at fixed offsets: fare 8 bytes from 3, total tax 8 from
        // 11, extras 4 from 19, net total 8 from 23, paid distance 8 from 31. That needs at least
        // 39 bytes; the check byte is not verified here.
        if (data[1] != CMD_REPORT_METER_TRIP_DATA) {
            return null;
        }

        byte dataLength = data[2];

        if (dataLength < 0 || data.length < dataLength + 5)
            return null;

        if (data.length < 31 + 8)
            return null;

        TripData tripData = new TripData();

        byte[] fare = new byte[8];

        for (int i = 0; i < 8; i++)
            fare[i] = data[i + 3];
        tripData.setFare(fare);

        byte[] totalTax = new byte[8];

        for (int i = 0; i < 8; i++)
            totalTax[i] = data[i + 11];
        tripData.setTotalTax(totalTax);

        byte[] extras = new byte[4];

        for (int i = 0; i < 4; i++)
            extras[i] = data[i + 19];
        tripData.setExtras(extras);

        byte[] netTotal = new byte[8];

        for (int i = 0; i < 8; i++)
            netTotal[i] = data[i + 23];
        tripData.setNetTotal(netTotal);

        byte[] paidDistance = new byte[8];

        for (int i = 0; i < 8; i++)
            paidDistance[i] = data[i + 31];
        tripData.setPaidDistance(paidDistance);

        return tripData;
    }

    // Comando 45
    public boolean cmdPrintBlock(String message) {
        if (!sendCommand(CMD_PRINT_BLOCK, message.getBytes()))
            return false;

        if (!readAck())
            return false;

        return true;
    }

    // Comando 48
    public int cmdRequestPrinterStatus() {
        // Sends the request, waits for the ACK, then reads a second packet whose first data byte
        // is an ASCII digit, so '2' (0x32) yields 2. Any failure along the way yields -1.
        if (!sendCommand(CMD_REQUEST_PRINTER_STATUS, new byte[]{0x00}))
            return -1;

        if (!readAck())
            return -1;

        byte[] packet = readPacket();
        if (!checkValidPacket(packet))
            return -1;

        return packet[3] - 0x30;
    }

    // comando 47
    public boolean cmdEnableDisableMeter(boolean enable) {
        byte[] data = new byte[1];
        if (enable)
            data[0] = 0x01;
        else
            data[0] = 0x00;

        if (!sendCommand(CMD_ENABLE_DISABLE_METER, data))
            return false;

        return true;
    }

    // Comando 49
    public boolean cmdRequestMeterStatus() {
        if (!sendCommand(CMD_REQUEST_METER_STATUS, new byte[]{0x00}))
            return false;

        return true;
    }

    // Comando 4A
    public MeterStatus cmdReportMeterStatus(byte[] packet) {
        if (packet == null) {
            return null;
        }

        if (packet.length < 8)
            return null;

        // Passes the data bytes at indexes 3 to 5 as they are. The 8-byte minimum covers three
        // data bytes plus the five framing bytes, and nothing else in the frame is checked.
        return new MeterStatus(packet[3], packet[4], packet[5]);
    }

    // Comando 4E
    public boolean cmdRequestMeterStats() {
        if (!sendCommand(CMD_REQUEST_METER_STATS, new byte[]{0x00}))
            return false;
        return true;
    }

    // Comando 4F
    MeterStats cmdResponseMeterStats(byte[] data) {
        // After full frame validation, the unit byte at index 3 and six 10-byte fields at offsets
        // 4, 14, 24, 34, 44 and 54 are read, hence the 64-byte minimum.
        if (!checkValidPacket(data))
            return null;

        if (data.length < 54 + 10)
            return null;

        MeterStats stats = new MeterStats();

        stats.setMilesOrKm(data[3]);
        stats.setTotalFare(copyByteArray(data, 10, 4));
        stats.setTotalExtras(copyByteArray(data, 10, 14));
        stats.setTotalTax(copyByteArray(data, 10, 24));
        stats.setTotalDistance(copyByteArray(data, 10, 34));
        stats.setTotalPaidDistance(copyByteArray(data, 10, 44));
        stats.setTotalTrips(copyByteArray(data, 10, 54));

        return stats;
    }

    // Comando 50
    public boolean cmdClearMeterStats() {
        if (!sendCommand(CMD_CLEAR_METER_STATS, new byte[]{0x00})) {
            return false;
        }
        if (!readAck())
            return false;

        return true;
    }

    // Comando 61
    public int cmdRequestCurrentMeterRate() {
        // Same exchange as cmdRequestPrinterStatus: ACK first, then a reply whose digit at index 3
        // becomes the rate, or -1 on any failure.
        if (!sendCommand(CMD_REQUEST_CURRENT_METER_RATE, new byte[]{0x00})) {
            return -1;
        }

        if (!readAck())
            return -1;

        byte[] packet = readPacket();

        if (!checkValidPacket(packet))
            return -1;

        return packet[3] - 0x30;
    }

    // Comando 67

    public boolean cmdSetMeterConfiguration(int fare, int distance) {
        // Both values go out as ASCII digits, so 1 and 2 are sent as 0x31 and 0x32.
        if (!sendCommand(CMD_SET_METER_CONFIGURATION, new byte[]{
                (byte) (fare + 0x30), (byte) (distance + 0x30)})) {
            return false;
        }
        return true;
    }

    // Comando 69
    public boolean cmdSetNegotiatedFare(int value) {

        byte[] payload = new byte[4];
        // Big-endian over four bytes: 1000 (0x000003E8) becomes 00 00 03 E8.
        payload[0] = (byte) ((value & 0xff000000) >> 24);
        payload[1] = (byte) ((value & 0x00ff0000) >> 16);
        payload[2] = (byte) ((value & 0x0000ff00) >> 8);
        payload[3] = (byte) ((value & 0x000000ff) >> 0);

        if (!sendCommand(CMD_SET_NEGOTIATED_FARE, payload))
            return false;

        if (!readAck())
            return false;

        return true;
    }

    // Comando 70
    public boolean cmdSetExtrasAmount(int value) {

        byte[] payload = new byte[3];
        // Little-endian over three bytes, so any bits above the 24th are dropped: 1000 becomes E8
        // 03 00.
        payload[0] = (byte) ((value & 0x0000ff) >> 0);
        payload[1] = (byte) ((value & 0x00ff00) >> 8);
        payload[2] = (byte) ((value & 0xff0000) >> 16);

        if (!sendCommand(CMD_SET_EXTRAS_AMOUNT, payload)) {
            return false;
        }
        if (!readAck())
            return false;

        return true;
    }

    public StateChange readStateChange() {

        byte[] packet = readPacket();

        if (packet == null)
            return null;

        // The ACK goes out for every packet read, before its command is examined, including
        // packets that are neither kind of state change.
        cmdSendAck();// enviar ack

        StateChange stateChange = null;

        // Other commands leave stateChange null. The ASCII digit at index 3 becomes either the
        // state or the failure code, with -1 in the slot that is not used.
        switch (packet[1]) {

            case CMD_METER_STATE_CHANGE:
                stateChange = new StateChange(packet[3] - 0x30, false, -1);
                break;
            case CMD_METER_FAILURE_STATE_CHANGE:
                stateChange = new StateChange(-1, true, packet[3] - 0x30);
                break;
        }

        return stateChange;
    }

    /**
     * Copies chunkSize bytes starting at offset; callers must keep offset + chunkSize within
     * source.
     */
    private byte[] copyByteArray(byte[] source, int chunkSize, int offset) {
        byte[] value = new byte[chunkSize];

        for (int i = 0; i < chunkSize; i++)
            value[i] = source[i + offset];

        return value;
    }
}
