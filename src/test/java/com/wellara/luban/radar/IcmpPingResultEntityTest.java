/*
 * Feeds Linux ping output to IcmpPingResultEntity.Companion.parse and checks the fields it
 * extracts: counts, loss rate, TTL and round-trip statistics. It covers both a reachable host and
 * one that never replies.
 */
package com.wellara.luban.radar;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.wellara.luban.radar.core.icmp.IcmpPingResultEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IcmpPingResultEntityTest {

    @Test
    public void parsesPingOutput() {
        IcmpPingResultEntity e = IcmpPingResultEntity.Companion.parse(
                "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.04 ms\n"
                + "4 packets transmitted, 3 received, 25% packet loss, time 3004ms\n"
                + "rtt min/avg/max/mdev = 10.5/20.9/30.1/1.2 ms\n");
        // The counts come from the summary line: 4 transmitted and 3 received.
        assertEquals(4, e.getTransmitted());
        assertEquals(3, e.getReceived());
        // Loss is stored as a fraction, so 25% becomes 0.25f.
        assertEquals(0.25f, e.getLossrate(), 1e-6);
        // The TTL comes from the reply line's ttl=64.
        assertEquals(64, e.getTtl_current());
        // Round-trip times are truncated, not rounded: 10.5 gives 10, 20.9 gives 20, and 1.2 from
        // mdev gives the stddev of 1.
        assertEquals(10, e.getRttmin());
        assertEquals(20, e.getRttavg());
        assertEquals(30, e.getRttmax());
        assertEquals(1, e.getStddev());
    }

    @Test
    public void unreachableHostGivesZeros() {
        // With no reply line and no rtt line, TTL and round-trip fields stay 0, and 100% loss
        // gives 1.0.
        IcmpPingResultEntity e = IcmpPingResultEntity.Companion.parse(
                "2 packets transmitted, 0 received, 100% packet loss, time 1001ms\n");
        assertEquals(0, e.getReceived());
        assertEquals(1f, e.getLossrate(), 1e-6);
        assertEquals(0, e.getTtl_current());
        assertEquals(0, e.getRttavg());
    }
}
