/*
 * Base of the chat payloads, holding the event name and a mutable timestamp.
 */
package com.fenrolix.taxista.items

open class MessageChat(
  val event: String,
  var timestamp: String
)
