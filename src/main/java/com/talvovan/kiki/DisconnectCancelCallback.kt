/*
 * A shared no-op callback for the disconnect alert's cancel button.
 */
package com.talvovan.kiki

/**
 * Does nothing; used as the alert's cancel-side callback.
 */
public object DisconnectCancelCallback : () -> Unit {
    override fun invoke() {

    }
}
