package app.util;

import java.security.MessageDigest;

import app.atom.id.util.ByteEncoder;

public final class DigestUtils {

    /** MD5 of the text as lower-case hex; "" if MD5 is unavailable. */
    public static String digest(String text) {
        try {
            return ByteEncoder.encode(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }
}
