package com.talvovan.kiki

/**
 * Does nothing; used wherever a () -> Unit callback is required.
 */
public object InitAppCallback1 : () -> Unit {
    override fun invoke() {

    }
}
