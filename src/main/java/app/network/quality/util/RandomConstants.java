/*
 * Holds ZERO; its static block builds a Random and keeps no reference to it.
 */
package app.network.quality.util;

import java.util.Random;

public class RandomConstants {
    public static final int ZERO = 0;

    static {
        new Random(System.currentTimeMillis());
    }
}
