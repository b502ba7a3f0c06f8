/*
 * Holds the Application and the notification target class, both set once by init, and starts or
 * stops VpnService from anywhere in the app through them.
 */
package com.talvovan.kiki

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build

import androidx.core.content.ContextCompat

import com.talvovan.kiki.bg.VpnService

import kotlin.reflect.KClass

/**
 * App-wide entry points for the VPN service: started by VpnRequestActivity and BootReceiver,
 * stopped by MainActivity. configureClass is the activity the service notification opens.
 */
object Core {
    const val CHANNEL_SERVICE = "service-vpn"

    lateinit var app: Application
    lateinit var configureClass: KClass<out Any>

    fun init(app: Application, configureClass: KClass<out Any>) {
        // init must run before any other member, since app and configureClass are lateinit and
        // throw if read earlier. The channel must exist before the service posts its notification.
        this.app = app
        this.configureClass = configureClass
        updateNotificationChannels()
    }

    /**
     * From API 26 on, a service started this way must call startForeground soon after it starts.
     */
    fun startService() = ContextCompat.startForegroundService(app, Intent(app, VpnService::class.java))

    fun stopService() {
        // The stop is delivered to the service as a start command carrying ACTION_STOP.
        app.startService(Intent(app, VpnService::class.java).setAction(VpnService.ACTION_STOP))
    }

    /** Creates (or renames, after a locale change) the channel of the service notification. */
    fun updateNotificationChannels() {
        if (Build.VERSION.SDK_INT >= 26) {
            app.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_SERVICE, app.getText(R.string.service_vpn),
                    NotificationManager.IMPORTANCE_LOW))
        }
    }
}
