/*
 * Keeps a chosen IP per host, in separate IPv4 and IPv6 tables, and picks it by pinging
 * candidates. pingAndSelect pings each address once and records each result with network-quality
 * scores when a tracker is set. It drops the cached IP if that IP no longer answers. It caches the
 * fastest answer under 300 ms when the cached IP had no result or the new one is faster by more
 * than bufferSize ms. isCachedIp checks an address against either table, and DnsUpdateTask drives
 * pingAndSelect and bufferSize from the fetched config.
 */
package app.dns;

import android.text.TextUtils;

import com.quavatro.iknetevaluator.IkNetQualityEvaluator;
import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.ikdnsoptimize.adapter.track.TrackPingResult;

import app.net.report.NetQualityReport;
import app.net.report.PingReport;
import dns.track.PingResultStore;
import app.web.ServiceUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DnsOptimizer {

    public static final DnsOptimizer INSTANCE = new DnsOptimizer();
    /**
     * The margin, in ms, by which a new IP's RTT must beat the current IP's RTT before it replaces
     * it. It is set from httpdns_buffer when that value is positive.
     */
    public volatile int bufferSize = 2;
    /**
     * Maps each host to its chosen IPv4 address. It is concurrent because the update thread writes
     * to it while other threads read it through isCachedIp.
     */
    public final Map<String, CachedAddress> configs = new ConcurrentHashMap<>();
    public final Map<String, CachedAddress> ipv6Configs = new ConcurrentHashMap<>();
    public PingTracker tracker;
    public DnsUpdateListener listener = null;

    public void setListener(DnsUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when ip is the cached choice for host in either table. An empty host or ip
     * always gives false.
     */
    public boolean isCachedIp(String host, String ip) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(ip)) {
            return false;
        }

        CachedAddress value = configs.get(host);
        if (value != null && ip.equals(value.address)) {
            return true;
        }

        value = ipv6Configs.get(host);
        if (value != null && ip.equals(value.address)) {
            return true;
        }

        return false;
    }

    public final void pingAndSelect(String host, List<String> ips, Map<String, CachedAddress> configSet) {
        CachedAddress address = configSet.get(host);
        // Stays -1 when the cached IP is not among the candidates or its ping failed. In both
        // cases the replacement check below allows a new IP.
        int lastIp2Rtt = -1;
        String lastIp = (address != null ? address.address : null);
        String optimizeIp = null;
        // Starts at MAX_VALUE so that the first RTT in range wins.
        int optimizeRtt = Integer.MAX_VALUE;
        int count = ips.size();
        for (int i = 0; i < count; i++) {
            String ip = ips.get(i);
            if (TextUtils.isEmpty(ip)) {
                continue;
            }
            int rtt = -1;
            // IPv4 text is pinged with ping, otherwise valid IPv6 text with ping6. Each sends one
            // one-byte packet with a one-second wait. An exception or an unparsable address leaves
            // rtt at -1.
            byte[] version4Byte = ServiceUtils.parseIpv4(ip);
            if (version4Byte != null) {
                try {
                    rtt = ServiceUtils.ping("ping -c1 -s1 -W1 " + ip);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                byte[] ipv6Bytes = parseIpv6(ip);
                if (ipv6Bytes != null) {
                    try {
                        rtt = ServiceUtils.ping("ping6 -c1 -s1 -W1 " + ip);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    IKLog.w("Ping", "found a invalid ip: " + ip);
                }
            }

            if (tracker != null) {
                // The tracker is cast to PingResultStore. Its list gains one entry per pinged
                // address until DnsUpdateTask sends and clears it.
                PingResultStore store = (PingResultStore) tracker;
                TrackPingResult.Info info = new TrackPingResult.Info(host, ip, String.valueOf(rtt));
                //得到网络质量评分
                if (rtt == -1) {
                    // A failed ping is reported to the quality evaluator as 10000.0, so it counts
                    // as a very slow sample.
                    IkNetQualityEvaluator.getInstance().updateRttReport(new PingReport(10000.0));
                } else {
                    IkNetQualityEvaluator.getInstance().updateRttReport(new PingReport(rtt));
                }
                NetQualityReport report = IkNetQualityEvaluator.getInstance().getNetQuality();
                info.netStatus = report.getNetQuality();
                info.delayScore = String.valueOf(report.jitterEvaluation);
                info.stabilityScore = String.valueOf(report.lossEvaluation);
                info.waitScore = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());

                // ping结果
                store.trackInfos.add(info);
            }

            IKLog.d("Dns", String.format(Locale.US, "ping host=%s, ip=%s, rtt=%s", host, ip, String.valueOf(rtt)));

            // Only RTTs from 1 to 299 are candidates, and a tie keeps the earlier address.
            // Example: RTTs 80, -1 and 45 pick the third address, with 45.
            if (rtt > 0 && rtt < 300) {
                if (rtt < optimizeRtt) {
                    optimizeRtt = rtt;
                    optimizeIp = ip;
                }
            }

            if (TextUtils.equals(ip, lastIp)) {
                lastIp2Rtt = rtt;
                if (rtt == -1) {
                    // 上次选用的ip已ping不通，从配置中移除
                    address = configSet.get(host);
                    if (address != null && address.address.equals(lastIp)) {
                        configSet.remove(host);
                        IKLog.i("Dns", String.format(Locale.US, "remove unusable ip=%s from host=%s", lastIp, host));
                    }

                }

            }
        }
        // The new IP replaces the old when the old IP had no result or is slower by more than
        // bufferSize. With bufferSize 2, old 50 and new 47 differ by 3, so 47 wins; old 50 and new
        // 48 differ by 2, so the old IP stays.
        if (!TextUtils.isEmpty(optimizeIp) && (lastIp2Rtt == -1 || lastIp2Rtt - optimizeRtt > bufferSize)) {
            configSet.put(host, new CachedAddress(optimizeIp, optimizeRtt));
            IKLog.i("Dns", String.format(Locale.US, "host=%s, lastIp2Rtt=%s, optimizeIp=%s",
                    host, String.valueOf(lastIp2Rtt), optimizeIp));
        }
    }

    /**
     * 解析IPv6文本地址，失败时返回null；IPv4映射地址返回4字节
     */
    private static byte[] parseIpv6(String ip) {
        // Parses the text into 16 bytes, or into 4 bytes for an IPv4-mapped address, and returns
        // null on any format error.
        if (ip.length() < 2) {
            return null;
        }
        char[] chars = ip.toCharArray();
        byte[] bytes = new byte[16];
        int length = chars.length;
        // A zone suffix after % must be non-empty and contain only letters, digits, _, - or . It
        // is then cut off by shortening length, so "fe80::1%wlan0" parses as "fe80::1".
        int percentIndex = ip.indexOf("%");
        if (percentIndex == length - 1) {
            return null;
        }
        if (percentIndex != -1) {
            for (int i = percentIndex + 1; i < chars.length; i++) {
                char s = chars[i];
                boolean scopeChar = (s >= 'a' && s <= 'z') || (s >= 'A' && s <= 'Z')
                        || (s >= '0' && s <= '9') || s == '_' || s == '-' || s == '.';
                if (!scopeChar) {
                    return null;
                }
            }
            length = percentIndex;
        }
        int index;
        // A leading colon is valid only as the start of "::". Starting at index 1 lets the second
        // colon mark the gap.
        if (chars[0] == ':') {
            if (chars[1] != ':') {
                return null;
            }
            index = 1;
        } else {
            index = 0;
        }
        int groupStart = index;
        int gapIndex = -1;
        int value = 0;
        boolean sawDigit = false;
        int byteIndex = 0;
        while (index < length) {
            char c = chars[index++];
            int digit = Character.digit(c, 16);
            if (digit != -1) {
                // Hex digits accumulate into the current 16-bit group. A value above 65535, such
                // as "10000", fails.
                value = digit | value << 4;
                if (value > 65535) {
                    return null;
                }
                sawDigit = true;
                continue;
            }
            if (c == ':') {
                // A colon with no digits before it marks the "::" gap. gapIndex records the byte
                // position where the zeros go, and a second gap fails.
                if (!sawDigit) {
                    if (gapIndex != -1) {
                        return null;
                    }
                    groupStart = index;
                    gapIndex = byteIndex;
                } else {
                    // A trailing single colon, as in "1:", fails here, as does a ninth group.
                    if (index == length || byteIndex + 2 > 16) {
                        return null;
                    }
                    bytes[byteIndex++] = (byte) (value >> 8 & 0xff);
                    bytes[byteIndex++] = (byte) (value & 0xff);
                    groupStart = index;
                    value = 0;
                    sawDigit = false;
                }
                continue;
            }
            // Any other character fails. A dot means the text from the current group onward is an
            // embedded IPv4 part, which needs 4 free bytes, exactly three dots and a valid IPv4
            // parse.
            if (c != '.' || byteIndex + 4 > 16) {
                return null;
            }
            // 末尾内嵌的IPv4部分
            String ipv4Part = ip.substring(groupStart, length);
            int dotIndex = 0;
            int dotCount = 0;
            while (true) {
                dotIndex = ipv4Part.indexOf('.', dotIndex);
                if (dotIndex == -1) {
                    break;
                }
                dotCount++;
                dotIndex++;
            }
            if (dotCount != 3) {
                return null;
            }
            byte[] ipv4Bytes = ServiceUtils.parseIpv4(ipv4Part);
            if (ipv4Bytes == null) {
                return null;
            }
            for (int k = 0; k < 4; k++) {
                bytes[byteIndex++] = ipv4Bytes[k];
            }
            sawDigit = false;
            break;
        }
        // Stores the last group when the text ends in hex digits.
        if (sawDigit) {
            if (byteIndex + 2 > 16) {
                return null;
            }
            bytes[byteIndex++] = (byte) (value >> 8 & 0xff);
            bytes[byteIndex++] = (byte) (value & 0xff);
        }
        if (gapIndex != -1) {
            // Expands the gap by moving the bytes written after gapIndex to the end and zeroing
            // their old places. For "1::2", the bytes are 00 01 00 02, with gapIndex 2 and
            // byteIndex 4. shift is 2, so 00 02 moves to bytes 14-15. A gap with all 16 bytes
            // already written fails.
            int shift = byteIndex - gapIndex;
            if (byteIndex == 16) {
                return null;
            }
            for (int k = 1; k <= shift; k++) {
                int from = gapIndex + shift - k;
                bytes[16 - k] = bytes[from];
                bytes[from] = 0;
            }
            byteIndex = 16;
        }
        if (byteIndex != 16) {
            return null;
        }
        // Ten zero bytes followed by two 0xff bytes (-1 as a signed byte) form the IPv4-mapped
        // prefix, so only the last four bytes are returned.
        if (bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 0 && bytes[4] == 0
                && bytes[5] == 0 && bytes[6] == 0 && bytes[7] == 0 && bytes[8] == 0 && bytes[9] == 0
                && bytes[10] == -1 && bytes[11] == -1) {
            byte[] mapped = new byte[4];
            System.arraycopy(bytes, 12, mapped, 0, 4);
            return mapped;
        }
        return bytes;
    }
}
