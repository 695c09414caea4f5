/*
 * Acknowledgement of a client-sent chat message, pairing its client_message_id and status with the
 * MessageChat event and timestamp.
 */
package com.fenrolix.taxista.items

import com.google.gson.annotations.SerializedName

class AckChat(
  @SerializedName("client_message_id")
  val clientMessageId: String,
  @SerializedName("status")
  val status: String,
  event: String,
  timestamp: String
) : MessageChat(
  event,
  timestamp
)
