/*
 * Holds the listener, so the alert's confirm button reaches its activity's toggle.
 */
package com.talvovan.kiki

/**
 * Calls toggle on the activity that owns the wrapped click listener.
 */
public class DisconnectNowCallback(private val listener: LineButtonClickListener) : () -> Unit {
    override fun invoke() {
        listener.activity.toggle()
    }
}
