package com.fenrolix.taxista.notifications.token_update.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST taxi/fcm_token. The reply code is kept as a string (see Tags).
 */
public class NotificationResponse {

    @SerializedName("code")
    private String code;

    public String getCode() {
        return code;
    }
}
