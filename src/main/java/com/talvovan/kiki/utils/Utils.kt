/*
 * Turns a lambda into a BroadcastReceiver; onReceive passes its context and intent to the lambda.
 */
package com.talvovan.kiki.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

fun broadcastReceiver(callback: (Context, Intent) -> Unit): BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = callback(context, intent)
}
