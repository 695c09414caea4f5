/*
 * Log entry of a message, its parameters and an optional LogTaxi, serialized under message, extra
 * and taxi.
 */
package com.fenrolix.taxista.items

import com.google.gson.annotations.SerializedName

data class Logs(
    @SerializedName("message") var message: String,
    @SerializedName("extra") var parameters: ParameterConfigurarion,
    @SerializedName("taxi") var taxi: LogTaxi? = null
)
