/*
 * Builds an alert text from a failed domain refresh and its config, then either logs it or posts
 * it as JSON to a webhook, blocking the calling thread until the reply comes.
 */
@file:JvmName("DingdingServerKt")

package com.galleza.common.brilador.network

import app.brilador.DomainConfig
import com.galleza.common.apm.apmcore.model.reportnetwork.DingdingRequest
import com.galleza.common.apm.apmcore.model.reportnetwork.TextContent
import com.galleza.common.brilador.BrilaDor
import com.quavatro.ingkee.logger.IKLog
import com.squareup.moshi.Moshi
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts a DingTalk-style text alert about a failed domain refresh to the webhook that the system
 * property "brilador.alert.webhook" gives. Without one the alert is only logged.
 */
fun sendDingdingAlert(appLabel: String, first: Boolean, url: String, message: String?, networkType: String?, configs: DomainConfig) {
    // The first flag only adds a marker. A null message or network type is printed as the text
    // null.
    val content = "BrilaDor alert: $appLabel${if (first) " (first)" else ""}\nurl: $url\nmessage: $message\n" +
            "network: $networkType\ncv: ${configs.clientVersion}, alias: ${configs.appAlias}, key: ${configs.key}, test: ${configs.testMode}"
    val webhook = System.getProperty("brilador.alert.webhook")
    if (webhook.isNullOrBlank()) {
        IKLog.w("BrilaDor", content)
        return
    }
    // A new Moshi instance and adapter are built on every call.
    val json = Moshi.Builder().build().adapter(DingdingRequest::class.java).toJson(DingdingRequest(text = TextContent(content)))
    // execute() is synchronous and its response is closed unread. A network failure throws
    // IOException to the caller.
    val request = Request.Builder().url(webhook).post(json.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
    (BrilaDor.okHttpClient ?: BrilaDor.defaultOkHttpClient.value).newCall(request).execute().close()
}
