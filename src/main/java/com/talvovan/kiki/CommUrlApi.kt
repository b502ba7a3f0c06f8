/*
 * Keeps all app state as text in one SharedPreferences file and talks to the backend over
 * HttpURLConnection. Requests pass through build_url, which adds the device id, the app version
 * and the token. apiGet and apiPost try each domain from domains until one of them answers
 * non-empty. updateInfo and updateUserInfo copy the answers into the preferences, which the
 * screens then read; updateInfo also starts loadAds, whose cached images LoadingActivity shows.
 * InfoTask, getMyInfoInterval and getUpdateInterval run these refreshes off the main thread, the
 * interval ones at most once per REFRESH_WINDOW.
 */
package com.talvovan.kiki

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The pages' link to the backend and to the SharedPreferences file "com.talvovan.kiki". Requests
 * return the answer's body, or "" on any failure.
 */
object CommUrlApi {

    /**
     * Seconds between two refreshes started by getMyInfoInterval or getUpdateInterval.
     */
    private const val REFRESH_WINDOW = 300

    /**
     * The user fields LoginTask stores; logout clears exactly these.
     */
    private val USER_KEYS = arrayOf("user_token", "user_level", "user_nick", "level_name", "user_endtime")

    /**
     * Every key lives in the same private file, and a missing key reads as "", so "" means "not
     * set" throughout this object.
     */
    fun getLocalKV(context: Context, key: String): String {
        val settings = context.getSharedPreferences("com.talvovan.kiki", Context.MODE_PRIVATE)
        return settings.getString(key, "")!!
    }

    /**
     * commit writes to disk before it returns, so it blocks the calling thread until then.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val settings = context.getSharedPreferences("com.talvovan.kiki", Context.MODE_PRIVATE)
        settings.edit().apply {
            putString(key, value)
            commit()
        }
    }

    /**
     * Shows a one-button dialog. onOk runs only when that button is pressed, not when the dialog
     * is dismissed some other way.
     */
    fun build_alert(context: Context, title: String, msg: String, confirm: String, onOk: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(confirm) { _, _ -> onOk() }
            .show()
    }

    /**
     * Same as build_alert with a second, negative button; a dismissal by Back or by an outside
     * touch runs neither callback.
     */
    fun build_alert2(
        context: Context, title: String, msg: String, cancel: String, ok: String,
        onCancel: () -> Unit, onOk: () -> Unit
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setNegativeButton(cancel) { _, _ -> onCancel() }
            .setPositiveButton(ok) { _, _ -> onOk() }
            .show()
    }

    fun isEmail(text: String): Boolean {
        return Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$").matches(text)
    }

    /**
     * A random id made on first use and kept in the preferences, sent as "unicode".
     */
    fun getUniqueId(context: Context): String {
        var id = getLocalKV(context, "unique_id")
        // "" means no id has been made yet. The new id is stored at once, so every later call and
        // request sends the same one.
        if (id == "") {
            id = UUID.randomUUID().toString()
            setLocalKV(context, "unique_id", id)
        }
        return id
    }

    fun getVersionName(context: Context): String {
        // versionName may be null in the package info, and "" is sent in that case.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    /**
     * The stored api_domain when set, otherwise one random default domain, then the backups.
     */
    private fun domains(context: Context): List<String> {
        val domain = getLocalKV(context, "api_domain")
        // A stored api_domain is the only domain tried, with no fallback to the defaults.
        if (domain != "") {
            return listOf(domain)
        }
        // random() picks afresh on each call. Example: with two random defaults and one backup, a
        // call tries one of the two and then the backup.
        return listOf(default_random_domain.random()) + default_backup_domain
    }

    /**
     * Form-encodes each value: a space becomes "+" and "&" becomes "%26", so a value cannot break
     * the parameter list.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Appends the device's and the user's parameters (and the sku, when given) to url.
     */
    fun build_url(context: Context, url: String, sku: String): String {
        // Example: "d/api/info" gets "?unicode=…&version=…&token=…", while a URL that already has
        // "?" gets "&" instead. The token is "" when logged out.
        val sep = if (url.contains("?")) "&" else "?"
        var full = url + sep + "unicode=" + enc(getUniqueId(context)) +
                "&version=" + enc(getVersionName(context)) +
                "&token=" + enc(getLocalKV(context, "user_token"))
        if (sku != "") {
            full += "&sku=" + enc(sku)
        }
        return full
    }

    /**
     * GET or (with a body) POST; the body of a 200 answer, else "".
     */
    private fun request(url: String, body: String?): String {
        // Any exception (a bad URL, a timeout, an I/O error) is logged and turns into "", the same
        // result as a non-200 code, so "" covers an empty body and a failure alike.
        try {
            val httpURLConnection = URL(url).openConnection() as HttpURLConnection
            // Both timeouts are in milliseconds, giving 10 s for connecting and 10 s for each
            // read.
            httpURLConnection.connectTimeout = 10000
            httpURLConnection.readTimeout = 10000
            httpURLConnection.useCaches = false
            if (body != null) {
                httpURLConnection.requestMethod = "POST"
                httpURLConnection.doOutput = true
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Writing the body before responseCode is read sends the POST, and toByteArray
                // encodes it as UTF-8.
                httpURLConnection.outputStream.use { it.write(body.toByteArray()) }
            }
            // Only 200 returns the body; any other code, even 201 or 204, gives "".
            if (httpURLConnection.responseCode == 200) {
                // reader() decodes the body as UTF-8, the Kotlin default.
                return httpURLConnection.inputStream.use { stream ->
                    stream.reader().use { reader -> reader.readText() }
                }
            }
        } catch (e: Exception) {
            Log.e("TAG", "request failed: $url $e")
        }
        return ""
    }

    fun getContents(context: Context, url: String, params: String): String {
        // params is a ready query string. The device parameters are not added here; that happens
        // only through getAction, apiGet and postContents.
        if (params == "") {
            return request(url, null)
        }
        return request(url + (if (url.contains("?")) "&" else "?") + params, null)
    }

    fun postContents(context: Context, url: String, params: String): String {
        // The device parameters go in the query string, and params go in the form body.
        return request(build_url(context, url, ""), params)
    }

    fun getAction(context: Context, url: String): String {
        // A GET of the full URL with the device parameters and no domain fallback.
        return getContents(context, build_url(context, url, ""), "")
    }

    private fun apiGet(context: Context, path: String, params: String): String {
        // Domains are tried in order, and the first non-empty answer wins; when all of them fail
        // the result is "". The device parameters come first, then params, e.g.
        // "…&token=t&area_id=5".
        for (domain in domains(context)) {
            val res = getContents(context, build_url(context, domain + path, ""), params)
            if (res != "") return res
        }
        return ""
    }

    private fun apiPost(context: Context, path: String, params: String): String {
        for (domain in domains(context)) {
            // The same fallback for POSTs, with each attempt sending the whole body again.
            val res = postContents(context, domain + path, params)
            if (res != "") return res
        }
        return ""
    }

    fun doLogin(context: Context, account: String, code: String, passwd: String): String {
        return apiPost(context, "/api/login", "account=" + enc(account) + "&code=" + enc(code) + "&passwd=" + enc(passwd))
    }

    fun doRegister(context: Context, account: String, code: String, passwd: String): String {
        return apiPost(context, "/api/register", "account=" + enc(account) + "&code=" + enc(code) + "&passwd=" + enc(passwd))
    }

    fun doReset(context: Context, apiUrl: String, account: String): String {
        // Posts only to the URL given, with no domain fallback.
        return postContents(context, apiUrl, "account=" + enc(account))
    }

    fun getInfo(context: Context): String {
        return apiGet(context, "/api/info", "")
    }

    fun getUserInfo(context: Context): String {
        return apiGet(context, "/api/userinfo", "")
    }

    /**
     * Stores every key of the info answer as text (arrays and objects as their JSON), keeps a
     * stored ads_index so the splash rotation is not reset, and fetches the listed ad images.
     */
    fun updateInfo(context: Context, json: String) {
        val info: JSONObject
        try {
            // Text that is not a JSON object is logged and changes nothing.
            info = JSONObject(json)
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }
        val keys = info.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Example: with "3" stored, an answer's ads_index of 0 is skipped; with "" stored it
            // is written, so the server sets the index only once.
            if (key == "ads_index" && getLocalKV(context, key) != "") continue
            // Numbers become their decimal text, and nested arrays or objects become their JSON
            // text, which MainActivity parses back.
            setLocalKV(context, key, info.get(key).toString())
        }
        if (info.has("ads_loops")) {
            // Runs after the loop, so the stored ads_loops already matches the list being
            // downloaded.
            loadAds(context, info.get("ads_loops").toString())
        }
    }

    /**
     * A user-info answer with code 0 updates the same fields LoginTask stores; its code_info, on
     * any code, updates the info keys.
     */
    fun updateUserInfo(context: Context, json: String) {
        val jsonObj: JSONObject
        try {
            jsonObj = JSONObject(json)
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }
        // code is compared as text, so both 0 and "0" count as success.
        if (jsonObj.has("code") && jsonObj.get("code").toString() == "0") {
            // The answer's names differ from the stored keys: token, level, username and endtime
            // go to user_token, user_level, user_nick and user_endtime. A missing field keeps its
            // old value.
            if (jsonObj.has("token")) setLocalKV(context, "user_token", jsonObj.get("token").toString())
            if (jsonObj.has("level")) setLocalKV(context, "user_level", jsonObj.get("level").toString())
            if (jsonObj.has("username")) setLocalKV(context, "user_nick", jsonObj.get("username").toString())
            if (jsonObj.has("level_name")) setLocalKV(context, "level_name", jsonObj.get("level_name").toString())
            if (jsonObj.has("endtime")) setLocalKV(context, "user_endtime", jsonObj.get("endtime").toString())
        }
        if (jsonObj.has("code_info")) {
            // code_info is passed on as JSON text and stored like a full info answer, ads download
            // included.
            updateInfo(context, jsonObj.get("code_info").toString())
        }
    }

    /**
     * Downloads, off the main thread, each ad image ("img") not yet cached as cacheDir/sub/ads_<id>.
     * A file appears only complete, so LoadingActivity never shows a partial one.
     */
    private fun loadAds(context: Context, loops: String) {
        // dir is resolved on the caller's thread, while all network and file work happens on the
        // new thread.
        val dir = File(context.cacheDir, "sub")
        Thread {
            try {
                val arr = JSONArray(loops)
                dir.mkdirs()
                // Any exception, such as an item without id or a failed download, ends the loop.
                // Files already saved stay, and the rest are tried when a later info answer lists
                // them.
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    val file = File(dir, "ads_" + item.get("id").toString())
                    // A cached file is kept as it is, and an item without img is skipped.
                    if (file.exists() || !item.has("img")) continue
                    val httpURLConnection = URL(item.get("img").toString()).openConnection() as HttpURLConnection
                    httpURLConnection.connectTimeout = 10000
                    httpURLConnection.readTimeout = 10000
                    if (httpURLConnection.responseCode == 200) {
                        // The download goes to a .tmp name and is renamed only after the stream
                        // has been fully copied.
                        val tmp = File(dir, file.name + ".tmp")
                        httpURLConnection.inputStream.use { input ->
                            tmp.outputStream().use { input.copyTo(it) }
                        }
                        tmp.renameTo(file)
                    }
                }
            } catch (e: Exception) {
                Log.e("TAG", "ads download failed: $e")
            }
        }.start()
    }

    /**
     * The node for the stored area_id, as the backend answers it (id, name, host, port); "" when
     * the answer is no node (e.g. a VIP line for a user without VIP).
     */
    fun getNode(context: Context): String {
        // An unset area_id is sent as an empty value.
        val res = apiGet(context, "/api/node", "area_id=" + enc(getLocalKV(context, "area_id")))
        try {
            // An answer that is not a JSON object, or that has no host, counts as no node.
            if (res != "" && JSONObject(res).has("host")) return res
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Keeps the node as the profile the VPN service connects to.
     */
    fun switchNode(context: Context, json: String) {
        setLocalKV(context, "node_profile", json)
    }

    fun isLogin(context: Context): Boolean {
        // The presence of the token alone decides; nothing is checked with the server here.
        return getLocalKV(context, "user_token") != ""
    }

    /**
     * Logged in with an end time (seconds) still in the future.
     */
    fun isVip(context: Context): Boolean {
        if (!isLogin(context)) return false
        // A missing or non-numeric end time counts as 0, i.e. not VIP. Example: an end of 1000
        // gives true at second 999 and false at second 1000.
        val end = getLocalKV(context, "user_endtime").toLongOrNull() ?: 0L
        return end > System.currentTimeMillis() / 1000
    }

    /**
     * Logged in with a VIP level and no end time.
     */
    fun isUnlimited(context: Context): Boolean {
        if (!isLogin(context)) return false
        // Example: level "2" with end "" or "0" is unlimited; level "0", or any end time set, is
        // not.
        val level = getLocalKV(context, "user_level").toIntOrNull() ?: 0
        val end = getLocalKV(context, "user_endtime").toLongOrNull() ?: 0L
        return level > 0 && end == 0L
    }

    fun logout(context: Context) {
        val settings = context.getSharedPreferences("com.talvovan.kiki", Context.MODE_PRIVATE)
        settings.edit().apply {
            // Only USER_KEYS are removed; unique_id, the area and node settings and the info keys
            // all stay.
            for (key in USER_KEYS) remove(key)
            commit()
        }
    }

    fun openUrl(context: Context, url: String) {
        try {
            // When no app handles the URL, the exception is logged and nothing opens; canOpenUrl
            // checks this in advance.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    fun canOpenUrl(context: Context, url: String): Boolean {
        return Intent(Intent.ACTION_VIEW, Uri.parse(url)).resolveActivity(context.packageManager) != null
    }

    fun openCustomUrl(context: Context, url: String) {
        val intent = Intent(context, WebActivity::class.java)
        // The address is passed to WebActivity in the "url" extra.
        intent.putExtra("url", url)
        context.startActivity(intent)
    }

    fun openCustomUrlnew(fragment: Fragment, url: String, requestCode: Int) {
        // The fragment must be attached. Its result comes back to the fragment's onActivityResult
        // with requestCode.
        val intent = Intent(fragment.activity!!, WebActivity::class.java)
        intent.putExtra("url", url)
        fragment.startActivityForResult(intent, requestCode)
    }

    /**
     * Refreshes the user info, only when logged in, at most once per window.
     */
    fun getMyInfoInterval(context: Context) {
        // Example: with the last refresh stamped at second 1000, a call at 1299 does nothing and a
        // call at 1300 starts InfoTask.
        val now = (System.currentTimeMillis() / 1000).toInt()
        if (isLogin(context) && lastCheckToken + REFRESH_WINDOW <= now) {
            // The stamp is set before the task runs, so a failed refresh also waits a full window.
            lastCheckToken = now
            InfoTask().execute(context)
        }
    }

    /**
     * Refreshes the info answer's keys at most once per window.
     */
    fun getUpdateInterval(context: Context) {
        val now = (System.currentTimeMillis() / 1000).toInt()
        if (lastGetUpdate + REFRESH_WINDOW <= now) {
            lastGetUpdate = now
            // The request runs on a plain thread, and only a non-empty answer is stored and marks
            // init_info.
            Thread {
                val res = getInfo(context)
                if (res != "") {
                    updateInfo(context, res)
                    setLocalKV(context, "init_info", "2")
                }
            }.start()
        }
    }

    /**
     * The refresh ShareActivity.InfoTask does, for callers that pass a context: user info with a
     * stored token, otherwise the public info; a non-empty answer is stored and init_info set to
     * "2".
     */
    @SuppressLint("StaticFieldLeak")
    class InfoTask : AsyncTask<Context, Void, String>() {
        override fun doInBackground(vararg params: Context?): String {
            // Without a context nothing is requested and "" is returned.
            val context = params[0] ?: return ""
            var res: String
            // The token decides the endpoint. The user-info answer also carries code_info, so it
            // refreshes the info keys too.
            if (getLocalKV(context, "user_token") != "") {
                res = getUserInfo(context)
                // a logout while the request ran is not undone
                if (res != "" && isLogin(context)) {
                    updateUserInfo(context, res)
                    setLocalKV(context, "init_info", "2")
                }
            } else {
                res = getInfo(context)
                if (res != "") {
                    updateInfo(context, res)
                    setLocalKV(context, "init_info", "2")
                }
            }
            return res
        }
    }
}
