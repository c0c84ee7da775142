/*
 * Runs one ping-and-select pass for a fetched config on its own thread. It applies a positive
 * httpdns_buffer, then calls pingAndSelect for each host's IPv4 and IPv6 lists into the matching
 * tables. Afterwards it sends the collected ping records as one "ping_result" track event and
 * clears them. When a listener is set, it posts a host-to-IPv4 map of the current table.
 */
package app.dns;

import android.text.TextUtils;

import com.quavatro.ingkee.tracker.Trackers;
import com.pridalin.ikdnsoptimize.adapter.track.TrackPingResult;
import com.pridalin.ikdnsoptimize.core.DnsConfigInfo;
import com.pridalin.ikdnsoptimize.core.DnsNameIpsInfo;
import com.pridalin.lovetigresse.verse.components.NetComponent;

import dns.track.PingResultStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;
import okhttp3.Callback;

/**
 * 更新Dns解析的任务
 */
public class DnsUpdateTask implements Runnable {

    public final DnsConfigInfo config;

    @Override
    public void run() {
        DnsOptimizer optimizer = DnsOptimizer.INSTANCE;
        DnsConfigInfo config = this.config;
        ArrayList<DnsNameIpsInfo> hostnames = config.httpdns_hostnames;
        if (hostnames != null && hostnames.size() > 0) {
            // The buffer is applied before any pinging, so this pass compares against the new
            // margin. A value of 0 or below keeps the old one.
            int buffer = config.httpdns_buffer;
            if (buffer > 0) {
                optimizer.bufferSize = buffer;
            }
            for (DnsNameIpsInfo info : config.httpdns_hostnames) {
                // A host with no name or no IPv4 addresses is skipped entirely, so its IPv6 list
                // is not pinged either.
                boolean hasIps = info != null && !TextUtils.isEmpty(info.hostname)
                        && info.ip != null && info.ip.size() > 0;
                if (!hasIps) {
                    continue;
                }
                ArrayList<String> ip = info.ip;
                if (ip != null && !ip.isEmpty()) {
                    optimizer.pingAndSelect(info.hostname, info.ip, optimizer.configs);
                }
                ArrayList<String> ipv6 = info.ipv6;
                if (ipv6 != null && !ipv6.isEmpty()) {
                    optimizer.pingAndSelect(info.hostname, info.ipv6, optimizer.ipv6Configs);
                }
            }
            PingTracker tracker = optimizer.tracker;
            if (tracker != null) {
                PingResultStore store = (PingResultStore) tracker;
                TrackPingResult result = new TrackPingResult();
                // The records from this pass are gathered into one result and sent, then cleared
                // so the next pass starts empty.
                result.infos.addAll(store.trackInfos);
                Trackers.getInstance().sendTrackData(result, "ping_result", "quality", false);
                store.trackInfos.clear();
            }
            DnsUpdateListener listener = optimizer.listener;
            // The listener only gates the push. The IPv4 table goes to NetComponent.extraInfo (observed
            // by DnsIpReporter), and IPv6 choices are not pushed.
            if (listener != null) {
                Map<String, CachedAddress> configs = optimizer.configs;
                Map<String, String> map = new LinkedHashMap<>();
                // MapsKt.toMap takes a snapshot of the concurrent table. The LinkedHashMap keeps
                // the snapshot's iteration order, with each CachedAddress reduced to its address
                // string.
                for (Map.Entry<String, CachedAddress> entry : MapsKt.toMap(configs).entrySet()) {
                    map.put(entry.getKey(), entry.getValue().address);
                }
                NetComponent.Companion.getExtraInfo().postValue(map);
            }
        }
    }

    public DnsUpdateTask(Callback callback, DnsConfigInfo config) {
        this.config = config;
    }
}
