/*
 * Describes one clicked view and when it was clicked. viewText defaults to an empty string and
 * extraInfo to null.
 */
package com.wellara.behaviortrace.models

import androidx.annotation.Keep

@Keep
data class ClickInfo (
    val name: String,
    val viewId: Int,
    val viewIdName: String,
    val clickTime: Long,
    val viewText: String = "",
    val extraInfo: String? = null
)
