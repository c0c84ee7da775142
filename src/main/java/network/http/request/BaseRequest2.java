/*
 * Holds the shared state of an HTTP request: target URL, cache key, mode and time, and params and
 * headers that start empty for each instance. The constructor stores the URL and adds default
 * headers from HttpHeaders, and R lets subclasses name their own type.
 */
package network.http.request;

import android.text.TextUtils;

import com.quavatro.ingkee.network.cache.CacheMode;
import com.quavatro.ingkee.network.http.HttpHeaders;
import com.quavatro.ingkee.network.http.HttpParams;

import java.util.ArrayList;

import k.v;

/**
 * 请求的基类。
 */
public abstract class BaseRequest2<R extends BaseRequest2> {
    public String url;
    public String cacheKey;
    public CacheMode cacheMode;
    public long cacheTime = -1L;

    public HttpParams params = new HttpParams();
    public HttpHeaders headers = new HttpHeaders();

    public BaseRequest2(String url) {
        new ArrayList<>();
        this.url = url;

        // 解析url
        v.h(url);

        //添加公共请求头
        String acceptLanguage = HttpHeaders.getAcceptLanguage();
        // A null or empty value is skipped, so no blank header is ever added.
        if (!TextUtils.isEmpty(acceptLanguage)) headers.put("Accept-Language", acceptLanguage);

        String userAgent = HttpHeaders.getUserAgent();
        if (!TextUtils.isEmpty(userAgent)) headers.put("User-Agent", userAgent);
    }
}
