/*
 * Stand-in for Firebase Crashlytics (not served): log() writes the line to android.util.Log
 * instead of the crash report.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * log() writes at info level under the tag FirebaseCrashlytics.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }
}
