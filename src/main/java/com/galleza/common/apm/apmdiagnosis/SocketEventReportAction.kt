/*
 * Exposes a report callback that queues a DiagnosisReportTask on the IO executor.
 */
package com.galleza.common.apm.apmdiagnosis

import com.galleza.common.apm.apmcore.IKApm

import app.diagnosis.DiagnosisReportTask

val SocketEventReportAction = { diagnosisId: String, tp: String, act: String, msg: String ->
    IKApm.ioExecutor.execute(DiagnosisReportTask(msg, diagnosisId, tp, act))
}
