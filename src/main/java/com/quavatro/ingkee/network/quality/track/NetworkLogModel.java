/*
 * Holds one network call's timing, connection and score fields as public strings, and serialises
 * the whole record to JSON through JsonUtils.
 */
package com.quavatro.ingkee.network.quality.track;

import app.json.JsonUtils;

/**
 * One call's network quality record, filled by NetworkQualityListener; durations are ms text.
 */
public class NetworkLogModel {
    public String fetchStart, reqHost, reqPath, reqScheme, reqMethod, reqStart, reqTime, respTime;
    public String task, dns, connect, secureConnect, block, reqCost, resCost, req, cost, ucost, total;
    public String conReused, ip, dnsOptimize, netProtocolName, tlsProtocolVersion, exid;
    public String respCode, respSize, totalBytesSent, totalBytesReceived;
    public String netStatus, delayScore, stabilityScore, waitScore;

    @Override
    public String toString() {
        // toString gives the JSON form, so string concatenation and logging produce JSON.
        return JsonUtils.toJson(this);
    }
}
