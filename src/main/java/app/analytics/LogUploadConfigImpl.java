/*
 * Adapts the application and the ServiceInfoManager URLs to LogUploadConfig for
 * IKLogUploadManager. The three URL getters look up fixed keys on every call, while the biz name
 * and uid come from LogUploadConfigDefaults with this instance passed in.
 */
package app.analytics;

import android.app.Application;
import android.content.Context;

import com.quavatro.ingkee.log.upload.manager.LogUploadConfig;

import app.serviceinfo.ServiceInfoManager;
import app.upload.config.LogUploadConfigDefaults;

import kotlin.jvm.internal.Intrinsics;

public final class LogUploadConfigImpl implements LogUploadConfig {
    public final Application application;

    /**
     * Created by LogComponent.onAppReady; getContext returns this application.
     */
    public LogUploadConfigImpl(Application application) {
        this.application = application;
    }

    @Override
    public String getBizName() {
        return LogUploadConfigDefaults.getBizName(this);
    }

    @Override
    public Context getContext() {
        return this.application;
    }

    @Override
    public String getResultUpdateUrl() {
        // checkNotNullExpressionValue throws if the lookup returns null, so a missing key fails at
        // call time instead of handing null to the uploader; the same holds for the other two URL
        // getters.
        String url = ServiceInfoManager.INSTANCE.getUrl("LOG_COLLECTION_RESULT_UPDATE");
        Intrinsics.checkNotNullExpressionValue(url, "getInstance().getUrl(\"LO…OLLECTION_RESULT_UPDATE\")");
        return url;
    }

    @Override
    public String getStatusQueryUrl() {
        String url = ServiceInfoManager.INSTANCE.getUrl("LOG_COLLECTION_STATUS_QUERY");
        Intrinsics.checkNotNullExpressionValue(url, "getInstance().getUrl(\"LO…COLLECTION_STATUS_QUERY\")");
        return url;
    }

    @Override
    public String getTokenUrl() {
        String url = ServiceInfoManager.INSTANCE.getUrl("UPLOAD_TOKEN");
        Intrinsics.checkNotNullExpressionValue(url, "getInstance().getUrl(\"UPLOAD_TOKEN\")");
        return url;
    }

    @Override
    public String getUid() {
        return LogUploadConfigDefaults.getUid(this);
    }
}
