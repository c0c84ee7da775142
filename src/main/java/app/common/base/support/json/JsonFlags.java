package app.common.base.support.json;

public final class JsonFlags {
    /**
     * This is a mutable static, so setting it affects every reader in the process.
     */
    public static boolean enabled = false;
}
