package com.fenrolix.taxista.Utils

import android.content.Context
import androidx.annotation.StringRes

/**
 * Long toast from a string resource, for the Kotlin code of this package (Utility.longToast in Java).
 */
fun longToast(context: Context, @StringRes res: Int) {
    Utility.longToast(context, res)
}
