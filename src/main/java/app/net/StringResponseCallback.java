/*
 * Adapts an OkHttp callback to ResultCallback<String>. Transport failures go to onError with code
 * -1 and the exception message, or "" if there is none. Every response, whatever its status code,
 * goes to onSuccess with the body text.
 */
package app.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class StringResponseCallback implements Callback {
    public final ResultCallback<String> callback;

    public StringResponseCallback(ResultCallback<String> callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        ResultCallback<String> callback = this.callback;
        if (callback != null) {
            callback.onError(-1, e.getMessage() == null ? "" : e.getMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String text = "";
        ResponseBody body = response.body();
        if (body == null) {
            text = null;
        } else {
            // string() reads the whole body and closes it. A read failure throws out of
            // onResponse, and a missing body yields null.
            text = body.string();
        }
        String data = text;
        ResultCallback<String> callback = this.callback;
        if (callback != null) {
            callback.onSuccess(data);
        }
    }
}
