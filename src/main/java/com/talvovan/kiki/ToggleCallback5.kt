/*
 * Singleton callback object; calling invoke does nothing at all.
 */
package com.talvovan.kiki

public object ToggleCallback5 : () -> Unit {
    override fun invoke() {

    }
}
