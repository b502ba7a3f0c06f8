/*
 * Singleton no-argument function whose invocation does nothing at all.
 */
package com.talvovan.kiki

public object InitAppCallback3 : () -> Unit {
    override fun invoke() {

    }
}
