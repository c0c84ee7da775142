/*
 * Sends APM report records to the server and keeps unsent ones in a local database for later
 * retries. A record can first have an environment payload uploaded as a text file, whose returned
 * URL is added to the record. submitAsync hands the work to IKApm.ioExecutor. handleAbnormal picks
 * a strategy: report now, save until the cache holds 9 rows and then flush, or just save.
 * postReport and uploadFile each make one blocking HTTP call and turn the reply into a result.
 * reportCachedData replays stored rows and deletes those that succeed, and an atomic flag keeps
 * two replays from running at once.
 */
package com.galleza.common.apm.apmcore.commonabnormal

import apm.core.config.network.ApiResult
import app.abnormal.report.AbnormalReportTask
import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.base.database.dao.ReportDataDao
import com.galleza.common.apm.apmcore.base.database.tables.ReportData
import com.galleza.common.apm.apmcore.managers.DomainManager
import com.galleza.common.apm.apmcore.model.NetworkResponseModel
import com.galleza.common.apm.apmcore.model.env.AbnormalEnvExtraData
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmReportData
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmReportRequest
import com.galleza.common.apm.apmcore.model.uploadnetwork.UploadFileResponse
import com.galleza.common.apm.apmcore.utils.defaultMoshi
import com.galleza.common.apm.apmcore.utils.getReportDomain
import com.galleza.common.apm.apmcore.utils.sendRequest
import com.quavatro.ingkee.logger.IKLog
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

object CommonAbnormalManager {

    /**
     * Chooses what handleAbnormal does with a single record.
     */
    enum class AbnormalDealStrategy {
        // 立即上报当前数据，附近会根据是否需要上报环境等数据
        ReportNow,
        // 检测当前缓存的条数，如果超过一定的条数则进行批量上报，如果没超过，则保存当前的数据
        SaveAndCheckLimit,
        // 仅保存到数据库
        OnlySave
    }

    /**
     * Shared store for every save, count, delete and update done here.
     */
    val dao by lazy { ReportDataDao() }
    /**
     * True while reportCachedData is replaying rows.
     */
    private val isReportingCacheData by lazy { AtomicBoolean(false) }

    /**
     * Returns at once; the upload, post and database work run later on the IO executor.
     */
    fun submitAsync(apmReportData: ApmReportData, data: AbnormalEnvExtraData? = null, strategy: AbnormalDealStrategy) {
        IKApm.ioExecutor.execute(
                AbnormalReportTask(apmReportData, data, strategy)
        )
    }

    /**
     * Runs network and database work synchronously on the calling thread.
     */
    fun handleAbnormal(apmReportData: ApmReportData, data: AbnormalEnvExtraData? = null, strategy: AbnormalDealStrategy) {
        when (strategy) {
            AbnormalDealStrategy.ReportNow -> {
                reportWithEnvFile(apmReportData, data)
            }
            AbnormalDealStrategy.SaveAndCheckLimit -> {
                // A null count becomes -1 and falls through to saving.
                val reportDataCount: Long = dao.count() ?: -1
                // Example: with 9 cached rows, the new record is reported at once and the rows
                // from getReportData(10) are replayed; with 8 rows the new record is only stored.
                if (reportDataCount >= 9) {
                    // 达到最大缓存数量, 上报当前数据并同时上传缓存数据
                    reportWithEnvFile(apmReportData, data)
                    reportCachedData(dao.getReportData(10))
                } else {
                    saveToDatabase(apmReportData, data)
                }
            }
            AbnormalDealStrategy.OnlySave -> {
                saveToDatabase(apmReportData, data)
            }
        }
    }

    /**
     * If a replay is already running, this call does nothing and the passed rows stay in the
     * database.
     */
    fun reportCachedData(list: List<ReportData>) {
        if (isReportingCacheData.compareAndSet(false, true)) {

            // 检测本地缓存数据, 如果能够上报成功并删除缓存数据
            list.forEach { reportData ->
                val id = reportData.id
                val content = reportData.content
                // Each stored row holds the record as JSON; a parse failure is logged and yields
                // null.
                val apmData = try {
                    defaultMoshi.value.adapter(ApmReportData::class.java).fromJson(content)
                } catch (e: Throwable) {
                    IKLog.e("$content, Json parse fail", e)
                    null
                }

                // Rows that cannot be parsed are deleted so later replays do not read them again.
                if (apmData == null) {
                    id?.let {
                        dao.delete(it.toString())
                    }
                    return@forEach
                }

                // 如果没有URL并且有文件需要上传，则直接上传文件
                if (reportData.extraFileUrl == null && reportData.extraFileData?.isNotEmpty() == true) {
                    // 上传文件
                    reportData.extraFileData?.let { data ->
                        uploadFile(data)?.let { uploadFileResponse ->
                            // 上传结果成功，拼接URL并上报apm信息
                            if (postReport(apmData.copy(extraFileUrl = uploadFileResponse.url)) is ApiResult.SuccessResult) {
                                // 上报成功，清空缓存的数据
                                id?.let {
                                    // The file upload and the post both succeeded, so the row is
                                    // removed. If the upload returns null, the row is left
                                    // unchanged for the next replay.
                                    dao.delete(it.toString())
                                }
                            } else {
                                // 上报失败，更新数据库中缓存的URL
                                val newReportData = reportData.copy(extraFileData = null, extraFileUrl = uploadFileResponse.url)
                                // The row keeps the uploaded URL and drops the file data, so the
                                // next replay takes the direct-report branch and does not upload
                                // again.
                                dao.update(newReportData)
                            }
                        }
                    }
                } else {
                    // 直接上报
                    if (postReport(apmData.copy(extraFileUrl = reportData.extraFileUrl)) is ApiResult.SuccessResult) {
                        // Only a SuccessResult removes the row; any other result leaves it for the
                        // next replay.
                        id?.let {
                            dao.delete(it.toString())
                        }
                    }
                }
            }
            // Released only after every row in the list has been handled.
            isReportingCacheData.set(false)
        }
    }

    /**
     * 立即上报，并且包含文件上传
     */
    fun reportWithEnvFile(data: ApmReportData, envData: AbnormalEnvExtraData?) {

        // 是否存在需要上传的环境信息，存在文件需要上传， 上传成功立即上报， 上传失败保存到数据库
        if (envData != null) {
            // 转换为文件
            val json = try {
                // Serialising the env data to JSON gives the text that is uploaded as the file.
                defaultMoshi.value.adapter(AbnormalEnvExtraData::class.java).toJson(envData)
            } catch (e: Throwable) {
                IKLog.e("$envData, Json parse fail", e)
                ""
            }

            // 上传文件
            val uploadFileResponse = if (json.isEmpty()) {
                // If serialisation failed, the upload is skipped and the case is handled like a
                // failed upload.
                null
            } else {
                IKLog.d("APM", "上传的文件内容为:$json")
                uploadFile(json)
            }

            // With no URL, the record is saved together with its env data so that a replay can
            // retry the upload.
            if (uploadFileResponse == null) {
                // 文件上传失败，保存到数据库
                saveToDatabase(data, envData)
            } else {
                // 将URL拼接到apm信息中, 直接上报
                val reportData = data.copy(extraFileUrl = uploadFileResponse.url)
                // After a successful upload the record is saved with its URL and no env data, so a
                // retry only needs to post again.
                when (val result = postReport(reportData)) {
                    is ApiResult.ErrorResult -> {
                        // 上报失败，保存数据
                        saveToDatabase(reportData, null)
                    }
                    is ApiResult.FailureResult -> {
                        // 上报失败，错误码不为499时保存数据
                        if (result.model?.dmError != 499) {
                            // A FailureResult whose model has dmError 499 is dropped instead of
                            // stored. A null model counts as not 499, so that record is saved.
                            saveToDatabase(reportData, null)
                        }
                    }
                    is ApiResult.SuccessResult -> {
                        // 上报成功
                    }
                }
            }
        } else {
            // 直接上报
            when (val result = postReport(data)) {
                is ApiResult.ErrorResult -> {
                    // 上报失败，保存数据
                    saveToDatabase(data, null)
                }
                is ApiResult.FailureResult -> {
                    // 上报失败，错误码不为499时保存数据
                    if (result.model?.dmError != 499) {
                        // The same rule as the upload path: only a FailureResult with dmError 499
                        // is dropped.
                        saveToDatabase(data, null)
                    }
                }
                is ApiResult.SuccessResult -> {
                    // 上报成功
                }
            }
        }
    }


    /**
     * Wraps the record in a one-item ApmReportRequest and POSTs it as JSON to /api/apm/report.
     * ErrorResult means no host or a thrown exception. SuccessResult needs an HTTP success, a
     * parsed body and dmError 0. Anything else becomes a FailureResult carrying the code, the
     * parsed model (possibly null) and the raw body.
     */
    fun postReport(data: ApmReportData): ApiResult<Map<String, Any>> {
        val host = getReportDomain()
        val request = ApmReportRequest(listOf(data))
        // With no report domain, no request is made and callers treat the ErrorResult as a failure
        // and save the record.
        return if (host == null) {
            ApiResult.ErrorResult(Throwable("上报域名为空: /api/apm/report"))
        } else {
            runCatching {
                // If serialisation fails, the error is logged and an empty body is still sent; the
                // server reply decides the result.
                val json = try {
                    defaultMoshi.value.adapter(ApmReportRequest::class.java).toJson(request)
                } catch (e: Throwable) {
                    IKLog.e("$request, Json parse fail", e)
                    ""
                }
                val netResponse = sendRequest(
                        "/api/apm/report",
                        "POST",
                        host,
                        null,
                        null,
                        json.toRequestBody("application/json".toMediaType())
                )
                val jsonString = netResponse.body?.string()
                val result = jsonString?.let {
                    // The body is parsed as a NetworkResponseModel wrapping a Map.
                    val type: ParameterizedType = Types.newParameterizedType(NetworkResponseModel::class.java, Map::class.java)
                    try {
                        defaultMoshi.value.adapter<NetworkResponseModel<Map<String, Any>>>(type)
                                .fromJson(it)

                    } catch (e: Throwable) {
                        // Json解析失败
                        IKLog.e("$it, Json parse fail", e)
                        null
                    }
                }
                // Example: HTTP 200 whose body has dmError 1 becomes a FailureResult with code
                // 200.
                if (netResponse.isSuccessful && result != null && result.dmError == 0) {
                    // 如果成功
                    return@runCatching ApiResult.SuccessResult(netResponse.code, result)
                } else {
                    // 失败
                    return@runCatching ApiResult.FailureResult(netResponse.code, result, jsonString)
                }
            }.getOrElse { throwable ->
                // 错误
                return@getOrElse ApiResult.ErrorResult(throwable)
            }
        }.apply {
            // 添加日志
            if (this is ApiResult.SuccessResult) {
                // The logging in apply runs for every outcome, including ErrorResult.
                IKApm.logApm("上报Report信息成功: ${data.title}, ${data.reportType}", false)
            } else {
             IKApm.logApm("上报Report信息失败: ${data.title}, ${data.reportType}, $this", true)
            }
        }
    }

    /**
     * POSTs the string as the body to /upload/media on the file-upload host, with the fixed
     * parameters sufix=txt and path=stack. It returns the parsed response only when dmError is 0.
     * It returns null when there is no host, the call throws, the body does not parse, or dmError
     * is non-zero.
     */
    fun uploadFile(file: String): UploadFileResponse? {
        val uploadHost = DomainManager.fileUploadHost.get()
        // A missing host is only logged here; the safe call below then skips the request and
        // returns null.
        if (uploadHost == null) {
            IKApm.logApm("APM文件上传域名为空.", true)
        }

        // runCatching turns any exception from the request or from reading the body into the
        // getOrElse branch.
        return uploadHost?.runCatching {
            val netResponse = sendRequest(
                    "/upload/media",
                    "POST",
                    uploadHost,
                    null,
                    mapOf(
                            "sufix" to "txt",
                            "path" to "stack"
                    ),
                    file.toRequestBody()
            )
            val string = netResponse.body?.string()
            val uploadFileResponse = string?.let {
                // Json反序列化
                try {
                    defaultMoshi.value.adapter(UploadFileResponse::class.java).fromJson(it)
                } catch (e: Throwable) {
                    IKLog.e("$it, Json parse fail", e)
                    null
                }
            }
            if (uploadFileResponse != null && uploadFileResponse.dmError == 0) {
                IKLog.e("APM", "上传文件成功: $uploadFileResponse")
                IKApm.logApm("上传文件成功.", false)
                uploadFileResponse
            } else {
                IKApm.logApm("上传文件失败: $uploadFileResponse", true)
                null
            }
        }?.getOrElse { throwable ->
            IKApm.logApm("上传文件失败: ${throwable.message}", true)
            return@getOrElse null
        }
    }

    /**
     * Stores one row with the report type, the record as JSON, the env data as JSON in
     * extraFileData and the record's extraFileUrl. reportCachedData later uses these fields to
     * decide between uploading first and posting directly.
     */
    fun saveToDatabase(data: ApmReportData, abnormalEnvExtraData: AbnormalEnvExtraData?) {

        IKApm.logApm("保存数据到数据库: ${data.reportType}, ${data.title}", false)
        dao.run {
            ReportData(
                data.reportType,
                content = try {
                    // A serialisation failure is logged and an empty string is stored, so the row
                    // is still inserted.
                    defaultMoshi.value.adapter(ApmReportData::class.java).toJson(data)
                } catch (e: Throwable) {
                    IKLog.e("$data, Json parse fail", e)
                    ""
                },
                extraFileData = abnormalEnvExtraData?.let { envData ->
                    try {
                        defaultMoshi.value.adapter(AbnormalEnvExtraData::class.java).toJson(envData)
                    } catch (e: Throwable) {
                        IKLog.e("$envData, Json parse fail", e)
                        ""
                    }
                },
                extraFileUrl = data.extraFileUrl
            ).let {
                insert(it)
            }
        }
    }

}
