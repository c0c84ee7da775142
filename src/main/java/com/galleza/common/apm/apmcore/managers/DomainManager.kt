/*
 * Holds the test-environment flag and the business domain, and derives the event report host and
 * the file upload host from them. Callers set testEnvRef and businessDomain and then call
 * updateHosts. Until both values are non-null, or if the domain cannot be parsed, the two host
 * references keep their previous values. All four values sit in AtomicReferences so other threads
 * can read them.
 */
package com.galleza.common.apm.apmcore.managers

import com.galleza.common.apm.apmcore.IKApm
import java.util.concurrent.atomic.AtomicReference

/**
 * 保存当前域名
 */
object DomainManager {

    @JvmStatic
    val testEnvRef by lazy {
        AtomicReference<Boolean?>(null)
    }
    @JvmStatic
    val businessDomain by lazy {
        AtomicReference<String?>(null)
    }
    val reportHost by lazy {
        AtomicReference<String?>(null)
    }
    val fileUploadHost by lazy {
        AtomicReference<String?>(null)
    }

    @JvmStatic
    fun updateHosts() {

        val testEnvironment = this.testEnvRef.get()
        val businessHost = this.businessDomain.get()

        if (testEnvironment == null || businessHost == null) {
            return
        }

        // Drops the first label and keeps the rest. For example, "api.shop.com" gives "shop.com",
        // while a host with no dot or with whitespace in its first label gives null.
        val firstDomain = Regex("""^[^.\s]+\.(.+)$""").find(businessHost)?.groupValues?.get(1)

        if (firstDomain == null) {
            IKApm.logApm("错误的业务Host：$businessHost", isError = true)
        } else {
            // The system property points both APM hosts elsewhere, e.g. at a local server.
            val apmHost: String? = System.getProperty("apm.host")
            val reportHost = apmHost ?: if (testEnvironment) {
                "http://test.apm.example"
            } else {
                "https://apm.$firstDomain"
            }

            val fileUploadHost = apmHost ?: "http://apm-upload.$firstDomain"

            IKApm.logApm("事件上报Host -> $reportHost, 文件上报Host -> $fileUploadHost", isError = false)

            this.reportHost.set(reportHost)
            this.fileUploadHost.set(fileUploadHost)
        }
    }
}
