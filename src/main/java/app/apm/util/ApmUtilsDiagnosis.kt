@file:JvmName("ApmUtils")
@file:JvmMultifileClass

package app.apm.util

import com.galleza.common.apm.apmdiagnosis.HttpDiagnosis
import com.galleza.common.apm.apmdiagnosis.PingDiagnosis
import com.galleza.common.apm.apmdiagnosis.TraceRouteDiagnosis
import com.quavatro.ingkee.logger.IKLog

fun clearDiagnosticTasks() {
    IKLog.d("APM","收到配置更新 , 清空当前Http任务")
    HttpDiagnosis.reset()
    IKLog.d("APM","收到配置更新 , 清空当前Ping任务")
    PingDiagnosis.reset()
    IKLog.d("APM","收到配置更新 , 清空当前Trace任务")
    TraceRouteDiagnosis.reset()
}

