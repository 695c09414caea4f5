/*
 * Reply text with a deletion flag, defaulting to null and false.
 */
package com.fenrolix.taxista.items

data class RepliesChat(
  var reply: String? = null,
  var isDelete: Boolean = false
)
