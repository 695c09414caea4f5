package com.fenrolix.taxista.items;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the position tracker to each position sent. Besides the send period it may carry, at
 * most one of each: the service the taxi is offered or running (its "status_code" tells which
 * screen it belongs to), an operator message to pop up, and a scheduled-service reminder.
 * Every part is optional.
 */
public class Position {

    /** Seconds until the next position; 0 or absent means the 10-second default. */
    @SerializedName("time_send_position_seconds")
    private int timeSendPositionSeconds;

    @SerializedName("service")
    private Service service;

    @SerializedName("pending_message")
    private PendingMessage pendingMessage;

    @SerializedName("schedule_reminder")
    private ScheduleReminder scheduleReminder;

    public int getTimeSendPositionSeconds() {
        return timeSendPositionSeconds;
    }

    public Service getService() {
        return service;
    }

    public PendingMessage getPendingMessage() {
        return pendingMessage;
    }

    public ScheduleReminder getScheduleReminder() {
        return scheduleReminder;
    }

    /**
     * An operator message not read yet; "mode" is "alert" for another taxi's alert, whose id is
     * "alert_id".
     */
    public static class PendingMessage {

        @SerializedName("id")
        private int id;
        @SerializedName("title")
        private String title;
        @SerializedName("body")
        private String body;
        /** dd/MM/yyyy, shown as sent. */
        @SerializedName("date")
        private String date;
        /** HH:mm, shown as sent. */
        @SerializedName("time")
        private String time;
        @SerializedName("reply")
        private boolean reply;
        @SerializedName("sender")
        private String sender;
        @SerializedName("mode")
        private String mode;
        @SerializedName("alert_id")
        private String alertId;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getDate() {
            return date;
        }

        public String getTime() {
            return time;
        }

        public boolean getReply() {
            return reply;
        }

        public String getSender() {
            return sender;
        }

        public String getMode() {
            return mode;
        }

        public String getAlertId() {
            return alertId;
        }
    }

    /**
     * Reminder of a scheduled service that is due soon.
     */
    public static class ScheduleReminder {

        @SerializedName("title")
        private String title;
        @SerializedName("body")
        private String body;

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
