/*
 * Singleton no-argument callback whose invoke body is entirely empty.
 */
package com.talvovan.kiki

public object ToggleCallback3 : () -> Unit {
    override fun invoke() {

    }
}
