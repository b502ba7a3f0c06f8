/*
 * Checks which boot broadcast starts the VPN service, depending on the stored
 * DataStore.directBootAware flag. Each broadcast goes through the receiver declared in the
 * manifest. The next service started on the application shadow is then inspected.
 */
package com.talvovan.kiki

import android.content.Intent
import android.os.Looper


import com.talvovan.kiki.bg.VpnService
import com.talvovan.kiki.preference.DataStore

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The boot broadcasts (through the manifest's receiver) that started the VPN service. */
    private fun startingBroadcasts(directBootAware: Boolean): List<String> {
        DataStore.directBootAware = directBootAware
        // Both broadcasts are sent in order in one call. filter keeps those after which VpnService
        // was the next started service. Robolectric removes a service from its list once
        // nextStartedService returns it, so a start is not counted twice.
        return listOf(Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_BOOT_COMPLETED).filter {
            app.sendBroadcast(Intent(it))
            // Draining the main looper runs the queued onReceive before the service start is
            // checked.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedService?.component?.className == VpnService::class.java.name
        }
    }

    @Test
    fun startsAfterUnlockByDefault() {
        assertEquals(listOf(Intent.ACTION_BOOT_COMPLETED), startingBroadcasts(false))
    }

    @Test
    fun startsOnLockedBootWhenDirectBootAware() {
        assertEquals(listOf(Intent.ACTION_LOCKED_BOOT_COMPLETED), startingBroadcasts(true))
    }
}
