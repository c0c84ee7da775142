/*
 * Handles a fetched FCM token by POSTing it as JSON to the registration-token path on the "App"
 * domain, on the IO dispatcher. A local ResultCallback only logs the result with the uid.
 * StringResponseCallback wraps that callback for OkHttp's asynchronous enqueue.
 */
package com.pridalin.lovetigresse.verse.components

import app.net.ResultCallback
import app.net.StringResponseCallback
import com.galleza.common.brilador.BrilaDor
import com.quavatro.ingkee.logger.IKLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class BindFcmTokenLambda(private val uid: Int) : (String) -> Unit {

    override fun invoke(it: String) {
        IKLog.d("LV_FCM", "Get fcm token success: $it")
        Dispatchers.IO.asExecutor().execute {
            val callback = object : ResultCallback<String> {
                override fun onSuccess(result: String?) {
                    IKLog.d("LV_FCM", "Bind fcm token success: response -> $result, uid -> $uid")
                }

                override fun onError(errorCode: Int, errorMsg: String) {
                    IKLog.e("LV_FCM", "Bind fcm token error: $errorMsg, $uid")
                }
            }

            // The token is inserted into the JSON string as it is.
            val json: String? = "{ \"token\": \"$it\" }"
            val requestPath = "/v1/fcm/registration-token"

            val baseUrl = BrilaDor.getDomain("App")
            val ok = NetComponent.okHttpClient

            // With no shared client or no domain, the callback gets error -1 and no request is
            // sent.
            if (ok == null || baseUrl == null) {
                callback.onError(-1, "OkHttpClient is $ok, BaseUrl is $baseUrl")
                return@execute
            }

            val builder = Request.Builder()
                .url("$baseUrl$requestPath")
            if (json == null) {
                builder.method("POST", "".toRequestBody(null))
            } else {
                val mediaType = "application/json".toMediaTypeOrNull()
                builder.post(json.toRequestBody(mediaType))
            }
            val req = builder.build()

            // enqueue returns at once, and the callback is invoked later on OkHttp's thread.
            ok.newCall(req).enqueue(StringResponseCallback(callback))
        }
    }
}
