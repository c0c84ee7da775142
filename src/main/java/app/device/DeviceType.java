/*
 * Maps the manufacturer string to a ROM family by substring match against the constant names.
 */
package app.device;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * ROM family of the device, taken from Build.MANUFACTURER; Other when none matches.
 */
public enum DeviceType {
    Huawei, Honor, Xiaomi, Oppo, Vivo, Samsung, Meizu, OnePlus, Other;

    public static volatile DeviceType cached;

    /**
     * Constants are tried in declaration order, and the first name contained in the lower-cased
     * manufacturer wins.
     */
    public static DeviceType detect(Context context) {
        // String.valueOf turns a null manufacturer into "null", so the lower-casing cannot throw.
        String manufacturer = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.US);
        for (DeviceType type : values()) {
            if (manufacturer.contains(type.name().toLowerCase(Locale.US))) {
                return type;
            }
        }
        return Other;
    }
}
