/*
 * Appends the provider's key/value pairs as query parameters to every outgoing request URL, then
 * passes the rebuilt request down the chain. The provider is invoked on each request, so the
 * values are those current at the moment of sending.
 */
package app.net;

import java.io.IOException;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class HeaderInterceptor implements Interceptor {

    /**
     * 提供要追加到请求 URL 上的 atom 参数.
     */
    public final Function0<Map<String, Object>> headerProvider;

    @SuppressWarnings("unchecked")
    public HeaderInterceptor(Function0<? extends Map<String, ? extends Object>> atomGetter) {
        // The unchecked cast only widens the type; values are read solely through toString.
        this.headerProvider = (Function0<Map<String, Object>>) (Function0) atomGetter;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl.Builder newUrl = request.url().newBuilder();
        Map<String, Object> maps = headerProvider.invoke();

        for (Map.Entry<String, Object> entry : maps.entrySet()) {
            String key = entry.getKey();
            String k = key == null ? "" : key;
            Object value = entry.getValue();
            String text = value == null ? null : value.toString();
            String v = text == null ? "" : text;
            // Null keys or values become empty, and blank ones are skipped: {"uid":"12","cv":" "}
            // adds only uid=12. addQueryParameter appends, so an existing parameter of the same
            // name stays in the URL.
            if (StringsKt.isBlank(k) || StringsKt.isBlank(v)) {
                continue;
            }
            newUrl.addQueryParameter(k, v);
        }

        HttpUrl url = newUrl.build();
        Request newRequestTemp = request.newBuilder().url(url).build();

        return chain.proceed(newRequestTemp);
    }
}
