/*
 * Chat message payload; the MessageReceived constructors fill only their type's fields and leave
 * others null.
 */
package com.fenrolix.taxista.items

class MessageBody(
  val text: String?,
  val lat: String?,
  val lon: String?,
  val duration_ms: Int?,
  val url: String?
)
