/*
 * Runs the VPN session. A start command reads the stored node profile, posts a foreground
 * notification, builds the interface and opens a Tunnel on it. Stop, revoke and destroy all go
 * through stopRunner. The tunnel field marks whether a session is live, so repeated start commands
 * do nothing and stopRunner can run more than once. Every step is published through
 * BaseService.state.
 */
package com.talvovan.kiki.bg

import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.talvovan.kiki.Core
import com.talvovan.kiki.R

import org.json.JSONObject

import java.net.InetAddress

/**
 * The VPN service: builds the interface for the node that CommUrlApi.switchNode stored, hands it
 * to the tunnel and reports Connecting → Connected; ACTION_STOP (Core.stopService), a revoke or
 * the service's end report Stopping → Stopped.
 */
class VpnService : android.net.VpnService() {
    companion object {
        const val ACTION_STOP = "com.talvovan.kiki.action.STOP"
        private const val NOTIFICATION_ID = 1
    }

    private var tunnel: Tunnel? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, or any action other than stop, starts a session only when none is live.
        if (intent?.action == ACTION_STOP) stopRunner()
        else if (tunnel == null) startRunner()
        // With START_NOT_STICKY, the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY
    }

    private fun startRunner() {
        BaseService.state = BaseService.State.Connecting
        // A missing preference falls back to an empty object, so optString returns "" and the host
        // check below stops the service at once.
        val profile = JSONObject(getSharedPreferences("com.talvovan.kiki", MODE_PRIVATE).getString("node_profile", null) ?: "{}")
        val configureIntent = PendingIntent.getActivity(this, 0,
            Intent(this, Core.configureClass.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE)
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, Core.CHANNEL_SERVICE)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(getText(R.string.service_vpn))
            .setContentText(profile.optString("name"))
            .setContentIntent(configureIntent)
            .build())
        // No node chosen yet: nothing to connect to.
        if (profile.optString("host").isEmpty()) return stopRunner()
        val fd = Builder()
            .setSession(profile.optString("name"))
            .setConfigureIntent(configureIntent)
            .setMtu(1500)
            .addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .establish()
        // getString runs only when host is non-empty, so the key is present here. A missing port
        // reads as 0.
        tunnel = Tunnel(fd, profile.getString("host"), profile.optInt("port"))
        BaseService.state = BaseService.State.Connected
    }

    private fun stopRunner() {
        BaseService.state = BaseService.State.Stopping
        tunnel?.close()
        tunnel = null
        stopForeground(true)
        stopSelf()
        BaseService.state = BaseService.State.Stopped
    }

    override fun onRevoke() = stopRunner()

    override fun onDestroy() {
        if (tunnel != null) stopRunner()
        super.onDestroy()
    }
}
