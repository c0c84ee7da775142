package app.net;

/**
 * 当前环境开关; 两者都为 false 时视为 qa 环境。
 */
public final class EnvFlags {
    /**
     * If both flags are true, production wins (see syncDomains).
     */
    public static boolean production;
    public static boolean beta;
}
