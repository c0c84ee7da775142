package app.serviceinfo.config;

/**
 * Debug switch of ServiceUtils' pre/post-condition checks: true makes a failed check throw.
 * The same switch as ServiceInfoManager.debug, which the service-info code reads; the two join
 * once ServiceInfoManager is in the build.
 */
public final class ServiceInfoConfig {
    public static volatile boolean debug;
}
