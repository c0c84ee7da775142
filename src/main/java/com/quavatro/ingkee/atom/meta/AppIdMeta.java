/*
 * Reads the ik_appid manifest meta-data once per process and Base64-decodes it into an event-id
 * prefix and a cv prefix. A string resource may override the event-id prefix, and the result is
 * validated before it is cached. obtainFrom builds the cached instance under a class lock on first
 * use, through obtainAppIdMeta and checkAppIdMeta. After that it hands each caller a fresh copy of
 * the cached fields. A validation failure throws IllegalArgumentException out of obtainFrom and
 * leaves nothing cached, so the next call repeats the whole read.
 */
package com.quavatro.ingkee.atom.meta;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.quavatro.ingkee.logger.IKLog;

import app.text.StringBuilderUtils;
import app.web.ServiceUtils;

import java.io.Serializable;

/**
 * App中的IK_APPID Meta元数据配置
 *
 */
public class AppIdMeta implements Serializable {

    /**
     * meta配置的appid key
     */
    private static final String META_KEY_IK_APP_ID = "ik_appid";
    /**
     * resource配置的埋点前缀key
     */
    private static final String RES_KEY_IK_EID_PREFIX = "ik_eid_prefix";

    /**
     * Positions in the colon-split decoded text. Element 0 becomes eidPrefix (and so appName), and
     * element 1 becomes cvPrefix.
     */
    private static final int INDEX_APP_NAME = 0;
    private static final int INDEX_CV_PREFIX = 1;

    /**
     * volatile so that the double-checked initialisation in obtainFrom publishes a fully built
     * instance to other threads.
     */
    private static volatile AppIdMeta sInstance = null;

    /**
     * 埋点事件id前缀
     */
    public final String eidPrefix;

    /**
     * cv前缀
     */
    public final String cvPrefix;

    /**
     * 最原始的IK_APPID(AndroidManifest中的值)
     */
    public final String appId;
    /**
     * app name
     */
    public final String appName;

    /**
     * constructor
     *
     * @param eidPrefixUrlName 埋点事件id前缀
     * @param cvPrefix         cv前缀
     * @param appId            AndroidManifest.xml中的meta字段原始值
     */
    public AppIdMeta(String eidPrefixUrlName, String cvPrefix, String appId) {
        // Nulls become empty strings, so all four fields are non-null; checkAppIdMeta and toString
        // rely on that.
        if (eidPrefixUrlName == null) {
            eidPrefixUrlName = "";
        }
        this.eidPrefix = eidPrefixUrlName;

        if (cvPrefix == null) {
            cvPrefix = "";
        }
        this.cvPrefix = cvPrefix;

        if (appId == null) {
            appId = "";
        }
        this.appId = appId;
        // appName is not a separate input. It always mirrors the event-id prefix.
        this.appName = eidPrefixUrlName;
    }

    /**
     * 检查获取到的数据是否能够真正的用于埋点(有些埋点信息可能缺失,或者有非Ascii字符等问题)
     *
     * @param instance app中的IK_APPID Meta数据
     */
    private static void checkAppIdMeta(AppIdMeta instance) {
        // appId and cvPrefix must be non-empty and cvPrefix must be ASCII. appName and eidPrefix
        // may be empty, but when present they must be ASCII too.
        if (TextUtils.isEmpty(instance.appId)) {
            throw new IllegalArgumentException("ik_appid内容不能设置为空: 请参照FAQ文档排查 https://code.example/android/atom/blob/master/FAQ.md");
        }

        if (TextUtils.isEmpty(instance.cvPrefix)) {
            throw new IllegalArgumentException(String.format("ik_appid内容错误: cv前缀反解内容为空(当前ik_appid为: %s), 请参照FAQ文档排查 https://code.example/android/atom/blob/master/FAQ.md", instance.appId));
        } else {
            // Scans from the last character backwards and throws at the first non-ASCII character
            // it meets.
            for (int i = instance.cvPrefix.length() - 1; i >= 0; --i) {
                if (isNotAscii(instance.cvPrefix.charAt(i))) {
                    throw new IllegalArgumentException(String.format("ik_appid内容错误: 反解内容出的cv前缀含有非Ascii字符(当前ik_appid为: %s), 请参照FAQ文档排查 https://code.example/android/atom/blob/master/FAQ.md", instance.appId));
                }
            }
        }

        if (!TextUtils.isEmpty(instance.appName)) {
            for (int i = instance.appName.length() - 1; i >= 0; --i) {
                if (isNotAscii(instance.appName.charAt(i))) {
                    throw new IllegalArgumentException(String.format("ik_appid内容错误: 反解内容出的eidPrefix含有非Ascii字符(当前ik_appid为: %s), 请参照FAQ文档排查 https://code.example/android/atom/blob/master/FAQ.md", instance.appId));
                }
            }
        }

        if (!TextUtils.isEmpty(instance.eidPrefix)) {
            for (int i = instance.eidPrefix.length() - 1; i >= 0; --i) {
                if (isNotAscii(instance.eidPrefix.charAt(i))) {
                    throw new IllegalArgumentException(String.format("ik_appid内容错误: 反解内容出的eidPrefix含有非Ascii字符(当前ik_appid为: %s), 请参照FAQ文档排查 https://code.example/android/atom/blob/master/FAQ.md", instance.appId));
                }
            }
        }
    }

    // 标注非Ascii字符
    private static boolean isNotAscii(int ch) {
        // A set bit above the low seven means ch is above 0x7F. For 'A' (0x41), 0x41 & ~0x7F is 0,
        // so it is ASCII. For 'é' (0xE9), the result is 0x80, so it is not ASCII.
        int mask = 0x7F;
        return (~mask & ch) != 0x0;
    }

    /**
     * 从app中读取数据
     *
     * @param context {@link Context}
     * @return app中的IK_APPID Meta数据
     */
    private static AppIdMeta obtainAppIdMeta(Context context) {
        // A missing meta-data value becomes the empty string, which decodes to no bytes. Both
        // prefixes then stay empty, and checkAppIdMeta rejects the result.
        String appId = ServiceUtils.getMetaDataString(context, META_KEY_IK_APP_ID);
        if (appId == null) {
            appId = "";
        } else {
            appId = appId.trim();
        }

        // Uses the URL-safe Base64 alphabet ('-' and '_' in place of '+' and '/'). The decoded
        // bytes become text in the platform default charset.
        String value = new String(Base64.decode(appId, Base64.URL_SAFE));
        String eidPrefix = "";
        String cvPrefix = "";
        if (!TextUtils.isEmpty(value)) {
            // Only the first two colon-separated parts are used, each trimmed: "ab:cd:ef" gives
            // eidPrefix "ab" and cvPrefix "cd". "ab" or "ab:" splits into one element, because
            // split drops trailing empty strings, so both prefixes stay empty.
            String[] array = value.split(":");
            if (array.length >= 2) {
                eidPrefix = array[INDEX_APP_NAME].trim();
                cvPrefix = array[INDEX_CV_PREFIX].trim();
            }
        }

        // When the ik_eid_prefix string resource exists, it replaces the decoded event-id prefix
        // untrimmed, and appName with it. It is still subject to the ASCII check.
        final String applyResEidPrefix = ServiceUtils.getStringResource(context, RES_KEY_IK_EID_PREFIX);
        if (applyResEidPrefix != null) {
            IKLog.i("AtomManager", String.format("正在使用自定义埋点前缀覆盖从appid中解析出的埋点前缀, eidPrefix=%s", applyResEidPrefix));
            eidPrefix = applyResEidPrefix;
        }

        // 构建原始数据
        AppIdMeta instance = new AppIdMeta(eidPrefix, cvPrefix, appId);
        // 检查数据完整性
        checkAppIdMeta(instance);

        return instance;
    }

    /**
     * 获取{@link AppIdMeta} 在整个进程中都是同一个对象
     *
     * @param context 上下文
     * @return 获取到的 {@link AppIdMeta}
     */
    public static AppIdMeta obtainFrom(Context context) {

        // The unsynchronised read skips the lock once the instance exists. The second check inside
        // the lock stops two threads from both building it.
        if (sInstance == null) {
            synchronized (AppIdMeta.class) {
                if (sInstance == null) {
                    sInstance = obtainAppIdMeta(context);
                }
            }
        }

        // Each call returns a new object rather than the cached one, so two results are equal in
        // content but not identical. Once the instance is cached, the context passed to later
        // calls is not read.
        return new AppIdMeta(sInstance.eidPrefix, sInstance.cvPrefix, sInstance.appId);
    }

    @Override
    public String toString() {
        // appendQuoted receives each value, the quote character and the label text that follows
        // it. appId is appended last, directly, before the closing quote and brace.
        StringBuilder build = StringBuilderUtils.newBuilder("AppIdMeta{appName='");

        StringBuilderUtils.appendQuoted(build, appName, '\'', ", eidPrefix='");
        StringBuilderUtils.appendQuoted(build, eidPrefix, '\'', ", cvPrefix='");
        StringBuilderUtils.appendQuoted(build, cvPrefix, '\'', ", appId='");

        return build.append(appId).append('\'').append('}').toString();
    }
}
