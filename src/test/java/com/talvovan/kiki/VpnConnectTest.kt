/*
 * Tests connecting to the VPN. With consent already granted, VpnRequestActivity asks for the
 * service to start. The test runs the service by hand, it reports Connected to the main activity,
 * and toggling stops it. With consent refused, a toast shows and no service starts.
 */
package com.talvovan.kiki

import android.app.Activity
import android.content.Intent
import android.os.Looper

import com.talvovan.kiki.bg.BaseService
import com.talvovan.kiki.bg.VpnService

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnConnectTest : PageTests() {
    @After
    fun resetServiceState() {
        // BaseService.state is static, so it is reset after each test to keep one test's state out
        // of the next.
        BaseService.state = BaseService.State.Idle
    }

    @Test
    fun consentGrantedConnectsThenDisconnects() {
        // A node is stored before launch so there is one to connect to.
        CommUrlApi.switchNode(app, """{"id":1,"name":"Test","host":"127.0.0.1","port":8388}""")
        val main = launch().get()
        // A null prepare result means consent was already given, so no consent screen is started.
        ShadowVpnService.setPrepareResult(null)
        Robolectric.buildActivity(VpnRequestActivity::class.java).setup()
        // Robolectric only records started services, so the requested one is taken from the queue
        // and created by hand with start id 1.
        val service = Robolectric.buildService(VpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BaseService.State.Connected, main.state)
        // The service runs in the foreground, with its notification on CHANNEL_SERVICE.
        assertEquals(Core.CHANNEL_SERVICE, shadowOf(service.get()).lastForegroundNotification.channelId)

        main.toggle()
        // The toggle asks for another start, which goes to the same service as start id 2 and
        // makes it stop itself.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BaseService.State.Stopped, main.state)
        assertEquals(true, shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun consentRefusedShowsToast() {
        // A non-null result means consent is still needed, so the activity starts this intent for
        // a result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val activity = Robolectric.buildActivity(VpnRequestActivity::class.java).setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        // A cancelled consent result stands for the user refusing consent.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(com.talvovan.kiki.core.R.string.vpn_permission_denied), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }
}
