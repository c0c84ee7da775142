/*
 * Turns address strings from the caches into InetAddress objects for CachingDns and holds the
 * absolute and ratio thresholds that CachingDns uses to order cached pairs.
 */
package app.dns;

import android.text.TextUtils;

import com.quavatro.ingkee.logger.IKLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class IpSelector {
    public static double ratioThreshold = 0.2d;
    public static long timeThreshold = 25;

    /**
     * Null or empty text is skipped; text that fails to parse, or is refused, is logged and left
     * out, so the list may stay unchanged.
     */
    public static void addAddress(String host, List<InetAddress> list) {
        if (!TextUtils.isEmpty(host)) {
            try {
                InetAddress byName = InetAddress.getByName(host);
                if (byName != null) {
                    list.add(byName);
                }
            } catch (UnknownHostException e) {
                IKLog.e("IpSelectionAlgorithm", host + " convert to InetAddress UnknownHostException", new Object[0]);
            } catch (SecurityException e) {
                IKLog.e("IpSelectionAlgorithm", host + " convert to InetAddress SecurityException", new Object[0]);
            }
        }
    }
}
