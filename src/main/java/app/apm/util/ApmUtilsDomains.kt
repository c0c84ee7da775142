@file:JvmName("ApmUtils")
@file:JvmMultifileClass

package app.apm.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Proxy
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import app.brilador.DomainConfig
import app.brilador.DomainResult

import org.json.JSONObject

/**
 * Returns Empty when store_enable is missing or false. A specify_version entry whose cv equals the
 * client version is used if it yields any domain; otherwise the top-level keys are used. The
 * result is a Failure when neither source yields a domain or the response is not valid JSON.
 */
fun parseConfigResponse(configs: DomainConfig, response: String): DomainResult {
    return try {
        val json = JSONObject(response)

        val storeEnable = json.optBoolean("store_enable")
        if (!storeEnable) {
            return DomainResult.Empty
        }

        // 解析指定版本的域名
        val versionDomains = json.optJSONArray("specify_version")

        var originalDomainList: List<String>? = null
        var originalMap: Map<String, String>? = null

        if (versionDomains != null && versionDomains.length() > 0) {
            for (i in 0 until versionDomains.length()) {
                val versionObj = versionDomains.optJSONObject(i)
                val cv = versionObj.optString("cv")
                // The first matching entry with a non-empty map wins. A match that yields an empty
                // map does not stop the search.
                if (cv == configs.clientVersion) {
                    val items = parseDomains(versionObj,configs)
                    if (items.second.isNotEmpty()) {
                        originalDomainList = items.first
                        originalMap = items.second
                        break
                    }
                }
            }
        }

        // 解析通用域名
        if (originalDomainList == null || originalMap == null) {
            val items = parseDomains(json, configs)
            val domainList: List<String> = items.first
            val resultMap = items.second
            if (resultMap.isNotEmpty()) {
                originalDomainList = domainList
                originalMap = resultMap
            }
        }


        if (originalMap.isNullOrEmpty()) {
            DomainResult.Failure(Throwable("Find null domains"))
        } else {
            // Success depends only on the map; the cos list may be empty.
            DomainResult.Success(originalDomainList.orEmpty(), originalMap)
        }
    } catch (e: Throwable) {
        DomainResult.Failure(e)
    }
}

/**
 * Every non-blank top-level key outside the four reserved names becomes an entry if its value is
 * non-blank. For example, {"api":"x","cv":"1","img":" "} gives {api=x}. Blank dy_domain_store
 * items are dropped before buildCosUrls, and a missing array gives an empty list.
 */
fun parseDomains(json: JSONObject, configs: DomainConfig): Pair<List<String>, Map<String, String>> {
    val cosDomains = json.optJSONArray("dy_domain_store")?.let { domains ->
        configs.buildCosUrls(List(domains.length()) { domains.optString(it) }
            .filter { it.isNotBlank() }).map { it.toString() }
    }

    val domainMap = mutableMapOf<String, String>()
    val reserved = listOf("dy_domain_store", "store_enable", "specify_version", "cv")
    val keys = json.keys()
    val keepKeys = mutableListOf<String>()
    while (keys.hasNext()) {
        val key = keys.next()
        if (key !in reserved && key.isNotBlank()) {
            keepKeys += key
        }
    }
    keepKeys.map { key ->
        val value = json.optString(key)
        if (value.isNotBlank()) {
            domainMap[key] = value
        }
    }

    return (cosDomains ?: listOf()) to domainMap
}

/**
 * Only NameNotFoundException is turned into null; other exceptions from getString propagate.
 */
fun getAppLabel(context: Context): String? {
    val packageManager = context.packageManager
    var appName = ""
    try {
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        val labelRes = packageInfo.applicationInfo!!.labelRes
        appName = context.resources.getString(labelRes)
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        return null
    }
    return appName
}

/**
 * Returns null without ACCESS_NETWORK_STATE and "UNKNOWN" with no connected network. A mobile
 * network gives "WAP" when a default proxy host is set, otherwise a generation, or "no permission"
 * without READ_PHONE_STATE. Other transport names give null.
 */
@SuppressLint("MissingPermission")
fun getNetworkType(context: Context): String? {
    var netType: String? = null
    val connectionManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val permission = ContextCompat.checkSelfPermission(
        context,
        "android.permission.ACCESS_NETWORK_STATE"
    )
    if (permission != 0) return netType
    val networkInfo = connectionManager.activeNetworkInfo
    if (networkInfo == null || !networkInfo.isConnected) {
        return "UNKNOWN"
    }
    val netName = networkInfo.typeName
    if (netName.equals("WIFI", ignoreCase = true)) {
        netType = "WIFI"
    } else if (netName.equals("MOBILE", ignoreCase = true)) {
        val proxyHost = Proxy.getDefaultHost()
        val isWapConn = !TextUtils.isEmpty(proxyHost)
        if (isWapConn) {
            netType = "WAP"
        } else {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE)
            var tm: TelephonyManager? = null
            if (telephonyManager is TelephonyManager) {
                tm = telephonyManager
            }
            if (tm == null) {
                netType = "TM==null"
            } else {
                val permission2 = ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.READ_PHONE_STATE"
                ) == 0
                netType = if (permission2) {
                    // Any code not in these lists is reported as "4G".
                    when (tm.networkType) {
                        1, 2, 4, 7, 11 -> "2G"
                        3, 5, 6, 8, 9, 10, 12, 14, 15 -> "3G"
                        13 -> "4G"
                        0 -> "mobile-unknow"
                        else -> "4G"
                    }
                } else {
                    "no permission"
                }
            }
        }
    }
    return netType
}
