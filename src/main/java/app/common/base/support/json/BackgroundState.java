/*
 * Holds one global mutable flag that starts false; any code may read or set it, with no
 * synchronization.
 */
package app.common.base.support.json;

public final class BackgroundState {
    public static boolean inBackground = false;
}
