/*
 * Provides one shared Gson instance, built on first access, with custom Map and Int deserializers.
 */
@file:JvmName("GsonExtensionsKt")

package com.pridalin.lovetigresse.verse.utils

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import app.net.IntJsonDeserializer
import app.json.MapDeserializer

val gson by lazy {
    // Lenient parsing accepts non-strict JSON, and disabled HTML escaping writes characters such
    // as < and > unchanged.
    GsonBuilder()
        .registerTypeAdapter(object : TypeToken<Map<String, Any?>>() {}.type, MapDeserializer())
        .registerTypeAdapter(Int::class.javaPrimitiveType, IntJsonDeserializer())
        .setLenient() //json 宽松
        .disableHtmlEscaping()
        .create()
}
