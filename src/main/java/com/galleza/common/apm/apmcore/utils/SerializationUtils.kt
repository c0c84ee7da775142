/*
 * Shares one default Moshi instance, built lazily on first use.
 */
package com.galleza.common.apm.apmcore.utils

import com.squareup.moshi.Moshi

@JvmField
val defaultMoshi = lazy {
    Moshi.Builder().build()
}

fun getDefaultMoshi(): Moshi {
    return defaultMoshi.value
}
