package app.brilador;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class DomainConfig {
    public final String clientVersion;
    public final String appAlias;
    public final String[] cosDomains;
    public final String key;
    public final boolean testMode;
    public final String[] slbDomains;
    public final String slbPath;

    /**
     * The parameter hides the cosDomains field, and the task passes that field in as a list. Each
     * entry yields one URL, in input order.
     */
    public final List<HttpUrl> buildCosUrls(List<String> cosDomains) {
        // testMode picks which fixed prefix is used, and the key gets a ".text" suffix, so key
        // "k1" ends the path in "k1.text".
        String path = (testMode ? "/testkH47lNINn6285mX6/" : "/prokH47lNINn6285mX6/") + key + ".text";
        ArrayList<HttpUrl> urls = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(cosDomains, 10));
        for (String domain : cosDomains) {
            String[] separators = {":"};
            // Strip the scheme, the url is always rebuilt as https
            String scheme = "https://";
            if (!StringsKt.startsWith(domain, "https://", false)) {
                scheme = "http://";
                if (StringsKt.startsWith(domain, "http://", false)) {
                    domain = StringsKt.replace(domain, scheme, "", false);
                }
            } else {
                domain = StringsKt.replace(domain, scheme, "", false);
            }
            List<String> parts = StringsKt.split(domain, separators, false, 0);
            String hostPart = parts.get(0);
            String portText = CollectionsKt.getOrNull(parts, 1);
            // parseInt throws NumberFormatException when the text after the colon is not a decimal
            // number, and that ends the whole call.
            Integer portValue = portText == null ? null : Integer.valueOf(Integer.parseInt(portText));
            Pair<String, Integer> hostAndPort = new Pair<>(hostPart, portValue);
            String host = hostAndPort.component1();
            Integer port = hostAndPort.component2();
            HttpUrl.Builder builder = new HttpUrl.Builder();
            builder.scheme("https");
            builder.host(host);
            builder.encodedPath(path);
            if (port != null) {
                builder.port(port);
            }
            urls.add(builder.build());
        }
        return urls;
    }

    public final List<HttpUrl> buildSlbUrls() {
        String[] slbDomains = this.slbDomains;
        ArrayList<HttpUrl> urls = new ArrayList<>(slbDomains.length);
        for (String domain : slbDomains) {
            String[] separators = {":"};
            String scheme = "https://";
            if (!StringsKt.startsWith(domain, "https://", false)) {
                scheme = "http://";
                if (StringsKt.startsWith(domain, "http://", false)) {
                    domain = StringsKt.replace(domain, scheme, "", false);
                }
            } else {
                domain = StringsKt.replace(domain, scheme, "", false);
            }
            List<String> parts = StringsKt.split(domain, separators, false, 0);
            String hostPart = parts.get(0);
            String portText = CollectionsKt.getOrNull(parts, 1);
            Integer portValue = portText == null ? null : Integer.valueOf(Integer.parseInt(portText));
            Pair<String, Integer> hostAndPort = new Pair<>(hostPart, portValue);
            String host = hostAndPort.component1();
            Integer port = hostAndPort.component2();

            HttpUrl.Builder builder = new HttpUrl.Builder();
            builder.scheme("https");
            builder.host(host);
            // OkHttp's encodedPath throws IllegalArgumentException unless the path starts with
            // "/", so slbPath must begin with a slash.
            builder.encodedPath(slbPath);
            // addQueryParameter percent-encodes each value.
            builder.addQueryParameter("cv", clientVersion);
            builder.addQueryParameter("app_alias", appAlias);
            builder.addQueryParameter("key", key);

            if (port != null) {
                builder.port(port);
            }
            urls.add(builder.build());
        }
        return urls;
    }

    public DomainConfig(String clientVersion, String appAlias, String[] cosDomains, String key, boolean testMode, String[] slbDomains, String slbPath) {
        this.clientVersion = clientVersion;
        this.appAlias = appAlias;
        this.cosDomains = cosDomains;
        this.key = key;
        this.testMode = testMode;
        this.slbDomains = slbDomains;
        this.slbPath = slbPath;
    }
}
