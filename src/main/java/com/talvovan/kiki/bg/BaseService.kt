/*
 * Holds one shared service state and pushes every assignment to a single optional listener.
 */
package com.talvovan.kiki.bg

/**
 * The VPN service's state. The service sets it on the main thread; stateListener (MainActivity)
 * hears every change there.
 */
object BaseService {
    enum class State { Idle, Connecting, Connected, Stopping, Stopped }

    var stateListener: ((State) -> Unit)? = null

    var state = State.Idle
        set(value) {
            // The value is stored before the callback, so a listener that reads state sees the new
            // value. Assigning the same value again still notifies.
            field = value
            stateListener?.invoke(value)
        }
}
