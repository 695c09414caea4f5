package com.fenrolix.taxista.activities.photoService.adapters

import android.view.View

/**
 * What an adapter tells its screen: taps and long presses on an item, and whether the list has
 * any item left.
 */
interface InterfaceAdapter<T> {

    fun onItemClick(item: T, position: Int, v: View?)

    fun onItemLongClick(item: T, position: Int)

    fun onExistsData(exists: Boolean)
}
