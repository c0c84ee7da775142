/*
 * Parses the JSON in LinksInfo.methodParams into an UpdateInfo and stores it in the shared Ref,
 * where the caller reads it after parse() returns.
 */
package com.pridalin.lovetigresse.verse

import com.pridalin.lovetigresse.verse.links.LinksInfo

import app.json.JsonUtils
import framework.module.app.update.UpdateInfo

import kotlin.jvm.internal.Ref

class UpdateVersionParser(
    private val linksInfo: LinksInfo,
    private val updateVersion: Ref.ObjectRef<UpdateInfo>
) {
    fun parse() {
        // Null params return early, leaving the Ref's previous value as it was.
        val jsonStr = linksInfo.methodParams ?: return

        updateVersion.element = JsonUtils.jsonParseClass(jsonStr, UpdateInfo::class.java)
    }
}
