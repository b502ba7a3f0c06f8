/*
 * Obtains the system VPN permission and then starts the service through Core.startService,
 * finishing itself on every path. It only acts when the stored service mode is "vpn". On a locked
 * device it waits for the user-present broadcast before asking. Both an already-granted permission
 * and a dialog result end in onActivityResult.
 */
package com.talvovan.kiki

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talvovan.kiki.preference.DataStore
import com.talvovan.kiki.utils.broadcastReceiver

class VpnRequestActivity : AppCompatActivity() {
    private var receiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any other mode closes the activity without touching the permission.
        if (DataStore.serviceMode != "vpn") {
            finish()
            return
        }
        val keyguardManager =
            ContextCompat.getSystemService(this, KeyguardManager::class.java)!!
        if (keyguardManager.isKeyguardLocked) {
            // Ask for VPN permission once the device is unlocked
            receiver = broadcastReceiver { _, _ -> request() }
            registerReceiver(receiver, IntentFilter(Intent.ACTION_USER_PRESENT))
        } else request()
    }

    private fun request() {
        // prepare returns null when permission is already held; the code then calls
        // onActivityResult directly with RESULT_OK, so both cases share one start path.
        val request = VpnService.prepare(this)
        if (request == null) onActivityResult(RESULT_PERMISSION, RESULT_OK, null)
        else startActivityForResult(request, RESULT_PERMISSION)
    }
    /**
     * The requestCode is not checked; any result other than RESULT_OK, including a cancelled
     * dialog, shows the denial toast and logs the returned intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) Core.startService()
        else {
            Toast.makeText(this, com.talvovan.kiki.core.R.string.vpn_permission_denied, Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().log("Failed to start VpnService from onActivityResult: $data")
        }
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is only set on the locked-device path, so the null-safe call skips
        // unregistering when nothing was registered.
        receiver?.run { unregisterReceiver(this) }
    }

    companion object {
        private const val RESULT_PERMISSION = 1
    }
}
