/*
 * Message tied to a latitude/longitude, with a reason that defaults to empty.
 */
package com.fenrolix.taxista.items

data class Event(
  var message: String,
  var latitude: Double,
  var longitude: Double,
  var reason: String? = ""
)
