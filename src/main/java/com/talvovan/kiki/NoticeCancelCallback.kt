/*
 * Supplies a callback that runs no code when it is called.
 */
package com.talvovan.kiki

/**
 * Does nothing; used as the notice alert's cancel-side callback.
 */
public object NoticeCancelCallback : () -> Unit {
    override fun invoke() {

    }
}
