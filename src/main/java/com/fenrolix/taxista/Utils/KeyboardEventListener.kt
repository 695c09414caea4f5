/*
 * Reports whether the soft keyboard is showing by comparing the root view's height with the
 * window's visible display frame, and passes true or false to the callback. The constructor
 * reports the current state at once. A global-layout listener then re-checks after each layout
 * pass and calls back only when the state changes. The listener is registered on the activity's
 * content view and removed when the activity pauses.
 */
package com.fenrolix.taxista.Utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class KeyboardEventListener(
    private val activity: AppCompatActivity,
    private val callback: (Boolean) -> Unit
) : LifecycleObserver {
    private var rootView: View? = null
    private var prevValue: Boolean? = null

    // Must be initialized before the init block registers it
    private val listener: ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val isOpen = isKeyboardOpen
            // prevValue is set only here, so the first layout pass always dispatches, even if it
            // repeats the value already sent from init.
            if (prevValue == null || isOpen != prevValue) {
                prevValue = isOpen
                dispatchKeyboardEvent(isOpen)
            }
        }
    }

    init {
        rootView = activity.getRootView()
        dispatchKeyboardEvent(this.isKeyboardOpen)
        activity.lifecycle.addObserver(this)
        registerKeyboardListener()
    }

    private fun registerKeyboardListener() {
        activity.getRootView()
            .viewTreeObserver
            .addOnGlobalLayoutListener(listener)
    }

    private fun dispatchKeyboardEvent(isOpen: Boolean) {
        callback.invoke(isOpen)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onLifecyclePause() {
        unregisterKeyboardListener()
    }

    private fun unregisterKeyboardListener() {
        activity.getRootView()
            .viewTreeObserver
            .removeOnGlobalLayoutListener(listener)
    }

    /**
     * More than 200 dp of hidden height counts as open. For example, a 2000 px root with a 1200 px
     * visible frame at density 2.75 hides about 291 dp and reads as open, while a 66 px status bar
     * hides 24 dp and reads as closed. With no rootView the hidden height falls back to 0 and the
     * result is false.
     */
    val isKeyboardOpen: Boolean
        get() {
            val r = Rect()
            rootView?.getWindowVisibleDisplayFrame(r)
            val dm = activity.resources.displayMetrics
            val heightDiff = rootView?.rootView?.height?.minus((r.bottom - r.top)) // Hidden height in pixels
            val dp = heightDiff?.let { it / dm.density } // Pixels to dp
            return dp ?: 0f > 200
        }
}

fun Activity.getRootView(): View {
    return findViewById<View>(android.R.id.content)
}
