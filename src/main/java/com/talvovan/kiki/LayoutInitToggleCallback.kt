package com.talvovan.kiki

/**
 * Calls toggle on the activity that owns the wrapped click listener.
 */
public class LayoutInitToggleCallback(private val listener: LayoutInitClickListener) : () -> Unit {
    override fun invoke() {
        listener.activity.toggle()
    }
}
