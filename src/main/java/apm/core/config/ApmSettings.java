/*
 * Holds the APM core setup in final fields: app name, test flag, data accessor, launcher
 * activities, session, four plugin switches, extra plugins and a socket flag. The constructor
 * null-checks every reference field except appSession, so appSession is the only reference field
 * that may be null. The static copy merges a template with new values by bit mask, and the
 * instance copy builds only from its arguments. equals, hashCode and toString all cover the same
 * eleven fields in the same order.
 */
package apm.core.config;

import android.app.Activity;

import com.galleza.common.apm.apmcore.base.plugin.BasePlugin;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Set;

public final class ApmSettings {
    public final String appName;
    public final AppDataAccessor appDataAccessor;
    public final boolean isTestEnv;
    public final List<Class<? extends Activity>> launcherActivities;
    public final String appSession;
    public final boolean enableCrashPlugin;
    public final boolean enableStartupPlugin;
    public final boolean enableAnrPlugin;
    public final boolean enableBehaviorPlugin;
    public final Set<BasePlugin> otherPlugins;
    public final boolean forceSocketConn;

    // Each set bit in mask takes that field from settings
    public static ApmSettings copy(ApmSettings settings, String appName, boolean isTestEnv, AppDataAccessor appDataAccessor, List launcherActivities, String appSession, boolean enableCrashPlugin, boolean enableStartupPlugin, boolean enableAnrPlugin, boolean enableBehaviorPlugin, Set otherPlugins, boolean forceSocketConn, int mask) {
        // appSession starts as the argument and is replaced only when bit 0x10 is set. It is never
        // null-checked, so either source may supply null.
        String newAppSession = appSession;
        String newAppName;
        // Bits follow the parameter order: 1 appName, 2 isTestEnv, 4 appDataAccessor, 8
        // launcherActivities and 0x10 appSession. Then 0x20 through 0x100 are the crash, startup,
        // ANR and behavior switches, 0x200 is otherPlugins and 0x400 is forceSocketConn. For
        // example, mask 0x11 keeps appName and appSession from settings and takes the other nine
        // fields from the arguments. Mask 0 uses only the arguments, and 0x7FF reproduces
        // settings.
        if ((mask & 1) != 0) {
            newAppName = settings.appName;
        } else {
            newAppName = appName;
        }
        boolean newIsTestEnv = (mask & 2) != 0 ? settings.isTestEnv : isTestEnv;
        AppDataAccessor newAppDataAccessor;
        if ((mask & 4) != 0) {
            newAppDataAccessor = settings.appDataAccessor;
        } else {
            newAppDataAccessor = appDataAccessor;
        }
        List newLauncherActivities;
        if ((mask & 8) != 0) {
            newLauncherActivities = settings.launcherActivities;
        } else {
            newLauncherActivities = launcherActivities;
        }
        if ((mask & 0x10) != 0) {
            newAppSession = settings.appSession;
        }
        boolean newEnableCrashPlugin = (mask & 0x20) != 0 ? settings.enableCrashPlugin : enableCrashPlugin;
        boolean newEnableStartupPlugin = (mask & 0x40) != 0 ? settings.enableStartupPlugin : enableStartupPlugin;
        boolean newEnableAnrPlugin = (mask & 0x80) != 0 ? settings.enableAnrPlugin : enableAnrPlugin;
        boolean newEnableBehaviorPlugin = (mask & 0x100) != 0 ? settings.enableBehaviorPlugin : enableBehaviorPlugin;
        Set newOtherPlugins;
        if ((mask & 0x200) != 0) {
            newOtherPlugins = settings.otherPlugins;
        } else {
            newOtherPlugins = otherPlugins;
        }
        boolean newForceSocketConn = (mask & 0x400) != 0 ? settings.forceSocketConn : forceSocketConn;
        // The null checks run on the merged values, not the raw arguments. A null argument is
        // therefore accepted when its bit pulls that field from settings, while a null that
        // survives the merge throws before construction.
        Intrinsics.checkNotNullParameter(newAppName, "appName");
        Intrinsics.checkNotNullParameter(newAppDataAccessor, "appDataAccessor");
        Intrinsics.checkNotNullParameter(newLauncherActivities, "launcherActivities");
        Intrinsics.checkNotNullParameter(newOtherPlugins, "otherPlugins");
        return new ApmSettings(newAppName, newIsTestEnv, newAppDataAccessor, newLauncherActivities, newAppSession, newEnableCrashPlugin, newEnableStartupPlugin, newEnableAnrPlugin, newEnableBehaviorPlugin, newOtherPlugins, newForceSocketConn);
    }

    /**
     * Ignores this instance entirely and builds only from the arguments, so the caller must supply
     * every field. Use the static mask variant to change only some fields.
     */
    public ApmSettings copy(String appName, boolean isTestEnv, AppDataAccessor appDataAccessor, List launcherActivities, String appSession, boolean enableCrashPlugin, boolean enableStartupPlugin, boolean enableAnrPlugin, boolean enableBehaviorPlugin, Set otherPlugins, boolean forceSocketConn) {
        return new ApmSettings(appName, isTestEnv, appDataAccessor, launcherActivities, appSession, enableCrashPlugin, enableStartupPlugin, enableAnrPlugin, enableBehaviorPlugin, otherPlugins, forceSocketConn);
    }

    /**
     * Wildcard-typed collections are accepted, then stored through raw casts as the declared field
     * types. The list and set references are kept as passed, not copied, so later changes the
     * caller makes to them show up in these settings.
     */
    public ApmSettings(String appName, boolean isTestEnv, AppDataAccessor appDataAccessor, List<? extends Class<? extends Activity>> launcherActivities, String appSession, boolean enableCrashPlugin, boolean enableStartupPlugin, boolean enableAnrPlugin, boolean enableBehaviorPlugin, Set<? extends BasePlugin> otherPlugins, boolean forceSocketConn) {
        Intrinsics.checkNotNullParameter(appName, "appName");
        Intrinsics.checkNotNullParameter(appDataAccessor, "appDataAccessor");
        Intrinsics.checkNotNullParameter(launcherActivities, "launcherActivities");
        Intrinsics.checkNotNullParameter(otherPlugins, "otherPlugins");
        this.appName = appName;
        this.isTestEnv = isTestEnv;
        this.appDataAccessor = appDataAccessor;
        this.launcherActivities = (List) launcherActivities;
        this.appSession = appSession;
        this.enableCrashPlugin = enableCrashPlugin;
        this.enableStartupPlugin = enableStartupPlugin;
        this.enableAnrPlugin = enableAnrPlugin;
        this.enableBehaviorPlugin = enableBehaviorPlugin;
        this.otherPlugins = (Set) otherPlugins;
        this.forceSocketConn = forceSocketConn;
    }

    /**
     * Compares all eleven fields one by one. Intrinsics.areEqual compares null-safely, which
     * matters for the nullable appSession, and delegates to each object's own equals for the
     * collections and the accessor.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ApmSettings)) {
            return false;
        }
        ApmSettings apmSettings = (ApmSettings) other;
        if (!Intrinsics.areEqual(this.appName, apmSettings.appName)) {
            return false;
        }
        if (this.isTestEnv != apmSettings.isTestEnv) {
            return false;
        }
        if (!Intrinsics.areEqual(this.appDataAccessor, apmSettings.appDataAccessor)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.launcherActivities, apmSettings.launcherActivities)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.appSession, apmSettings.appSession)) {
            return false;
        }
        if (this.enableCrashPlugin != apmSettings.enableCrashPlugin) {
            return false;
        }
        if (this.enableStartupPlugin != apmSettings.enableStartupPlugin) {
            return false;
        }
        if (this.enableAnrPlugin != apmSettings.enableAnrPlugin) {
            return false;
        }
        if (this.enableBehaviorPlugin != apmSettings.enableBehaviorPlugin) {
            return false;
        }
        if (!Intrinsics.areEqual(this.otherPlugins, apmSettings.otherPlugins)) {
            return false;
        }
        return this.forceSocketConn == apmSettings.forceSocketConn;
    }

    /**
     * Uses a 31-multiplier chain over the same fields equals compares, so equal settings hash
     * alike. Booleans add 1 or 0, and appSession adds 0 when null. For example, an appName hash h
     * with isTestEnv true gives (h*31+1)*31 before the accessor's hash is added.
     */
    public int hashCode() {
        int hashCode = ((this.appName.hashCode() * 31) + (this.isTestEnv ? 1 : 0)) * 31;
        int hashCode2 = (((this.appDataAccessor.hashCode() + hashCode) * 31) + this.launcherActivities.hashCode()) * 31;
        return ((((((((((((hashCode2 + (this.appSession == null ? 0 : this.appSession.hashCode())) * 31) + (this.enableCrashPlugin ? 1 : 0)) * 31) + (this.enableStartupPlugin ? 1 : 0)) * 31) + (this.enableAnrPlugin ? 1 : 0)) * 31) + (this.enableBehaviorPlugin ? 1 : 0)) * 31) + this.otherPlugins.hashCode()) * 31) + (this.forceSocketConn ? 1 : 0);
    }

    /**
     * Renders as ApmSettings(appName=..., isTestEnv=..., ...) in field order; a null appSession
     * prints as null.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("ApmSettings(appName=");
        sb.append(this.appName);
        sb.append(", isTestEnv=");
        sb.append(this.isTestEnv);
        sb.append(", appDataAccessor=");
        sb.append(this.appDataAccessor);
        sb.append(", launcherActivities=");
        sb.append(this.launcherActivities);
        sb.append(", appSession=");
        sb.append((Object) this.appSession);
        sb.append(", enableCrashPlugin=");
        sb.append(this.enableCrashPlugin);
        sb.append(", enableStartupPlugin=");
        sb.append(this.enableStartupPlugin);
        sb.append(", enableAnrPlugin=");
        sb.append(this.enableAnrPlugin);
        sb.append(", enableBehaviorPlugin=");
        sb.append(this.enableBehaviorPlugin);
        sb.append(", otherPlugins=");
        sb.append(this.otherPlugins);
        sb.append(", forceSocketConn=");
        sb.append(this.forceSocketConn);
        sb.append(')');
        return sb.toString();
    }
}
