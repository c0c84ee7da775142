package app.diagnosis;

import app.network.ApiResult;

import com.galleza.common.apm.apmcore.model.NetworkResponseModel;
import com.galleza.common.apm.apmcore.model.reportnetwork.DiagnosisReportRequest;
import com.galleza.common.apm.apmcore.utils.HttpUtilsKt;
import com.galleza.common.apm.apmcore.utils.SerializationUtilsKt;
import com.quavatro.ingkee.logger.IKLog;

import app.web.x0;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.ParameterizedType;
import java.util.Map;

import k.d0;
import k.e0;
import k.g0;
import k.x;

import org.json.JSONObject;

/**
 * Posts one diagnosis message as JSON to /api/diagnosis/report and logs whether it succeeded; all
 * four arguments must be non-null.
 */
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
            Intrinsics.checkNotNullParameter(msg, "$msg");
            Intrinsics.checkNotNullParameter(diagnosisId, "$diagnosisId");
            Intrinsics.checkNotNullParameter(tp, "$tp");
            Intrinsics.checkNotNullParameter(act, "$act");
            JSONObject dataJson = new JSONObject();
            // The message is wrapped as {"diagnosis": msg}, and that string becomes the request's
            // data field.
            dataJson.put("diagnosis", msg);
            String data = dataJson.toString();
            Intrinsics.checkNotNullExpressionValue(data, "dataJson.toString()");
            DiagnosisReportRequest request = new DiagnosisReportRequest(diagnosisId, tp, act, data, null, null, null, null, 0, null,
                    null, 0L, null, 8176, null);
            String domain = HttpUtilsKt.getReportDomain();
            ApiResult result;
            report:
            {
                // Without a report domain no request is made; the result is an ErrorResult naming
                // the endpoint.
                if (domain == null) {
                    result = new ApiResult.ErrorResult<>(new Throwable(Intrinsics.stringPlus("\u4e0a\u62a5\u57df\u540d\u4e3a\u7a7a: ",
                            "/api/diagnosis/report")));
                } else {
                    Throwable error;
                    send:
                    {
                        // A request that cannot be serialized is still sent with an empty body.
                        String body;
                        // A serialization failure still sends the request with an empty body. If
                        // logging that failure also throws, nothing is sent and that throwable
                        // becomes the ErrorResult.
                        try {
                            body = SerializationUtilsKt.getMoshi().a(DiagnosisReportRequest.class).d(request);
                        } catch (Throwable serializeError) {
                            try {
                                IKLog.e(request + ", Json parse fail", serializeError);
                                body = "";
                            } catch (Throwable logError) {
                                error = logError;
                                break send;
                            }
                        }
                        try {
                            d0.a requestBodyFactory = d0.Companion;
                            x.a mediaTypeFactory = x.f_4;
                            e0 response = HttpUtilsKt.executeRequest("/api/diagnosis/report", "POST", domain, null, null,
                                    requestBodyFactory.a(body, x.a.a("application/json")));
                            g0 responseBody = response.s;
                            NetworkResponseModel model = null;
                            String responseText;
                            // A missing response body leaves both the text and the model null,
                            // which always yields a FailureResult.
                            if (responseBody == null) {
                                responseText = null;
                            } else {
                                responseText = responseBody.g();
                            }
                            if (responseText != null) {
                                ParameterizedType type = x0.w(NetworkResponseModel.class, Map.class);
                                // A body that fails to parse is logged and treated as no model, so
                                // the call counts as a failure instead of throwing.
                                try {
                                    model = (NetworkResponseModel) SerializationUtilsKt.getMoshi().b(type).b(responseText);
                                } catch (Throwable parseError) {
                                    IKLog.e(Intrinsics.stringPlus(responseText, ", Json parse fail"), parseError);
                                }
                            }
                            // Success requires response.e() to be true, a parsed model and a model
                            // code of 0. Any other outcome, such as code 1, becomes a
                            // FailureResult that carries the raw body text.
                            if (response.e() && model != null && model.code == 0) {
                                result = new ApiResult.SuccessResult<>(response.e, model);
                                break report;
                            }
                            result = new ApiResult.FailureResult<>(response.e, model, responseText);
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
            // Anything thrown outside the inner handlers, such as a JSON error while building the
            // payload, is rethrown unchanged and unwrapped.
            throw sneakyThrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
