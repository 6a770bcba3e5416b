/*
 * Keeps the app's settings in the private "main_preferences" file: onboarding flags that only ever
 * become true, the Gson-encoded Config, and the tracking server's host and port. Each setter
 * commits through apply(), so the value changes in memory at once and reaches disk later. Reads
 * fall back to false, to an empty Config, or to the build's custom host and port.
 */
package com.jalberix.wiatag.data.prefs

import android.content.Context
import com.google.gson.Gson
import com.jalberix.wiatag.BuildConfig
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Writes the same file and keys that Monitoring_utils.kt reads.
 */
class Preferences @Inject constructor(@ApplicationContext private val context: Context) {

    /**
     * This is a getter, so the SharedPreferences object is looked up on every access instead of
     * being held in a field.
     */
    private val preferences get() = context.getSharedPreferences("main_preferences", Context.MODE_PRIVATE)

    /**
     * Flags are only ever written as true; nothing here clears them.
     */
    private fun set(key: String) = preferences.edit().putBoolean(key, true).apply()

    fun isWhiteListChecked() = preferences.getBoolean(KEY_WHITE_LIST_CHECKED, false)

    fun setWhiteListChecked() = set(KEY_WHITE_LIST_CHECKED)

    fun isWhiteListDoneClicked() = preferences.getBoolean(KEY_WHITE_LIST_DONE_CLICKED, false)

    fun setWhiteListDoneClicked() = set(KEY_WHITE_LIST_DONE_CLICKED)

    fun isChinaChecked() = preferences.getBoolean(KEY_CHINA_CHECKED, false)

    fun setChinaChecked() = set(KEY_CHINA_CHECKED)

    fun isChinaDoneClicked() = preferences.getBoolean(KEY_CHINA_DONE_CLICKED, false)

    fun setChinaDoneClicked() = set(KEY_CHINA_DONE_CLICKED)

    fun setSkipClicked() = set(KEY_SKIP_CLICKED)

    /**
     * A missing config reads as one with every part null.
     */
    fun getConfig(context: Context): Config =
        context.getSharedPreferences("main_preferences", Context.MODE_PRIVATE).getString(KEY_CONFIG, null)
            ?.let { Gson().fromJson(it, Config::class.java) } ?: Config()

    /**
     * Replaces the whole stored Config. By default Gson leaves null fields out of the JSON, and
     * getConfig reads them back as null.
     */
    fun setConfig(config: Config) = preferences.edit().putString(KEY_CONFIG, Gson().toJson(config)).apply()

    /**
     * A stored host or port takes priority over the build's CUSTOM_HOST and CUSTOM_PORT. The port
     * fallback goes through toInt, which throws if that build value is not a number.
     */
    fun getCreds() = Creds(
        preferences.getString(KEY_SERVER_HOST, null) ?: BuildConfig.CUSTOM_HOST,
        preferences.getInt(KEY_SERVER_PORT, BuildConfig.CUSTOM_PORT.toInt()),
    )

    /**
     * Both values go in one edit, so a reader never sees the new host paired with the old port.
     */
    fun setCreds(creds: Creds) =
        preferences.edit().putString(KEY_SERVER_HOST, creds.host).putInt(KEY_SERVER_PORT, creds.port).apply()

    companion object {
        const val KEY_SKIP_CLICKED = "key_onboarding_skip_clicked"
        const val KEY_CHINA_CHECKED = "key_china_checked"
        const val KEY_CHINA_DONE_CLICKED = "key_is_china_done_clicked"
        const val KEY_WHITE_LIST_CHECKED = "key_white_list_checked"
        const val KEY_WHITE_LIST_DONE_CLICKED = "key_white_list_done_clicked"
        const val KEY_CONFIG = "key_config"
        const val KEY_SERVER_HOST = "key_server_host"
        const val KEY_SERVER_PORT = "key_server_port"
    }
}
