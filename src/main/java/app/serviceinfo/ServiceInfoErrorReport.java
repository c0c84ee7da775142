/*
 * Builds a diagnostic text for an invalid service-info model. It parses both the stored content
 * and the asset file named by storage.fileName, and reports how many servers each holds. In debug
 * mode the raw text of both sources is appended.
 */
package app.serviceinfo;

import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;

import java.util.Locale;

public final class ServiceInfoErrorReport {
    public final ServiceInfoStore storage;

    public ServiceInfoErrorReport(ServiceInfoStore storage) {
        this.storage = storage;
    }

    /**
     * Returns a String, typed as Object.
     */
    public final Object describe() {
        ServiceInfoStore storage = this.storage;
        String contentSp, contentAsset;
        contentSp = storage.infoStore.get();
        contentAsset = ServiceInfoStore.readAsset(storage.fileName);
        ServiceInfoModel serviceInfoSp = ServiceInfoModel.fromJson(contentSp);
        ServiceInfoModel serviceInfoAsset = ServiceInfoModel.fromJson(contentAsset);
        // A source that fails to parse, or lacks data or servers, counts as 0.
        int sizeSp = serviceInfoSp != null && serviceInfoSp.data != null && serviceInfoSp.data.servers != null ? serviceInfoSp.data.servers.size() : 0;
        int sizeAsset = serviceInfoAsset != null && serviceInfoAsset.data != null && serviceInfoAsset.data.servers != null ? serviceInfoAsset.data.servers.size() : 0;
        // Locale.US keeps the %d counts in ASCII digits whatever the device locale.
        StringBuilder errorInfo = new StringBuilder(String.format(Locale.US, "Got an invalid service info model !! " +
                "parse failed or empty data otherwise assert file is not matched with baseUrl ???? " +
                "check them please !!! " +
                "\t k-v size from sp: %d;  k-v size from backup file: %d", sizeSp, sizeAsset));
        boolean debug = ServiceInfoManager.INSTANCE.debug;
        if (debug) {
            String contentDebug = "\n\n sp content -> " + contentSp + "\n\n assert file content  d-> " + contentAsset;
            errorInfo.append(contentDebug);
        }
        return errorInfo.toString();
    }
}
