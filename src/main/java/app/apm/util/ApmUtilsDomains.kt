@file:JvmName("ApmUtils")
@file:JvmMultifileClass

package app.apm.util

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
