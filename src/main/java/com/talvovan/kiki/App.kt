/*
 * Application class that initializes Core with MainActivity, enables vector drawables from
 * resources, and registers a bottom-sheet dialog fragment for IconListPreference. It then installs
 * activity lifecycle callbacks that count started activities to tell when the app leaves the
 * foreground and returns. appCount, isRunInBackground and lastLoadNotice hold that state on the
 * App instance. Activity creation and each return to the foreground share one 300-second throttle
 * that launches NoticeTask. NoticeTask fetches a notice from the URL stored under api_notice,
 * saves its fields to shared preferences, and raises the top-level isNeedShowNotice flag when the
 * notice id changes.
 */
package com.talvovan.kiki

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate

import com.talvovan.kiki.preference.BottomSheetPreferenceDialogFragment
import com.talvovan.kiki.preference.IconListPreference
import com.takisoft.preferencex.PreferenceFragmentCompat

import org.json.JSONException
import org.json.JSONObject

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Core.init(this, MainActivity::class)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        PreferenceFragmentCompat.registerPreferenceFragment(
            IconListPreference::class.java,
            BottomSheetPreferenceDialogFragment::class.java
        )
        initBackgroundCallBack()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Core.updateNotificationChannels()
    }

    private fun initBackgroundCallBack() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
                // reload the notice at most once every 300 seconds
                val currentTimestamp = (System.currentTimeMillis() / 1000).toInt()
                // lastLoadNotice starts at 0, so the first activity creation fetches. For example,
                // after a fetch at 1000 a check at 1299 skips, and one at 1300 fetches.
                if (lastLoadNotice + 300 <= currentTimestamp) {
                    lastLoadNotice = currentTimestamp
                    NoticeTask().execute(activity)
                }

            }

            override fun onActivityStarted(activity: Activity) {
                // back2App runs only after leaveApp has set isRunInBackground. So the first start
                // at launch does not call it.
                appCount += 1
                if (isRunInBackground) {
                    back2App(activity)
                }
            }

            override fun onActivityResumed(activity: Activity) {

            }

            override fun onActivityPaused(activity: Activity) {

            }

            override fun onActivityStopped(activity: Activity) {
                appCount -= 1
                // The count reaches 0 once every started activity has stopped, which is treated as
                // leaving the app.
                if (appCount == 0) {
                    leaveApp(activity)
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityDestroyed(activity: Activity) {

            }
        })
    }

    private var appCount = 0
    private var isRunInBackground = false
    private var lastLoadNotice = 0
    /**
     * Uses the same lastLoadNotice as onActivityCreated, so both paths together start NoticeTask
     * at most once per 300 seconds. The CommUrlApi calls get the application context here, while
     * leaveApp passes the activity.
     */
    private fun back2App(context: Activity) {
        isRunInBackground = false
        val currentTimestamp = (System.currentTimeMillis() / 1000).toInt()
        if (lastLoadNotice+300<=currentTimestamp) {
            lastLoadNotice = currentTimestamp
            NoticeTask().execute(context)
        }

        CommUrlApi.getMyInfoInterval(this)
        CommUrlApi.getUpdateInterval(this)

    }



    /**
     * Setting the flag is what lets the next onActivityStarted call back2App.
     */
    private fun leaveApp(context: Activity) {
        isRunInBackground = true
        CommUrlApi.getMyInfoInterval(context)
        CommUrlApi.getUpdateInterval(context)


    }

    /**
     * Nested rather than inner, so it holds no reference to App. onPreExecute and onPostExecute do
     * nothing, so the returned string is discarded.
     */
    class NoticeTask : AsyncTask<Context, Void, String>() {
        override fun onPreExecute() {
        }

        /**
         * context is assigned in doInBackground. jsonObj is assigned only when a response parses.
         */
        lateinit var context: Context
        lateinit var jsonObj: JSONObject

        fun getInstallTime(context: Context): String {
            val settings = context.getSharedPreferences("com.talvovan.kiki", Context.MODE_PRIVATE)
            return settings.getString("SUB_INSTALL_TIME", "")!!
        }

        /**
         * All three helpers use the same private preferences file, so notice fields and api_notice
         * live together.
         */
        fun getLocalKV(context: Context, key: String): String {
            val settings = context.getSharedPreferences("com.talvovan.kiki", Context.MODE_PRIVATE)
            return settings.getString(key, "")!!
        }

        /**
         * commit writes synchronously, which suits a caller already off the main thread. Its
         * boolean result is ignored.
         */
        fun setLocalKV(context: Context, key: String, value: String) {
            val settings = context.getSharedPreferences("com.talvovan.kiki", Context.MODE_PRIVATE)
            settings.edit().apply {
                putString(key, value)
                commit()
            }
        }


        /**
         * On a parse failure it returns "" and stores nothing. Otherwise it returns the raw
         * response, and an empty response leaves every stored key as it was.
         */
        fun getUpdate(context: Context, update_domain: String): String {
            getInstallTime(context)
            val api_url_getupdate = CommUrlApi.build_url(context, update_domain, "")
            Log.e("TAG_notice_getupdate", api_url_getupdate)
            var rs = CommUrlApi.getContents(context, api_url_getupdate, "")
            if (rs.isNotEmpty()) {
                try {
                    jsonObj = JSONObject(rs)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return ""
                }
                // result, id, action and message are each read with optString, so a missing key
                // or an empty value leaves the stored entry unchanged.
                if ( jsonObj.optString("result")!="") {
                    // get().toString() stores non-string values in text form, for example a
                    // numeric result 1 is stored as "1".
                    setLocalKV(context,"notice_result",jsonObj.get("result").toString())
                }
                if (jsonObj.optString("id")!="") {
                    var notice_id = getLocalKV(context,"notice_id")
                    // For example, with "5" stored and "5" received, the flag is left alone; with
                    // "" stored and "5" received, it is set. The flag is only ever set true here.
                    if (notice_id!=jsonObj.get("id").toString()) {
                        isNeedShowNotice=true
                        Log.e("TAG", "needShowNotice")
                    }
                    notice_id = jsonObj.get("id").toString()
                    setLocalKV(context,"notice_id",notice_id)
                }
                if (jsonObj.optString("action")!="") {
                    setLocalKV(context,"notice_action",jsonObj.get("action").toString())
                }
                if (jsonObj.optString("message")!="") {
                    setLocalKV(context,"notice_message",jsonObj.get("message").toString())
                }

            }
            return rs
        }
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            // An empty api_notice skips the fetch entirely. Either way the task returns "".
            val update_api_url = getLocalKV(context,"api_notice")
            if (update_api_url=="") {
                Log.e("TAG_notice_getupdate","empty")
            } else {
                getUpdate(params[0],update_api_url)
            }

            return ""
        }

        override fun onPostExecute(result: String) {
        }
    }
}
