/*
 * Asks the Play install referrer service once per call and hands an InstallReferrerResult to the
 * listener. Binding is asynchronous: the setup callback maps the response code to a result, closes
 * the connection, and only then delivers. OK yields referrer details with fallbacks of null, 0L
 * and false. FEATURE_NOT_SUPPORTED and SERVICE_UNAVAILABLE yield only a code and a message. Any
 * other setup code delivers nothing, and a service disconnect is reported separately. A fresh
 * client is built on every call, so no state is shared between calls.
 */
package com.pridalin.core.manager

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.quavatro.ingkee.logger.IKLog
import app.common.base.support.callback.InstallReferrerListener
import com.pridalin.lovetigresse.common.entity.InstallReferrerResult

object InstallReferrerManager {
    fun startConnection(
        context: Context, installReferrerListener: InstallReferrerListener
    ) {
        // This client is local to the call and is ended inside the setup callback.
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient?.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // Holds null for unmapped codes, which suppresses the callback.
                val response = when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        // 连接成功，开始请求
                        var referrerDetails: ReferrerDetails? = null
                        // Reading installReferrer can throw. The error is logged and
                        // referrerDetails stays null, so the result below still carries code OK,
                        // with a null referrer, zero timestamps and false.
                        try {
                            referrerDetails = referrerClient.installReferrer

                        } catch (it: Throwable) {
                            val error = it.message.toString()
                            val stackTrace = it.stackTrace.joinToString {
                                "$it\n"
                            }
                            IKLog.e("Google 归因库异常: $error, $stackTrace")
                        }
                        // Both timestamps are in seconds, as the getter names state.
                        InstallReferrerResult(
                            code = InstallReferrerClient.InstallReferrerResponse.OK,
                            message = "SUCCESS",
                            referrer = referrerDetails?.installReferrer,
                            clickTimestamp = referrerDetails?.referrerClickTimestampSeconds ?: 0L,
                            installTimestamp = referrerDetails?.installBeginTimestampSeconds ?: 0L,
                            isClickThrough = referrerDetails?.googlePlayInstantParam ?: false
                        )
                    }

                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        // 此设备不支持此功能
                        InstallReferrerResult(
                            code = InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
                            message = "FEATURE_NOT_SUPPORTED",
                        )
                    }

                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        // 由于某种原因连接失败
                        InstallReferrerResult(
                            code = InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE,
                            message = "SERVICE_UNAVAILABLE",
                        )
                    }

                    else -> {
                        // 其他响应码不回调
                        null
                    }
                }
                // The connection is closed before the listener runs, including for unmapped codes
                // such as DEVELOPER_ERROR, which end silently.
                referrerClient.endConnection()
                // 执行回调
                response?.let { installReferrerListener.onInstallReferrer(it) }
            }


            // The connection is neither ended nor retried here.
            override fun onInstallReferrerServiceDisconnected() {
                // A disconnect is reported as code -1.
                installReferrerListener.onInstallReferrer(InstallReferrerResult(code = -1, message = "SERVICE_DISCONNECTED"))
            }
        })
    }


}
