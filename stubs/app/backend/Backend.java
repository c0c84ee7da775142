/*
 * Stand-in for the app's backend, which can't be had: its domain list (COS and SLB), service-info registry,
 * tracker and log-collection servers, log storage, APM config and report servers, the DNS config, the App server's
 * FCM-token and attribution endpoints, and the domain-refresh alert webhook. One handler serves them all on 127.0.0.1, over
 * plain HTTP and, for the domain refresh (which forces https), over TLS with the keys it is given. It keeps
 * and prints each request it receives, and answers each from the request and its own address: its domains and
 * server urls point back at itself.
 */
package app.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class Backend {
    private static final String OK = "{\"dm_error\":0,\"error_msg\":\"\"}";
    /** Service-info keys and their paths on this server. */
    private static final String[][] SERVERS = {{"SERVICE_INFO_V2", "/api/v2/base/serviceinfo/info"},
            {"CLIENT_LOG_UPLOAD", "/log/upload"}, {"LOG_BIGDATA_AUTO_UPLOAD_EVENT", "/api/log/auto_upload_event"},
            {"LOG_COLLECTION_RESULT_UPDATE", "/api/log/collection/result_update"},
            {"LOG_COLLECTION_STATUS_QUERY", "/api/log/collection/status_query"}, {"UPLOAD_TOKEN", "/api/upload/token"}};

    /** The path whose calls the APM config asks SLA records of (start/commands.json's reportSlaInfo reports one). */
    public static final String SLA_PATH = "/api/game/level";
    /** While set, the log-collection status asks for an upload; the upload's result clears it. */
    public volatile boolean logCollection;
    /** Each request received, as "METHOD path?query body" (a PUT's body as its size). */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The files PUT to /upload/..., by path. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final HttpsServer https;

    public Backend() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
        }
        http.start();
    }

    /** The plain HTTP server, e.g. "http://127.0.0.1:4321". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The TLS server as a domain entry, "127.0.0.1:port" (the refresh adds https). */
    public String tlsHost() {
        return "127.0.0.1:" + https.getAddress().getPort();
    }

    /** Starts the TLS server with these keys and certificate. */
    public void tls(SSLContext context) {
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // The raw request target less its query, its repeated slashes merged as web servers do ("//api/cfg/config"):
        // URI.getPath() would read "//api" as an authority.
        String path = exchange.getRequestURI().toString().replaceFirst("\\?.*", "").replaceAll("/{2,}", "/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        String line = method + " " + exchange.getRequestURI() + ("PUT".equals(method) ? " (" + body.length + " bytes)" : text.isEmpty() ? "" : " " + text);
        received.add(line);
        System.out.println("Backend " + line);
        if ("PUT".equals(method)) files.put(path, body);
        String reply;
        int code = 200;
        try {
            reply = reply(method, path, text);
        } catch (Exception e) {
            reply = e.toString();
            code = 400;
        }
        if (reply == null) code = 404;
        byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The domains that the COS list and the domain config hand out: the App and Serviceik servers are this one. */
    private JSONObject domains() throws Exception {
        return new JSONObject().put("App", url()).put("Serviceik", url());
    }

    /** A one-time diagnosis task (no start, end or schedule) of this data. */
    private static JSONObject probe(String id, JSONObject data) throws Exception {
        return new JSONObject().put("diagnosisId", id).put("tp", "start").put("data", data).put("delay", 0).put("schedule", 0)
                .put("startTime", 0).put("endTime", 0);
    }

    private String reply(String method, String path, String body) throws Exception {
        if (path.matches("/(pro|test)kH47lNINn6285mX6/[^/]+\\.text")) {
            // COS list: Base64 of its JSON, the domains and the COS domains to use next time (this server again).
            String json = domains().put("store_enable", true).put("dy_domain_store", new JSONArray().put(tlsHost())).toString();
            return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        }
        switch (path) {
            case "/api/cfg/dy":
                return new JSONObject().put("data", new JSONObject().put("value", domains())).toString();
            case "/api/v2/base/serviceinfo/info": {
                JSONArray servers = new JSONArray();
                for (String[] server : SERVERS) servers.put(new JSONObject().put("key", server[0]).put("url", url() + server[1]));
                byte[] md5 = MessageDigest.getInstance("MD5").digest(servers.toString().getBytes(StandardCharsets.UTF_8));
                return new JSONObject(OK).put("data", new JSONObject().put("md5", String.format("%032x", new BigInteger(1, md5)))
                        .put("server", servers)).toString();
            }
            case "/api/upload/token": {
                // Each file asked for gets its PUT url here, which is also where it stays.
                JSONArray targets = new JSONArray();
                JSONArray resources = new JSONObject(body).getJSONArray("resource");
                for (int i = 0; i < resources.length(); i++) {
                    String url = url() + "/upload/" + resources.getJSONObject(i).getString("task");
                    targets.put(new JSONObject().put("url", url).put("effect_url", url)
                            .put("headers", new JSONObject().put("Content-Type", new JSONArray().put("application/zip"))));
                }
                return new JSONObject(OK).put("response", targets).toString();
            }
            case "/api/log/collection/status_query":
                // Status 1 asks for a log upload.
                return new JSONObject(OK).put("data", new JSONObject().put("status", logCollection ? 1 : 0)).toString();
            case "/api/log/collection/result_update":
                logCollection = false;
                return OK;
            case "/api/cfg/config": {
                // APM on with the crash, ANR and lag reports (5 lags within 60000 ms), SLA records of SLA_PATH, and a
                // one-time http probe of this server and ping of 127.0.0.1.
                JSONArray types = new JSONArray();
                for (String type : new String[]{"CRASH", "ANR", "LAG"}) types.put(new JSONObject().put("type", type).put("period", 60000).put("quantity", 5));
                JSONObject sla = new JSONObject().put("master_switch", 1).put("path_cfg", new JSONArray().put(new JSONObject().put("path", SLA_PATH)));
                JSONObject http = new JSONObject().put("method", "GET").put("url", url() + "/api/cfg/dy").put("body", "").put("headers", new JSONObject());
                JSONObject ping = new JSONObject().put("host", "127.0.0.1").put("times", 1);
                JSONObject diagnosis = new JSONObject().put("http", new JSONArray().put(probe("http-1", http))).put("ping", new JSONArray().put(probe("ping-1", ping)));
                return new JSONObject(OK).put("data", new JSONObject().put("apm", new JSONObject().put("is_open_switch", 1)
                        .put("allowed_report_types", types)).put("sla", sla).put("diagnosis", diagnosis)).toString();
            }
            case "/time/getconfig": {
                // The DNS optimisation on, polled every 60 s: localhost's loopback addresses, which ping answers.
                JSONObject localhost = new JSONObject().put("hostname", "localhost").put("ip", new JSONArray().put("127.0.0.1"))
                        .put("ipv6", new JSONArray().put("::1"));
                return new JSONObject().put("httpdns_switch", true).put("httpdns_refresh_timeout", 60).put("httpdns_buffer", 10)
                        .put("httpdns_ipv6_first", false).put("httpdns_ipv6_leeway", "25").put("httpdns_ipv6_leeway_percent", "0.2")
                        .put("httpdns_hostnames", new JSONArray().put(localhost)).toString();
            }
            case "/upload/media":
                return new JSONObject(OK).put("url", url() + "/upload/media/" + received.size()).toString();
            case "/log/upload":
            case "/api/log/auto_upload_event":
            case "/api/apm/report":
            case "/api/sla/report":
            case "/api/diagnosis/report":
            case "/api/behavior/report":
            case "/v1/fcm/registration-token":
            case "/v1/af/install/attribution":
            case "/alert":
                return OK;
            default:
                return "PUT".equals(method) && path.startsWith("/upload/") ? "" : null;
        }
    }
}
