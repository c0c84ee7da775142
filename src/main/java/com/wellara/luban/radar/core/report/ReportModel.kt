/*
 * Holds one diagnostic result as mutable fields that each detect task fills in and hands to
 * ReportUploader. The @Track annotation marks it as a non-real-time, normal-priority quality log
 * event.
 */
package com.wellara.luban.radar.core.report

import androidx.annotation.Keep
import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType
import com.quavatro.ingkee.tracker.model.TrackerPriority

/**
 * 诊断结果上报 Model
 */
@Track(
    md_eid = "luban_dial_radar",
    isRealTime = false,
    md_priority = TrackerPriority.Normal,
    md_etype = LogType.Quality
)
@Keep
internal class ReportModel {
    // 诊断类型
    var mode: String = ""

    // 任务 id
    var task_id: String = ""

    // 拨测雷达名称
    var dial_radar_name: String = ""

    // 诊断开始时间
    var start_time: Long = 0

    // 诊断结束时间
    var end_time: Long = 0

    // 目标地址的 host
    var host: String = ""

    // 错误码，0 为无错误码
    var resp_code: Int = 0

    // 错误信息
    var resp_error_msg: String = ""

    /**
     * Serialized per-mode payload from ReportFormatter.toRadarData; stays null until a task sets
     * it.
     */
    var radar_data: String? = null
}
