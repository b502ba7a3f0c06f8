/*
 * Checks that the manifest names ConfigBackupHelper as the backup agent, and that the agent, once
 * set up, registers a FileBackupHelper under the profile database key.
 */
package com.talvovan.kiki

import android.app.backup.BackupAgentHelper
import android.app.backup.FileBackupHelper


import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigBackupHelperTest {
    @Test
    fun manifestAgentRegistersDatabaseHelper() {
        val name = RuntimeEnvironment.getApplication().applicationInfo.backupAgentName
        assertEquals(ConfigBackupHelper::class.java.name, name)
        val agent = Robolectric.setupBackupAgent(Class.forName(name).asSubclass(BackupAgentHelper::class.java))
        // The registered helpers are not exposed, so the map is read by reflection from the
        // dispatcher's private mHelpers field.
        val helpers = agent.dispatcher.javaClass.getDeclaredField("mHelpers").apply { isAccessible = true }
            .get(agent.dispatcher) as Map<*, *>
        assertTrue(helpers["com.talvovan.kiki.database.profile"] is FileBackupHelper)
    }
}
