/*
 * Describes one ad adapter's startup result: status, description and latency.
 */
package com.pridalin.core.isolate.admob

import androidx.annotation.Keep

@Keep
data class GoogleSdkInitData(
    val ADAdapter: String?,
    val description: String?,
    val status: String?,
    val latency: Int
)
