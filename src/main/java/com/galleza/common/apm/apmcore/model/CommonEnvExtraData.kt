package com.galleza.common.apm.apmcore.model

import androidx.annotation.Keep

import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.managers.DomainManager

import com.squareup.moshi.JsonClass

/**
 * 基本环境信息
 */
@Keep
@JsonClass(generateAdapter = true)
data class CommonEnvExtraData(
    val sdkVersion: String = "3.0.2-Beta06",
    val isTestEnv: Boolean? = IKApm.initData?.isTestEnv,
    val businessHost: String? = DomainManager.businessDomain.get(),
    val bundleId: String? = IKApm.application?.packageName
)
