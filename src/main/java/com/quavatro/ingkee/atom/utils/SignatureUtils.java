package com.quavatro.ingkee.atom.utils;

public class SignatureUtils {

    /** No readable APK Signing Block (or a malformed one) in the file. */
    public static class SignatureNotFoundException extends Exception {
        public SignatureNotFoundException(String message) {
            super(message);
        }
    }
}
