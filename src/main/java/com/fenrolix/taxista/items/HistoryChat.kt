/*
 * One page of chat history (received messages, a total count and next_token), built with an empty
 * timestamp.
 */
package com.fenrolix.taxista.items

import com.google.gson.annotations.SerializedName

class HistoryChat(
  val items: ArrayList<MessageReceived>,
  val total: Int,
  @SerializedName("next_token")
  val nextToken: String?,
  event: String
) : MessageChat(
  event,
  ""
)
