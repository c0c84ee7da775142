/*
 * Performs one blocking GET for the service-info JSON and parses it into a ServiceInfoModel.
 * buildRequest adds the common parameters from AtomManager, plus md5 and use_type, as query
 * parameters. fetch runs the request on the IKNetworkManager client and logs each failure before
 * returning null.
 */
package app.serviceinfo;

import android.text.TextUtils;

import app.web.ServiceUtils;

import com.wellara.core.network.IKNetworkManager;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;

import java.net.URLEncoder;
import java.util.HashMap;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ServiceInfoFetcher {

    /**
     * Default service-info endpoint, which ServiceInfoFetchTask uses as its fallback address.
     */
    public final String url;

    public ServiceInfoFetcher(String url) {
        this.url = url;
    }

    /**
     * Declares nothing; ServiceInfoFetchTask casts it to ServiceInfoUpdater before reporting.
     */
    public interface FetchCallback {
    }

    public final ServiceInfoModel fetch(String url, String expectedMd5) {
        OkHttpClient client = IKNetworkManager.getInstance().getClient();
        if (client == null) {
            ServiceUtils.logError("ServiceInfoFetcher", "Got null client from ikbasenetwork, ikbasenetwork is initialized?");
            return null;
        }
        // try-with-resources closes the response on every path, including the early returns.
        try (Response response = client.newCall(buildRequest(url, expectedMd5)).execute()) {
            if (!response.isSuccessful()) {
                ServiceUtils.warnIf(false, "fetch service info from server failed:  network request failed.");
                return null;
            }
            ResponseBody body = response.body();
            if (body == null) {
                ServiceUtils.warnIf(false, "fetch service info from server failed:  no response body.");
                return null;
            }
            String json = body.string();
            return ServiceInfoModel.fromJson(json);
        } catch (Exception e) {
            // Covers a URL that buildRequest could not parse as well as I/O and parse failures;
            // all of them end in a null return.
            ServiceUtils.warnIf(false, "fetch service info from server failed:  " + e.getClass().getSimpleName() + " -> " + e.getCause());
            e.printStackTrace();
        }
        return null;
    }

    public final Request buildRequest(String url, String expectedMd5) throws Exception {
        Request.Builder builder = new Request.Builder();
        builder.get();
        // The common map is cast to HashMap, so toMap must return one. md5 and use_type are put
        // afterwards and replace any entries with the same names.
        HashMap<String, String> params = (HashMap<String, String>) AtomManager.instance.model.toMap();
        params.put("md5", expectedMd5);
        params.put("use_type", "3");
        HttpUrl parse = HttpUrl.parse(url);
        if (parse == null) {
            throw new Exception("can't parse url: " + url);
        }
        HttpUrl.Builder urlBuilder = parse.newBuilder();
        for (String key : params.keySet()) {
            if (TextUtils.isEmpty(key))
                continue;
            String value = params.get(key);
            if (value == null)
                continue;
            // Values are encoded once with URLEncoder and then added as already encoded, so a
            // space becomes "+" and '&' becomes "%26".
            urlBuilder.addEncodedQueryParameter(key, URLEncoder.encode(value, "UTF-8"));
        }
        HttpUrl build = urlBuilder.build();
        builder.url(build);
        return builder.build();
    }
}
