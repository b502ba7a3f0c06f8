/*
 * Adds the profile and config databases to Android backup under one key. FileBackupHelper paths
 * are relative to the files directory, hence the ../databases prefix.
 */
package com.talvovan.kiki

import android.app.backup.BackupAgentHelper
import android.app.backup.FileBackupHelper

class ConfigBackupHelper : BackupAgentHelper() {
    override fun onCreate() {
        val profileHelper = FileBackupHelper(this, "../databases/profile.db","../databases/config.db")
        addHelper("com.talvovan.kiki.database.profile", profileHelper)
    }
}
