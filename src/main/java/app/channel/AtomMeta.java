/*
 * Builds one immutable metadata record for the running app from three sources: the app id and
 * prefixes from AppIdMeta, a channel triple read from the installed APK, and version and token
 * strings read through ServiceUtils under the keys ik_version and ik_token. Channel lookup first
 * asks ChannelInfo for a value stored in the APK signing block, and falls back to scanning zip
 * entry names only when that yields nothing. Either source string goes through
 * ChannelInfo.parseChannel and ChannelInfo.verify. The record is built only after the version and
 * token are checked as non-empty; otherwise fromContext throws.
 */
package app.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.quavatro.ingkee.atom.meta.AppIdMeta;
import com.quavatro.ingkee.logger.IKLog;

import app.web.ServiceUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AtomMeta {


    public static volatile AtomMeta instance;

    /**
     * 获取{@link AppIdMeta}的结构化信息
     *
     * @param context Context
     */
    public static AtomMeta fromContext(Context context) {

        // AppIdMeta supplies appId, cvPrefix and eidPrefix, which are used only in the final
        // constructor call.
        AppIdMeta appIdMeta = AppIdMeta.obtainFrom(context);
        app.channel.ChannelInfo channelInfo;

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Without ApplicationInfo there is no APK path to read, so the channel falls back to a
        // default ChannelInfo (lc 3000000000000000, cc GF10000).
        if (applicationInfo != null) {
            String apkName = applicationInfo.sourceDir;
            IKLog.d("ChannelInfo", String.format("从apk获取版本信息  dir:%s", apkName));

            String channelString = null;
            if (!TextUtils.isEmpty(apkName)) {
                // 先找APK签名块的键值对
                File apk = new File(apkName);
                if (apk.exists() && apk.isFile()) {
                    // Catching Throwable means any read or decode failure leaves channelString
                    // null, which sends control to the zip-entry-name fallback below.
                    try {
                        // 渠道信息所在签名块的Id
                        final byte[] bytes = app.channel.ChannelInfo.readValueById(apk, 0x881155ff);
                        if (bytes != null && bytes.length > 0) {
                            // The bytes are decoded as UTF-8 and must hold the same "adCode;cc;lc"
                            // form that parseChannel expects.
                            channelString = new String(bytes, "UTF-8");
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            // 签名块没找到 channelString ，那就去zip条目名中找
            if (!TextUtils.isEmpty(channelString)) {
                // A string with fewer than three ';' parts makes parseChannel return null, which
                // gives the default channel; verify may throw IllegalArgumentException in
                // debuggable builds when a field is empty.
                channelInfo = app.channel.ChannelInfo.parseChannel(channelString);
                if (channelInfo != null) {
                    app.channel.ChannelInfo.verify(channelInfo);
                } else {
                    channelInfo = new app.channel.ChannelInfo();
                }
            } else {
                // 渠道信息直接写在META-INF/channel_前缀的条目名中，格式为 adCode;cc;lc
                String prefix = "META-INF/channel_";

                String fileName = null;

                ZipFile zipFile = null;
                try {
                    zipFile = new ZipFile(apkName);
                    Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
                    ZipEntry zipEntry = null;

                    // One-element arrays keep a multi-prefix search shape; the first entry whose
                    // name starts with the prefix is kept, and the outer loop stops at once.
                    String[] prefixs = new String[1];
                    prefixs[0] = prefix;

                    String[] fileNames = new String[1];

                    // 只有一个前缀
                    while (enumeration.hasMoreElements()) {
                        zipEntry = enumeration.nextElement();

                        if (zipEntry == null) {
                            continue;
                        }

                        String zipEntryName = zipEntry.getName();

                        for (int n = 0; n < 1; n++) {
                            if (TextUtils.isEmpty(fileNames[n]) && zipEntryName.startsWith(prefixs[n])) {
                                fileNames[n] = zipEntryName;
                                break;
                            }
                        }
                        if (fileNames[0] != null) {
                            // 只保留了一个前缀，所以能这么处理
                            fileName = fileNames[0];
                            break;
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (zipFile != null) {
                        try {
                            zipFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (fileName != null && fileName.length() > 0) {

                    String channelAdCodeInfo;
                    if (!TextUtils.isEmpty(fileName)) {
                        // Stripping the 17-character prefix turns an entry named
                        // "META-INF/channel_A1;C2;300" into "A1;C2;300", which parses to adCode
                        // A1, cc C2, lc 300.
                        channelAdCodeInfo = fileName.substring(prefix.length());
                    } else {
                        channelAdCodeInfo = fileName;
                    }


                    channelInfo = app.channel.ChannelInfo.parseChannel(channelAdCodeInfo);
                    if (channelInfo != null) {
                        app.channel.ChannelInfo.verify(channelInfo);
                    } else {
                        channelInfo = new app.channel.ChannelInfo();
                    }
                } else {
                    channelInfo = new app.channel.ChannelInfo();
                }


            }
        } else {
            channelInfo = new app.channel.ChannelInfo();
        }

        // The version and token are read only after the channel is resolved, so a missing value
        // fails the whole call even when the channel lookup succeeded.
        String versionCodeInfo = ServiceUtils.getMetaDataString(context, "ik_version");


        String token = ServiceUtils.getMetaDataString(context,"ik_token");


        String appToken;
        if (TextUtils.isEmpty(token)) {
            appToken = "";
        } else {
            // "token:" is six characters long, so "token:abc " becomes "abc " here and "abc" after
            // the trim below; a value without the prefix is only trimmed.
            if (token.startsWith("token:")) {
                appToken = token.substring(6);
                IKLog.i("AtomMeta", String.format("ik_token parse: %s --> %s", token, appToken));
            } else {
                appToken = token;
            }
            appToken = appToken.trim();
        }

        String cv = "";

        if (versionCodeInfo != null) {
            cv = versionCodeInfo.trim();
        }


        // A null version has already become an empty cv, so both a missing and a blank ik_version
        // end in this exception.
        if (TextUtils.isEmpty(cv)) {
            throw new IllegalArgumentException("CV版号不能设置为空: 请参照FAQ文档排查 https://git.example/android/atom/blob/master/FAQ.md ");
        }
        
        if (TextUtils.isEmpty(appToken)) {
            throw new IllegalArgumentException("appToken不能设置为空: 请参照FAQ文档排查 https://git.example/android/atom/blob/master/FAQ.md ");
        }
        
        // cv is built as cvPrefix plus the trimmed version plus "_Android"; for example, prefix
        // "X" and version "1.0" give "X1.0_Android".
        return new AtomMeta(appIdMeta.appId,
                appIdMeta.cvPrefix + cv + "_Android",
                channelInfo.cc,
                channelInfo.lc,
                appToken,
                appIdMeta.eidPrefix
        );


    }

    public final String appToken;


    public final String appId;

    public final String cv;
    public final String channelCode;
    public final String lc;

    // app标识前缀
    public final String eidPrefix;

    /**
     * Null arguments are replaced here, so the fields are never null: cc falls back to GF10000, lc
     * to 3000000000000000, and every other field to an empty string.
     */
    public AtomMeta(
            String appId,
            String cv,
            String cc,
            String lc,
            String appToken,
            String eidPrefix) {
        this.appId = appId == null ? "" : appId;
        this.cv = cv == null ? "" : cv;
        this.channelCode = cc == null ? "GF10000" : cc;
        this.lc = lc == null ? "3000000000000000" : lc;
        this.appToken = appToken == null ? "" : appToken;
        this.eidPrefix = eidPrefix == null ? "" : eidPrefix;
    }

    @Override
    public String toString() {
        return "AtomMeta{" +
                "appToken='" + appToken + '\'' +
                ", appId='" + appId + '\'' +
                ", appName='" + eidPrefix + '\'' +
                ", cv='" + cv + '\'' +
                ", cc='" + channelCode + '\'' +
                ", lc='" + lc + '\'' +
                '}';
    }
}
