/*
 * Checks DnsOptimizer.pingAndSelect on a list with one invalid entry and one local address. It
 * also checks the order Ipv6FirstComparator gives under each value of AddressSorting.ipv6First.
 */
package app.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pridalin.ikdnsoptimize.adapter.track.TrackPingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dns.track.PingResultStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DnsOptimizerTest {

    /** The machine's ping picks the answering IP for the host; each ping is kept for ping_result. */
    @Test
    public void pingSelectsTheAnsweringIp() {
        DnsOptimizer optimizer = DnsOptimizer.INSTANCE;
        PingResultStore store = new PingResultStore();
        // The store replaces the tracker, so each ping result is collected for the checks below.
        optimizer.tracker = store;

        // The results are recorded in list order. The invalid entry records cost -1, and the
        // loopback address is chosen.
        optimizer.pingAndSelect("p.test", Arrays.asList("not-an-ip", "127.0.0.1"), optimizer.configs);

        CachedAddress chosen = optimizer.configs.get("p.test");
        assertEquals("127.0.0.1", chosen.address);
        // The chosen entry's expireTime equals the recorded cost of its ping, and lies strictly
        // between 0 and 300.
        assertTrue(chosen.expireTime > 0 && chosen.expireTime < 300);
        assertTrue(optimizer.isCachedIp("p.test", "127.0.0.1"));
        List<TrackPingResult.Info> infos = store.trackInfos;
        assertEquals(2, infos.size());
        assertEquals("-1", infos.get(0).cost);
        assertEquals(String.valueOf(chosen.expireTime), infos.get(1).cost);
    }

    /** The system-DNS order follows the config's IPv6-first switch. */
    @Test
    public void systemAnswersFollowTheIpv6FirstSwitch() throws Exception {
        InetAddress v4 = InetAddress.getByName("127.0.0.1"), v6 = InetAddress.getByName("::1");
        List<InetAddress> list = new ArrayList<>(Arrays.asList(v4, v6));
        AddressSorting.ipv6First = true;
        list.sort(Ipv6FirstComparator.INSTANCE);
        assertEquals(v6, list.get(0));
        AddressSorting.ipv6First = false;
        list.sort(Ipv6FirstComparator.INSTANCE);
        // Setting the flag back to true after the sort does not reorder the list, so v4 stays
        // first.
        AddressSorting.ipv6First = true;
        assertEquals(v4, list.get(0));
    }
}
