@file:JvmName("GsonExtensionsKt")

package com.pridalin.lovetigresse.verse.utils

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import app.net.IntJsonDeserializer
import lib.base.core.json.adapter.MapTypeAdapter

/**
 * Built once, on first use.
 */
val GSON by lazy {
    // The Int adapter covers primitive int only, not nullable Int; HTML characters stay unescaped.
    GsonBuilder()
        .registerTypeAdapter(object : TypeToken<Map<String, Any?>>() {}.type, MapTypeAdapter())
        .registerTypeAdapter(Int::class.javaPrimitiveType, IntJsonDeserializer())
        .setLenient() //json 宽松
        .disableHtmlEscaping()
        .create()
}
