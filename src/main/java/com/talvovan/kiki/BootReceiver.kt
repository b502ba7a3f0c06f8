/*
 * Starts the service after the device boots. DataStore.directBootAware picks which broadcast acts:
 * the locked-boot broadcast when it is true, the normal boot broadcast when it is false. So with
 * an unchanged setting only one of the two starts it.
 */
package com.talvovan.kiki

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.talvovan.kiki.preference.DataStore

class BootReceiver : BroadcastReceiver() {

    companion object {
        private val componentName by lazy { ComponentName(Core.app, BootReceiver::class.java) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> if (!DataStore.directBootAware) Core.startService()
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> if (DataStore.directBootAware) Core.startService()
        }
    }
}
