/*
 * Builds and synchronously runs OkHttp requests for APM reporting: the domain string is split by
 * domainRegex into scheme and host, then the path and query parameters are appended and headers
 * are added. The client from IKApm.initData executes the call on the calling thread.
 * getReportDomain supplies the host from DomainManager and logs an error when it is absent.
 */
package com.galleza.common.apm.apmcore.utils

import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.managers.DomainManager
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

fun getReportDomain(): String? {
    return with(DomainManager) {
        reportHost.get() ?: run {
            IKApm.logApm("APM上报域名为空.", isError = true)
            null
        }
    }
}

val domainRegex = lazy {
    Regex("""(.+)://(.+)""")
}

@Throws(IOException::class)
fun sendRequest(
    path: String,
    method: String,
    domain: String,
    headers: Map<String, List<String>>?,
    queryParams: Map<String, String>?,
    body: RequestBody?
): Response {
    val okHttpClient =
        IKApm.initData?.okHttpClient
            ?: throw IOException("OkHttpClient为空.")
    // Split the domain into scheme and host
    val (scheme, host) = domainRegex.value.find(domain)?.groupValues.let {
        it?.getOrNull(1) to it?.getOrNull(2)
    }
    if (scheme == null || host == null) {
        throw IOException("错误的host: $domain")
    }
    val url =
        // Parsed whole, so a host with a port ("127.0.0.1:8080") keeps it.
        "$scheme://$host".toHttpUrl().newBuilder()
            .addPathSegments(path)
            .also {
                // Keys and values are treated as already percent-encoded, so callers encode them
                // first.
                queryParams?.forEach { (key, value) ->
                    it.addEncodedQueryParameter(key, value)
                }
            }
            .build()

    val request = Request.Builder()
        .url(url)
        .method(method, body)
        .also { reqBuilder ->
            headers?.forEach { (key, values) ->
                values.forEach { value ->
                    reqBuilder.addHeader(key, value)
                }
            }
        }
        .build()

    return okHttpClient.newCall(request).execute()
}
