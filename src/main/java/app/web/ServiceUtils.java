/*
 * Gathers unrelated static helpers: ZIP and APK Signing Block readers over a RandomAccessFile,
 * reflective type utilities built on Moshi's Util, condition checks, logging wrappers, IPv4 and
 * URL parsing, and small formatting and encoding routines. The archive methods chain by their
 * types: the EoCD buffer and position from findEndOfCentralDirectory feed
 * findCentralDirectoryOffset, and its result is the centralDirOffset that findApkSigningBlock
 * takes. The condition checks share one switch, ServiceInfoManager.INSTANCE.debug, which chooses
 * between throwing AssertionError and logging. The only mutable state the shown methods touch is
 * the lazily built decimalFormat.
 */
package app.web;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.quavatro.iknetevaluator.IkNetQualityEvaluator;
import com.quavatro.ingkee.atom.utils.SignatureUtils.SignatureNotFoundException;
import com.quavatro.ingkee.logger.IKLog;
import com.squareup.moshi.internal.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import app.atom.id.util.ByteEncoder;
import app.atom.id.util.Pair;
import app.serviceinfo.ServiceInfoVerifier;
import app.serviceinfo.ServiceInfoManager;

public final class ServiceUtils {
    /**
     * These are the expected little-endian values of the two 8-byte halves of the 16-byte magic
     * that ends the signing block footer.
     */
    private static final long APK_SIG_BLOCK_MAGIC_LO = 2334950737559900225L;
    private static final long APK_SIG_BLOCK_MAGIC_HI = 3617552046287187010L;
    /**
     * This is the largest value the unsigned 16-bit comment-length field can hold; it bounds both
     * maxCommentSize and the backward EoCD search.
     */
    private static final int ZIP_MAX_COMMENT_SIZE = 65535;
    /**
     * This is the size of an EoCD record with an empty comment, so it is also the smallest archive
     * in which one can be found.
     */
    private static final int ZIP_EOCD_REC_MIN_SIZE = 22;
    private static final int ZIP_EOCD_REC_SIG = 101010256;
    /**
     * These are byte offsets measured from the start of the EoCD record, for its comment-length,
     * central-directory-offset and central-directory-size fields.
     */
    private static final int ZIP_EOCD_COMMENT_LEN_FIELD_OFFSET = 20;
    private static final int ZIP_EOCD_CENTRAL_DIR_OFFSET_FIELD_OFFSET = 16;
    private static final int ZIP_EOCD_CENTRAL_DIR_SIZE_FIELD_OFFSET = 12;

    /**
     * Built on the first formatDecimal call and reused by every later call.
     */
    public static DecimalFormat decimalFormat;

    @SuppressLint("StaticFieldLeak")
    public static volatile Application application;

    @SuppressLint("StaticFieldLeak")
    public static volatile Context appContext;

    /**
     * Runs the trimmed argument as a command line through Runtime.exec, waits for it to exit and
     * then joins its standard output lines without separators. It returns the elapsed milliseconds
     * from launch to exit only when the lower-cased output contains "bytes from " past index 0,
     * and -1 otherwise. For example, a 40 ms run whose output holds a "64 bytes from" line returns
     * 40.
     */
    public static int ping(String address) throws IOException, InterruptedException {
        int bit = 0;
        Runtime runtime = Runtime.getRuntime();
        address = address.trim();
        long start = System.currentTimeMillis();
        Process process = runtime.exec(address);
        // The end time is taken after waitFor, so the result includes process start-up and exit,
        // not only the reply.
        process.waitFor();
        long end = System.currentTimeMillis();
        InputStream i = process.getInputStream();
        InputStreamReader ir = new InputStreamReader(i);
        BufferedReader reader = new BufferedReader(ir);
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        String out = sb.toString();
        out = out.toLowerCase(Locale.ROOT).trim();
        // The test is > 0, not >= 0, so output that begins with the phrase does not count.
        if (!TextUtils.isEmpty(out) && (out.indexOf("bytes from ") > 0)) {
            bit = 1;
        }
        return bit != 0 ? (int) (end - start) : -1;
    }

    /**
     * When debug is on, a false value throws AssertionError with the formatted message; otherwise
     * it is only logged under the POST-CONDITION ERROR label. String.format runs only when the
     * check fails.
     */
    public static void checkPostCondition(boolean value, String message, Object... args) {
        if (ServiceInfoManager.INSTANCE.debug) {
            if (!value) {
                throw new AssertionError(String.format(message, args));
            }
        } else {
            if (!value) {
                logError("POST-CONDITION ERROR", String.format(message, args));
            }
        }
    }

    /**
     * Adds t after polling the head when the queue already holds limit or more elements. Only one
     * element is removed per call, so a queue that is already over the limit stays over it. For
     * example, with limit 3, [a, b, c] becomes [b, c, t]. A null element, a null queue or a
     * non-positive limit makes the call a no-op.
     */
    public static <T> void offerWithLimit(T t, ConcurrentLinkedQueue<T> queue, int limit) {
        if (t == null || queue == null || limit <= 0) {
            return;
        }
        int size = queue.size();
        if (size >= limit) {
            queue.poll();
        }
        queue.add(t);
    }

    /**
     * Reverses the characters and passes the bytes, in the platform default charset, to
     * ByteEncoder.encode, so "abc" is encoded as the bytes of "cba". Null or empty input returns
     * "".
     */
    public static String reverseAndEncode(String s) {
        String reversed = TextUtils.isEmpty(s) ? "" : new StringBuilder(s).reverse().toString();
        return TextUtils.isEmpty(reversed) ? "" : ByteEncoder.encode(reversed.getBytes());
    }

    /**
     * Writes to logcat only while the evaluator singleton's isDebug() is true; otherwise the
     * message is dropped.
     */
    public static void logDebug(String msg) {
        if (IkNetQualityEvaluator.getInstance().isDebug()) {
            Log.d(IkNetQualityEvaluator.TAG, msg);
        }
    }

    /**
     * Follows the same throw-or-log rule as checkPostCondition, but logs under the PRE-CONDITION
     * ERROR label.
     */
    public static void checkPreCondition(boolean value, String message, Object... args) {
        if (ServiceInfoManager.INSTANCE.debug) {
            if (!value) {
                throw new AssertionError(String.format(message, args));
            }
        } else {
            if (!value) {
                logError("PRE-CONDITION ERROR", String.format(message, args));
            }
        }
    }

    /**
     * Logs through IKLog.w under the ServiceInfo tag whatever the debug flag is; nothing is
     * formatted when shouldWarn is false.
     */
    public static void warnIf(boolean shouldWarn, String message, Object... args) {
        if (shouldWarn) {
            IKLog.w("ServiceInfo", "WARN: " + String.format(message, args));
        }
    }

    /**
     * The warning-level counterpart of logDebug, gated by the same debug check.
     */
    public static void logWarning(String msg) {
        if (IkNetQualityEvaluator.getInstance().isDebug()) {
            Log.w(IkNetQualityEvaluator.TAG, msg);
        }
    }

    /**
     * Used by the condition checks when debug is off; it wraps the label and the message in fixed
     * decoration and logs at error level under the ServiceInfo tag.
     */
    public static void logError(String error, String message) {
        IKLog.e("ServiceInfo", String.format("%s: \u2757\u2757\ufe0f\ufe0f\ud83d\udca3\ud83d\udca3  %s  \ud83d\udca3\ud83d\udca3\ufe0f\u2757\u2757", error, message));
    }

    /**
     * Works like checkPostCondition, but the check arrives as a ServiceInfoVerifier, so verify()
     * runs here, once per call, in either branch.
     */
    public static void requirePostCondition(ServiceInfoVerifier call, String message, Object... args) {
        if (ServiceInfoManager.INSTANCE.debug) {
            boolean verified = call.verify();
            if (!verified) {
                throw new AssertionError(String.format(message, args));
            }
        } else {
            if (!call.verify()) {
                logError("POST-CONDITION ERROR", String.format(message, args));
            }
        }
    }

    /**
     * The archive readers call this before their absolute getInt reads, because ZIP fields are
     * little-endian and any other order would decode them wrongly.
     */
    public static void requireLittleEndian(ByteBuffer buffer) {
        if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }
    }

    /**
     * Returns the whole APK Signing Block together with its file offset, given the offset of the
     * ZIP Central Directory that must directly follow it. It throws SignatureNotFoundException
     * when the magic is absent, the size is out of range or the header and footer sizes differ.
     * For example, centralDirOffset 4096 with a footer size of 1000 gives totalSize 1008 and a
     * read from offset 3088.
     */
    public static Pair<ByteBuffer, Long> findApkSigningBlock(
            RandomAccessFile apk,
            long centralDirOffset)
            throws SignatureNotFoundException, IOException {
        // 32 bytes is the least room the layout needs: an 8-byte leading size field plus the
        // 24-byte footer.
        if (centralDirOffset < 32) {
            throw new SignatureNotFoundException(
                    "APK too small for APK Signing Block. ZIP Central Directory offset: "
                            + centralDirOffset);
        }
        // Read the magic and offset in file from the footer section of the block:
        // * uint64:   size of block
        // * 16 bytes: magic
        ByteBuffer footer = ByteBuffer.allocate(24);
        footer.order(ByteOrder.LITTLE_ENDIAN);
        // The footer fills the 24 bytes directly before the central directory.
        apk.seek(centralDirOffset - footer.capacity());
        apk.readFully(footer.array(), footer.arrayOffset(), footer.capacity());
        if ((footer.getLong(8) != APK_SIG_BLOCK_MAGIC_LO)
                || (footer.getLong(16) != APK_SIG_BLOCK_MAGIC_HI)) {
            throw new SignatureNotFoundException(
                    "No APK Signing Block before ZIP Central Directory");
        }
        // Find and read the APK Signing Block.
        long apkSigBlockSizeInFooter = footer.getLong(0);
        // The size must cover at least the footer, and at most Integer.MAX_VALUE - 8, so that
        // adding the 8-byte leading field cannot overflow the int used for allocation.
        if ((apkSigBlockSizeInFooter < footer.capacity())
                || (apkSigBlockSizeInFooter > Integer.MAX_VALUE - 8)) {
            throw new SignatureNotFoundException(
                    "APK Signing Block size out of range: " + apkSigBlockSizeInFooter);
        }
        // The stored size leaves out the block's own leading 8-byte size field, hence the extra 8.
        int totalSize = (int) (8 + apkSigBlockSizeInFooter);
        long apkSigBlockOffset = centralDirOffset - totalSize;
        // A negative offset means the claimed size reaches before the start of the file.
        if (apkSigBlockOffset < 0) {
            throw new SignatureNotFoundException(
                    "APK Signing Block offset out of range: " + apkSigBlockOffset);
        }
        ByteBuffer apkSigBlock = ByteBuffer.allocate(totalSize);
        apkSigBlock.order(ByteOrder.LITTLE_ENDIAN);
        apk.seek(apkSigBlockOffset);
        apk.readFully(apkSigBlock.array(), apkSigBlock.arrayOffset(), apkSigBlock.capacity());
        // The first 8 bytes of the block repeat the size; a mismatch means no consistent block
        // precedes the footer.
        long apkSigBlockSizeInHeader = apkSigBlock.getLong(0);
        if (apkSigBlockSizeInHeader != apkSigBlockSizeInFooter) {
            throw new SignatureNotFoundException(
                    "APK Signing Block sizes in header and footer do not match: "
                            + apkSigBlockSizeInHeader + " vs " + apkSigBlockSizeInFooter);
        }
        // The returned buffer is little-endian, starts at the leading size field and has position
        // 0.
        return new Pair<>(apkSigBlock, apkSigBlockOffset);
    }

    /**
     * Scans the end of the file backward for the End of Central Directory record. It returns a
     * slice starting at that record plus the record's absolute position, or null when the file is
     * shorter than 22 bytes or no record matches. A maxCommentSize outside 0..65535 throws
     * IllegalArgumentException.
     */
    public static Pair<ByteBuffer, Long> findEndOfCentralDirectory(RandomAccessFile r, int maxCommentSize) throws IOException {
        if (maxCommentSize < 0 || maxCommentSize > ZIP_MAX_COMMENT_SIZE) {
            throw new IllegalArgumentException("maxCommentSize: " + maxCommentSize);
        }

        // Read at most maxCommentSize + 22 bytes (metadata) of the archive
        long archiveSize = r.length();
        if (archiveSize < ZIP_EOCD_REC_MIN_SIZE) {
            return null;
        }
        // The window is the minimal record plus up to maxCommentSize comment bytes, shrunk for
        // small files. For example, a 1000-byte file with maxCommentSize 65535 gives metadataSize
        // 978, a 1000-byte buffer and windowStart 0.
        int metadataSize = (int) Math.min(maxCommentSize, archiveSize - ZIP_EOCD_REC_MIN_SIZE);
        ByteBuffer metadata = ByteBuffer.allocate(metadataSize + ZIP_EOCD_REC_MIN_SIZE);
        metadata.order(ByteOrder.LITTLE_ENDIAN);
        long windowStart = archiveSize - metadata.capacity();
        r.seek(windowStart);
        r.readFully(metadata.array(), metadata.arrayOffset(), metadata.capacity());

        // Look for EoCD record
        requireLittleEndian(metadata);
        int eocdIndex = -1;
        int capacity = metadata.capacity();
        if (capacity >= ZIP_EOCD_REC_MIN_SIZE) {
            int recordStart = capacity - ZIP_EOCD_REC_MIN_SIZE;
            int recordStartCap = Math.min(recordStart, ZIP_MAX_COMMENT_SIZE);
            // i is the candidate comment length. The record must start i bytes before the last
            // possible start, carry the EoCD signature and declare a comment of exactly i bytes,
            // so the comment ends exactly at end of file. In the example above, a 10-byte comment
            // puts the record at index 968. The match nearest the end wins.
            for (int i = 0; i <= recordStartCap; i++) {
                int start = recordStart - i;
                if (metadata.getInt(start) == ZIP_EOCD_REC_SIG) {
                    // The & 0xFFFF mask reads the 16-bit comment-length field as unsigned.
                    if ((metadata.getShort(start + ZIP_EOCD_COMMENT_LEN_FIELD_OFFSET) & 0xFFFF) == i) {
                        eocdIndex = start;
                        break;
                    }
                }
            }
        }
        if (eocdIndex == -1) {
            return null;
        }

        // Point record at the EoCD record
        metadata.position(eocdIndex);
        // Because the position was moved first, the slice begins at the record. A slice does not
        // keep the byte order, so it is set again, and windowStart then turns the buffer index
        // into a file offset.
        ByteBuffer eocd = metadata.slice();
        eocd.order(ByteOrder.LITTLE_ENDIAN);
        long eocdPosition = windowStart + eocdIndex;
        return new Pair<>(eocd, eocdPosition);
    }

    /**
     * Reads the unsigned 32-bit central directory offset and size relative to the buffer's
     * position, and returns the offset only when the directory ends exactly where the EoCD record
     * begins. For example, offset 5000, size 200 and an EoCD at 5200 return 5000, while size 150
     * throws SignatureNotFoundException.
     */
    public static long findCentralDirectoryOffset(ByteBuffer zipEndOfCentralDirectory, long zipEndOfCentralDirectoryOffset) throws SignatureNotFoundException {
        requireLittleEndian(zipEndOfCentralDirectory);
        // ZIP End of Central Directory (EOCD)
        // Offset within the entire ZIP file of the first record of the Central Directory
        long cdStartOffset = zipEndOfCentralDirectory.getInt(
        zipEndOfCentralDirectory.position()
                + ZIP_EOCD_CENTRAL_DIR_OFFSET_FIELD_OFFSET) & 0xFFFFFFFFL;

        // The directory has to start before the EoCD record itself.
        if (cdStartOffset >= zipEndOfCentralDirectoryOffset) {
            throw new SignatureNotFoundException(
                    "ZIP Central Directory offset out of range: " + cdStartOffset
                            + ". ZIP End of Central Directory offset: "
                            + zipEndOfCentralDirectoryOffset);
        }

        requireLittleEndian(zipEndOfCentralDirectory);
        long cdSizeFieldOffset = zipEndOfCentralDirectory.getInt(
        zipEndOfCentralDirectory.position()
                + ZIP_EOCD_CENTRAL_DIR_SIZE_FIELD_OFFSET) & 0xFFFFFFFFL;
        long cdEndOffset = cdSizeFieldOffset + cdStartOffset;
        if (cdEndOffset != zipEndOfCentralDirectoryOffset) {
            throw new SignatureNotFoundException(
                    "ZIP Central Directory is not immediately followed by End of Central"
                            + " Directory");
        }
        return cdStartOffset;

    }

    /**
     * Codes with no case of their own, such as 0 or 3, fall through to "unknown".
     */
    public static String describeQuality(int overallStatus) {
        switch (overallStatus) {
        case 1: {
            return "good";
        }
        case 2: {
            return "bad";
        }
        case 5: {
            return "offline";
        }
        case 4: {
            return "defective";
        }
        default: {
            return "unknown";
        }
        }
    }

    public static byte[] parseIpv4(String ip) {
        final int INADDR4SZ = 4;
        byte[] res = new byte[INADDR4SZ];
        long tmpValue = 0L;
        boolean newOctet = true;
        int octets = 0;
        int i;
        int ip_length = ip.length();
        if (ip_length == 0 || ip_length > 15) {
            return null;
        }
        for (i = 0; i < ip_length; i++) {
            char ch = ip.charAt(i);
            if (ch == '.') {
                // A dot is rejected after an empty part, after a part above 255, or when it would
                // be the fourth dot.
                if (newOctet || tmpValue < 0 || tmpValue > 0xff || octets == 3) {
                    return null;
                }
                res[octets++] = (byte) (tmpValue & 0xff);
                tmpValue = 0;
                newOctet = true;
            } else {
                // Any character that is neither a dot nor a decimal digit makes the whole input
                // invalid.
                int digit = Character.digit(ch, 10);
                if (digit < 0) {
                    return null;
                }
                tmpValue *= 10;
                tmpValue += digit;
                newOctet = false;
            }
        }
        // The last part must be non-empty and fit the bytes that remain: below 2^32 with no dots,
        // 2^24 after one dot, 2^16 after two and 256 after three.
        if (newOctet || tmpValue < 0 || tmpValue >= (1L << ((INADDR4SZ -
                octets) * 8))) {
            return null;
        }
        // The last part is spread big-endian over the remaining bytes; the earlier parts were
        // already stored as each dot was read.
        switch (octets) {
            case 0:
                res[0] = (byte) ((tmpValue >> 24) & 0xff);
                res[1] = (byte) ((tmpValue >> 16) & 0xff);
                res[2] = (byte) ((tmpValue >> 8) & 0xff);
                res[3] = (byte) ((tmpValue >> 0) & 0xff);
                break;
            case 1:
                res[1] = (byte) ((tmpValue >> 16) & 0xff);
                res[2] = (byte) ((tmpValue >> 8) & 0xff);
                res[3] = (byte) ((tmpValue >> 0) & 0xff);
                break;
            case 2:
                res[2] = (byte) ((tmpValue >> 8) & 0xff);
                res[3] = (byte) ((tmpValue >> 0) & 0xff);
                break;
            case 3:
                res[3] = (byte) ((tmpValue >> 0) & 0xff);
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Reduces a reflective Type to a Class. A parameterized type gives its raw class, a generic
     * array the array class of its raw component, a type variable Object, and a wildcard its first
     * upper bound. Any other kind, null included, throws IllegalArgumentException.
     */
    public static Class<?> getRawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        } else if (type instanceof GenericArrayType) {
            Type componentType = ((GenericArrayType) type).getGenericComponentType();
            // An empty array is created only to obtain the array Class for the component type.
            return Array.newInstance(getRawClass(componentType), 0).getClass();
        } else if (type instanceof TypeVariable) {
            return Object.class;
        } else if (type instanceof WildcardType) {
            return getRawClass(((WildcardType) type).getUpperBounds()[0]);
        } else {
            String className = type == null ? "null" : type.getClass().getName();
            throw new IllegalArgumentException("Expected a Class, ParameterizedType, or "
                    + "GenericArrayType, but <" + type + "> is of type " + className);
        }
    }

    /**
     * Looks up a string resource by name in the app's own package at run time. It returns null
     * when the Resources object is missing, the package name is empty or no such resource exists.
     */
    public static String getStringResource(Context context, String name) {
        Resources resources = context.getResources();
        String appName = context.getPackageName();
        if (resources == null || TextUtils.isEmpty(appName)) {
            return null;
        }
        int resId = resources.getIdentifier(name, "string", appName);
        if (resId != 0) {
            try {
                String value = resources.getString(resId);
                return value;
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Reads one string from the application's manifest meta-data. It returns null when there is no
     * bundle or no string under the key, and also when the package is not found, in which case the
     * stack trace is printed.
     */
    public static String getMetaDataString(Context context, String key) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA); 
            Bundle bundle = applicationInfo.metaData; 
            if (bundle == null) { 
                return null;  
            }  
            String sCameraManager = bundle.getString(key);
            return sCameraManager;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(); 
        }
        return null; 
    }

    /**
     * Resolves context's Collection supertype and returns its first type argument. For example,
     * ArrayList<String> resolves to Collection<String> and yields String, while a raw collection
     * yields Object. A contextRawType that is not a Collection throws IllegalArgumentException in
     * resolveSupertype.
     */
    public static Type getCollectionElementType(Type context, Class<?> contextRawType) {
        Type collectionType = resolveSupertype(context, contextRawType, Collection.class);

        // A wildcard result is replaced by its first upper bound before the type argument is read.
        if (collectionType instanceof WildcardType) {
            collectionType = ((WildcardType) collectionType).getUpperBounds()[0];
        }
        if (collectionType instanceof ParameterizedType) {
            return ((ParameterizedType) collectionType).getActualTypeArguments()[0];
        }
        return Object.class;
    }

    /**
     * Uses at least one integer digit and exactly two fraction digits, with DecimalFormat's
     * default half-even rounding and the default locale's symbols. For example, 3.14159 gives
     * "3.14" and 0.5 gives "0.50". If any exception is thrown, the result falls back to
     * String.valueOf.
     */
    public static String formatDecimal(double value) {
        try {
            if (decimalFormat == null) {
                decimalFormat = new DecimalFormat("#0.00");
            }
            return decimalFormat.format(value);
        } catch (Exception e) {
        }
        return String.valueOf(value);
    }

    /**
     * True only when the URL parses to a non-empty host and an empty path. A trailing slash gives
     * the path "/" and so false, as does relative or empty text.
     */
    public static boolean isHostOnlyUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String left = uri.getPath();
        if (!TextUtils.isEmpty(left)) {
            return false;
        }
        return !TextUtils.isEmpty(host);
    }

    /**
     * Builds the path from parallel arrays with one entry per nesting level up to depth. Each
     * array scope adds [index]; each object scope adds a dot and the name, or a bare dot when the
     * name is null; any other code adds nothing. For example, depth 2, stack {3, 1}, names {"a",
     * null} and indices {0, 2} give "$.a[2]".
     */
    public static String buildJsonPath(int depth, int[] stack, String[] names, int[] indices) {
        StringBuilder result = new StringBuilder();
        result.append('$');
        for (int i = 0; i < depth; i++) {
            // 1, 2: array scopes; 3, 4, 5: object scopes
            switch (stack[i]) {
                case 1:
                case 2:
                    result.append('[').append(indices[i]).append(']');
                    break;
                case 3:
                case 4:
                case 5:
                    result.append('.');
                    if (names[i] != null) {
                        result.append(names[i]);
                    }
                    break;
            default:
            }
        }
        return result.toString();
    }

    /**
     * Compares reflective types by structure, so two implementations that describe the same type
     * compare equal. A Class array matches a GenericArrayType when their components match;
     * parameterized types need equal owners, raw types and arguments; wildcards need equal bounds;
     * type variables need the same declaration and name. Null against non-null gives false.
     */
    public static boolean typesEqual(@Nullable Type a, @Nullable Type b) {
        if (a == b) {
            return true;
        } else if (a instanceof Class) {
            if (b instanceof GenericArrayType) {
                return typesEqual(((Class<?>) a).getComponentType(), ((GenericArrayType) b).getGenericComponentType());
            }
            return a.equals(b); // Class already specifies equals().
        } else if (a instanceof ParameterizedType) {
            if (!(b instanceof ParameterizedType)) {
                return false;
            }

            ParameterizedType pa = (ParameterizedType) a;
            ParameterizedType pb = (ParameterizedType) b;
            // Read the stored type arguments directly when the library's own implementation is used
            Type[] aTypeArguments = pa instanceof Util.ParameterizedTypeImpl
                    ? ((Util.ParameterizedTypeImpl) pa).typeArguments : pa.getActualTypeArguments();
            Type[] bTypeArguments = pb instanceof Util.ParameterizedTypeImpl
                    ? ((Util.ParameterizedTypeImpl) pb).typeArguments : pb.getActualTypeArguments();

            // The type arguments are compared with Arrays.equals, so each pair uses its own equals
            // method rather than this method.
            return typesEqual(pa.getOwnerType(), pb.getOwnerType())
                    && pa.getRawType().equals(pb.getRawType())
                    && Arrays.equals(aTypeArguments, bTypeArguments);

        } else if (a instanceof GenericArrayType) {
            if (b instanceof Class) {
                return typesEqual(((Class<?>) b).getComponentType(), ((GenericArrayType) a).getGenericComponentType());
            } else if (b instanceof GenericArrayType) {
                GenericArrayType pa = (GenericArrayType) a;
                GenericArrayType pb = (GenericArrayType) b;
                return typesEqual(pa.getGenericComponentType(), pb.getGenericComponentType());
            } else {
                return false;
            }

        } else if (a instanceof WildcardType) {
            if (!(b instanceof WildcardType)) return false;

            WildcardType pa = (WildcardType) a;
            WildcardType pb = (WildcardType) b;
            return Arrays.equals(pa.getUpperBounds(), pb.getUpperBounds())
                    && Arrays.equals(pa.getLowerBounds(), pb.getLowerBounds());

        } else if (a instanceof TypeVariable) {
            if (!(b instanceof TypeVariable)) return false;

            TypeVariable<?> pa = (TypeVariable<?>) a;
            TypeVariable<?> pb = (TypeVariable<?>) b;
            return pa.getGenericDeclaration() == pb.getGenericDeclaration()
                    && pa.getName().equals(pb.getName());

        } else {
            // This isn't a supported type.
            return false;
        }
    }

    /**
     * Builds the text H:id:value:timestamp:code, with a null or empty id written as nothing, and
     * returns it Base64-encoded on one line from the platform default charset bytes. A null value,
     * timestamp or code is appended as the text "null". For example, "7", "v", "1" and "c" encode
     * the bytes of "H:7:v:1:c".
     */
    public static synchronized String encodeHeaderValue(String id, String value, String timestamp, String code) {
        StringBuilder builder = new StringBuilder();
        builder.append("H:")
                .append(TextUtils.isEmpty(id) ? "" : id)
                .append(":")
                .append(value)
                .append(":")
                .append(timestamp)
                .append(":")
                .append(code)
        ;
        String headerValue = builder.toString();
        return Base64.encodeToString(headerValue.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Uses Moshi's Util to work out how contextRawType parameterizes supertype, filling in type
     * variables from context. A supertype that is not assignable from contextRawType throws an
     * IllegalArgumentException with no message.
     */
    public static Type resolveSupertype(Type context, Class<?> contextRawType, Class<?> supertype) {
        if (!supertype.isAssignableFrom(contextRawType)) {
            throw new IllegalArgumentException();
        }
        return Util.resolve(context, contextRawType,
                                Util.getGenericSupertype(context, contextRawType, supertype));
    }

    /**
     * Creates a ParameterizedType with no owner type; at least one type argument is required.
     */
    public static ParameterizedType parameterize(Type rawType, Type... typeArguments) {
        if (typeArguments.length == 0) {
            throw new IllegalArgumentException("Missing type arguments for " + rawType);
        }
        return new Util.ParameterizedTypeImpl(null, rawType, typeArguments);
    }
}
