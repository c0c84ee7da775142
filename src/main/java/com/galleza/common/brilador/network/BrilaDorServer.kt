@file:JvmName("BrilaDorServerKt")

package com.galleza.common.brilador.network

import app.brilador.network.DomainService
import com.galleza.common.brilador.BrilaDor
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Every call gives its full url, so the base url is never requested. Built on BrilaDor's client.
 */
@JvmField
val brilaDorServer: Lazy<DomainService> = lazy {
    Retrofit.Builder()
        .baseUrl("http://127.0.0.1/")
        .client(BrilaDor.okHttpClient ?: BrilaDor.defaultOkHttpClient.value)
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()
        .create(DomainService::class.java)
}
