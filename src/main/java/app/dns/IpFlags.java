/*
 * A static gate that DnsMessageHandler reads before each scheduled fetch.
 */
package app.dns;

/**
 * 大于0时允许拉取DNS配置
 */
public class IpFlags {
    public interface ConfigListener {}

    public static int enabled = 0;
}
