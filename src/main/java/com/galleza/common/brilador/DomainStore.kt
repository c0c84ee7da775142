/*
 * Persists domain data in a named MMKV instance and initialises MMKV on first access. Construction
 * compares the stored version and environment markers with the current ones and wipes the whole
 * store when either differs. As a result, data written under another version or environment is
 * never read back. The save methods write their entries and then call apply.
 */
package com.galleza.common.brilador

import android.content.Context
import com.quavatro.ingkee.logger.IKLog
import com.tencent.mmkv.MMKV
import org.json.JSONObject
import java.security.MessageDigest

class DomainStore(context: Context, val testEnv: Boolean) {
    private val mmkvHolder = lazy {
        MMKV.initialize(context)
        MMKV.mmkvWithID("dynamic_domain_mmkv_id")
    }
    val mmkv: MMKV
        get() = mmkvHolder.value

    init {
        // Stored data is dropped when the SDK version or the environment changes
        val sdkVersion = mmkv.getString("SDK_VERSION", null)
        val isTestEnv = mmkv.getBoolean("is_test_env", false)
        if ("2.1.0-alpha12" != sdkVersion || isTestEnv != testEnv) {
            mmkv.clearAll()
            mmkv.putString("SDK_VERSION", "2.1.0-alpha12")
            mmkv.putBoolean("is_test_env", testEnv)
            mmkv.apply()
        }
    }

    fun hasReportedRefreshError() = mmkv.getBoolean("has_reported_refresh_error", false)

    /**
     * Produces uppercase hex, two characters per byte, so the result is always 32 characters long.
     */
    fun String.md5(): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = toByteArray()
        val digest = md.digest(bytes)
        return digest.joinToString("") { "%02X".format(it) }
    }

    fun saveCosUrls(cosUrls: List<String>) {
        if (cosUrls.isEmpty()) {
            mmkv.remove("cos_urls")
        } else {
            // joinToString uses its default ", " separator, so a list of two urls, a and b, is
            // stored as "a, b".
            mmkv.putString("cos_urls", cosUrls.joinToString())
        }
        mmkv.apply()
    }

    fun saveDomains(domains: Map<String, String>) {
        val json = try {
            val o = JSONObject()
            for (e in domains) {
                val key = e.key
                val value = e.value
                // Pairs with a blank key or value are dropped, so a map holding only blank entries
                // still stores an empty JSON object.
                if (!key.isBlank() && !value.isBlank()) o.put(key, value)
            }
            o.toString()
        } catch (t: Throwable) {
            IKLog.e("BrilaDor", "Domain store fail", t)
            null
        }
        // When building the JSON fails, nothing is written, and the previously stored JSON and
        // digest stay in place.
        if (json != null) {
            val md5 = json.md5()
            mmkv.putString("domains_md5_key", md5)
            mmkv.putString("domains_json_key", json)
            mmkv.apply()
        }
    }

}
