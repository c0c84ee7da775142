/*
 * Appends query parameters to a URL string in two ways. makeUrl edits the text directly, adding
 * "?" or "&" before each URL-encoded value and throwing an IllegalAccessError on an empty URL.
 * makeUrlSafely parses with OkHttp's HttpUrl and adds parameters through its builder, returning
 * null for an empty or unparsable URL.
 */
package com.quavatro.ingkee.tracker.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;

public class UrlHelper {

    private UrlHelper() {
    }

    @Deprecated
    @SafeVarargs
    public static String makeUrl(String saveUrl, Map<String, String>... paramsMap) {
        if (TextUtils.isEmpty(saveUrl)) {
            throw new IllegalAccessError("URL为空");
        }
        final StringBuilder urlBuffer = new StringBuilder();
        // "a?x=1" is left as is, "a" becomes "a?", and "a?" is left as is.
        if (Uri.parse(saveUrl).getQueryParameterNames().size() != 0) {
            // 原有url拥有query项, 那么追加的参数应该以"&"为开头
            urlBuffer.append(saveUrl);
        } else {
            urlBuffer.append(saveUrl);
            // 符合直接追加时则添加分割符
            if (saveUrl.charAt(saveUrl.length() - 1) != '?') {
                urlBuffer.append("?");
            }
        }

        // 每个Map中的key-value拼接成query
        if (paramsMap != null) {
            for (Map<String, String> map : paramsMap) {
                if (map != null && map.size() > 0) {
                    final Set<Map.Entry<String, String>> paramSet = map.entrySet();
                    for (Map.Entry<String, String> entry : paramSet) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        // Entries with a null key or value are skipped without adding a separator.
                        if (value != null && key != null) {
                            try {
                                final int lastIndexOfCharacter = urlBuffer.lastIndexOf("?");
                                // 拼接&时进行条件判断
                                // 当为?的下一个位置, 情况如url?者后缀
                                if (lastIndexOfCharacter != urlBuffer.length() - 1) {
                                    urlBuffer.append("&");
                                }
                                urlBuffer.append(key).append("=")
                                        .append(URLEncoder.encode(value, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                TrackerLogger.e(String.format("Query参数某字段存在无法编码的问题, 已丢弃该参数: key=%s, value=%s, exception=%s",
                                        key, value, e.getCause()));
                                // 发生该异常时, 说明已存在的value值无法被转码, 会跳过处理, 继续执行可以保证有效的query参数不被干扰.
                            }
                        }
                    }
                }
            }
        }
        return urlBuffer.toString();
    }

    public static String makeUrlSafely(String saveUrl, Map<String, String> paramsMap) {
        if (TextUtils.isEmpty(saveUrl)) {
            return null;
        }

        HttpUrl oUrl = HttpUrl.parse(saveUrl);
        if (oUrl == null) {
            return null;
        }
        // paramsMap must not be null; an empty map returns the input string unchanged rather than
        // the parsed form.
        if (paramsMap.isEmpty()) {
            return saveUrl;
        }
        HttpUrl.Builder urlBuilder = oUrl.newBuilder();
        for (String key : paramsMap.keySet()) {
            // TextUtils.isEmpty also skips null keys.
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String valueObj = paramsMap.get(key);
            try {
                // The value is encoded here and passed as already encoded, so OkHttp does not
                // encode it a second time; a null value becomes empty, giving "key=".
                urlBuilder.addEncodedQueryParameter(key, URLEncoder.encode(valueObj == null ? "" : valueObj,
                        "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                TrackerLogger.e(String.format("Query参数某字段存在无法编码的问题, 已丢弃该参数: key=%s, value=%s, exception=%s",
                        key, valueObj, e.getCause()));
                // 发生该异常时, 说明已存在的value值无法被转码, 会跳过处理, 继续执行可以保证有效的query参数不被干扰.
            }
        }
        // The result comes from the builder, so it is OkHttp's canonical form of the URL, for
        // example with the host in lower case.
        return urlBuilder.toString();
    }
}
