package com.talvovan.kiki

/**
 * Does nothing; used as the alert's cancel-side callback.
 */
public object LayoutInitCallback1 : () -> Unit {
    override fun invoke() {

    }
}
