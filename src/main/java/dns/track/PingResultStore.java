/*
 * Holds ping records that DnsOptimizer appends and DnsUpdateTask copies and clears.
 * CopyOnWriteArrayList lets these calls run on different threads.
 */
package dns.track;

import com.pridalin.ikdnsoptimize.adapter.track.TrackPingResult;

import app.dns.PingTracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PingResultStore implements PingTracker {

    public List<TrackPingResult.Info> trackInfos = new CopyOnWriteArrayList<>();
}
