/*
 * Computes a file's MD5 by streaming it in 8 KB chunks, and turns a digest into text with
 * ByteEncoder.
 */
package com.quavatro.ingkee.log.upload.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import app.atom.id.util.ByteEncoder;

public class IKLogMd5Utils {

    /** The MD5 digest of the file's bytes, or null if it cannot be read. */
    public static byte[] getMd5Digest(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            return digest.digest();
        } catch (Exception e) {
            // Any failure, from a missing file to a read error, yields null, so callers must check
            // the result.
            return null;
        }
    }

    public static String encodeToString(byte[] digest) {
        return ByteEncoder.encode(digest);
    }
}
