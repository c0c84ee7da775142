/*
 * Captures the context's package name once, for request signing.
 */
package app.sign;

import android.content.Context;

public class AppInfo {
    public final String packageName;

    public AppInfo(Context context) {
        this.packageName = context.getPackageName();
    }
}
