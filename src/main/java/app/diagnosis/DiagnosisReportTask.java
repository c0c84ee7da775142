/*
 * Sends one diagnosis result to the report server and logs the outcome. run wraps the message in
 * JSON under "diagnosis" and builds a DiagnosisReportRequest with the id, type and action. It
 * serializes the request with Moshi and POSTs it as JSON to /api/diagnosis/report on the report
 * domain. The reply becomes an ApiResult: ErrorResult when there is no domain or something throws,
 * and otherwise SuccessResult or FailureResult. Only this log line depends on the result.
 * Throwables escaping the body are rethrown unchanged through sneakyThrow.
 */
package app.diagnosis;

import apm.core.config.network.ApiResult;

import com.galleza.common.apm.apmcore.model.NetworkResponseModel;
import com.galleza.common.apm.apmcore.model.reportnetwork.DiagnosisReportRequest;
import com.galleza.common.apm.apmcore.utils.HttpUtilsKt;
import com.galleza.common.apm.apmcore.utils.SerializationUtilsKt;
import com.quavatro.ingkee.logger.IKLog;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.ParameterizedType;
import java.util.Map;

import com.squareup.moshi.Types;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class DiagnosisReportTask implements Runnable {
    public final String $act;
    public final String $diagnosisId;
    public final String $msg;
    public final String $tp;

    public DiagnosisReportTask(String msg, String diagnosisId, String tp, String act) {
        this.$msg = msg;
        this.$diagnosisId = diagnosisId;
        this.$tp = tp;
        this.$act = act;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            String msg = this.$msg;
            String diagnosisId = this.$diagnosisId;
            String tp = this.$tp;
            String act = this.$act;
            // All four strings must be non-null; a null throws before anything is sent and leaves
            // run through the outer catch.
            Intrinsics.checkNotNullParameter(msg, "$msg");
            Intrinsics.checkNotNullParameter(diagnosisId, "$diagnosisId");
            Intrinsics.checkNotNullParameter(tp, "$tp");
            Intrinsics.checkNotNullParameter(act, "$act");
            // The message is nested as a string value, so for msg "ok" the request data becomes
            // {"diagnosis":"ok"}.
            JSONObject dataJson = new JSONObject();
            dataJson.put("diagnosis", msg);
            String data = dataJson.toString();
            Intrinsics.checkNotNullExpressionValue(data, "dataJson.toString()");
            DiagnosisReportRequest request = new DiagnosisReportRequest(diagnosisId, tp, act, data);
            String domain = HttpUtilsKt.getReportDomain();
            ApiResult result;
            // Labeled blocks act as early exits. break report jumps to logging with result already
            // set, while break send jumps to wrapping the saved error in an ErrorResult.
            report:
            {
                // With no report domain, nothing is sent; the error message names the endpoint
                // path.
                if (domain == null) {
                    result = new ApiResult.ErrorResult<>(new Throwable(Intrinsics.stringPlus("\u4e0a\u62a5\u57df\u540d\u4e3a\u7a7a: ",
                            "/api/diagnosis/report")));
                } else {
                    Throwable error;
                    send:
                    {
                        // A request that cannot be serialized is still sent with an empty body.
                        String body;
                        try {
                            body = SerializationUtilsKt.getDefaultMoshi().adapter(DiagnosisReportRequest.class).toJson(request);
                        } catch (Throwable serializeError) {
                            // The log call itself is guarded. If logging throws, that throwable
                            // becomes the ErrorResult and no request is sent.
                            try {
                                IKLog.e(request + ", Json parse fail", serializeError);
                                body = "";
                            } catch (Throwable logError) {
                                error = logError;
                                break send;
                            }
                        }
                        try {
                            // Exceptions from sending, reading the body or parsing are caught
                            // below and become an ErrorResult.
                            Response response = HttpUtilsKt.sendRequest("/api/diagnosis/report", "POST", domain, null, null,
                                    RequestBody.Companion.create(body, MediaType.Companion.get("application/json")));
                            ResponseBody responseBody = response.body();
                            NetworkResponseModel model = null;
                            String responseText;
                            if (responseBody == null) {
                                responseText = null;
                            } else {
                                responseText = responseBody.string();
                            }
                            if (responseText != null) {
                                // The reply is parsed as a NetworkResponseModel parameterized by
                                // Map. A parse failure is only logged and leaves model null, which
                                // forces a FailureResult.
                                ParameterizedType type = Types.newParameterizedType(NetworkResponseModel.class, Map.class);
                                try {
                                    model = (NetworkResponseModel) SerializationUtilsKt.getDefaultMoshi().adapter(type).fromJson(responseText);
                                } catch (Throwable parseError) {
                                    IKLog.e(Intrinsics.stringPlus(responseText, ", Json parse fail"), parseError);
                                }
                            }
                            // Success requires a 2xx response, a parsed model and a dm_error
                            // of 0. Any other outcome, such as dm_error 1, becomes a
                            // FailureResult that carries the raw body text.
                            if (response.isSuccessful() && model != null && model.dmError == 0) {
                                result = new ApiResult.SuccessResult<>(response.code(), model);
                                break report;
                            }
                            // FailureResult keeps the HTTP code, any parsed model and the raw
                            // text. For example, a 500 reply with an unparsable body gives code
                            // 500, a null model and that text.
                            result = new ApiResult.FailureResult<>(response.code(), model, responseText);
                            break report;
                        } catch (Throwable requestError) {
                            error = requestError;
                        }
                    }
                    result = new ApiResult.ErrorResult<>(error);
                }
            }
            if (result instanceof ApiResult.SuccessResult) {
                IKLog.d("APM", "\u4e0a\u62a5\u8bca\u65ad\u6570\u636e\u6210\u529f", new Object[0]);
            } else {
                IKLog.d("APM",
                        Intrinsics.stringPlus("\u8bca\u65ad\u4e0a\u62a5\u6570\u636e\u5931\u8d25 Report Diagnosis http fail: ", result),
                        new Object[0]);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The cast to T is erased at runtime, so the original throwable is thrown without wrapping,
     * and no RuntimeException is ever returned.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
