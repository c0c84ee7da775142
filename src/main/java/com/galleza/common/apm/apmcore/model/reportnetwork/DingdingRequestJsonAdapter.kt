/*
 * Reads and writes DingdingRequest as a JSON object with the keys "msgtype" and "text". fromJson
 * decodes msgtype with a String adapter and text with a TextContent adapter, both obtained from
 * the same Moshi instance. Bit 0 of a mask records whether msgtype appeared. If it did, the
 * primary constructor is called; otherwise a cached reflected constructor lets msgType take its
 * declared default. toJson writes both keys every time.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util
import com.squareup.moshi.`internal`.Util.missingProperty
import com.squareup.moshi.`internal`.Util.unexpectedNull
import java.lang.reflect.Constructor

class DingdingRequestJsonAdapter(
        moshi: Moshi
): JsonAdapter<DingdingRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("msgtype", "text")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "msgType")

    private val textContentAdapter: JsonAdapter<TextContent> = moshi.adapter(TextContent::class.java,
            emptySet(), "text")

    @Volatile
    private var constructorRef: Constructor<DingdingRequest>? = null

    override fun fromJson(reader: JsonReader): DingdingRequest {
        var msgType: String? = null
        var text: TextContent? = null
        // Only bit 0 matters here: clearing it to 0xfffffffe means msgtype was read. text has no
        // bit and is checked as a required key instead.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    msgType = stringAdapter.fromJson(reader)
                    if (msgType == null) {
                        throw unexpectedNull("msgType", "msgtype", reader)
                    }
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    text = textContentAdapter.fromJson(reader)
                    if (text == null) {
                        throw unexpectedNull("text", "text", reader)
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: an object holding only "text" leaves mask0 at -1, so the else branch runs and
        // the constructor sets msgType to its default.
        if (mask0 == 0xfffffffe.toInt()) {
            if (text == null) {
                throw missingProperty("text", "text", reader)
            }
            return DingdingRequest(
                    msgType = msgType as String,
                    text = text
            )
        } else {
            @Suppress("UNCHECKED_CAST") val constructorRef = this.constructorRef
            ?: DingdingRequest::class.java.getDeclaredConstructor(String::class.java,
                    TextContent::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // In this branch msgType is null and is ignored because bit 0 of mask0 is set; the
            // final null fills the marker parameter.
            return constructorRef.newInstance(msgType,
                    text ?: throw missingProperty("text", "text", reader),
                    mask0,
                    null)
        }
    }

    /**
     * Always writes msgtype, even when it holds the default value.
     */
    override fun toJson(writer: JsonWriter, value: DingdingRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("msgtype")
        stringAdapter.toJson(writer, value.msgType)
        writer.name("text")
        textContentAdapter.toJson(writer, value.text)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(DingdingRequest)"
}
