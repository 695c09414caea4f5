/*
 * Wraps an optional Stop, serialized under the capitalized key "Stop".
 */
package com.fenrolix.taxista.items

import com.fenrolix.taxista.items.stops.Stop
import com.google.gson.annotations.SerializedName

data class LogTaxi(@SerializedName("Stop") var stop: Stop? = null)
