package com.quavatro.ingkee.tracker.model;

import java.security.MessageDigest;

import app.atom.id.util.ByteEncoder;

public class TrackerMd5Utils {

    /** MD5 of the bytes as 32 lower-case hex characters; "" if MD5 is unavailable. */
    public static String encode(byte[] bytes) {
        try {
            return ByteEncoder.encode(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            return "";
        }
    }
}
