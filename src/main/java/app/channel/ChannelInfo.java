/*
 * Reads one id-value entry from an APK's signing block and turns channel strings of the form
 * "adCode;cc;lc" into a small holder for lc, cc and adCode. readValueById drives the read path.
 * readSigningBlock opens the APK, finds the ZIP end-of-central-directory record through
 * ServiceUtils, rejects ZIP64 archives and returns the signing block. parseIdValuePairs then walks
 * that block's length-prefixed entries into an ordered map, and the requested value is copied out
 * as a byte array. parseChannel and verify are used by callers on the decoded string; verify takes
 * its Context from AtomManager.instance and checks fields only in debuggable apps.
 */
package app.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.atom.utils.SignatureUtils;
import com.quavatro.ingkee.logger.IKLog;

import app.web.ServiceUtils;
import app.atom.id.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <pre>
 *     desc   : 渠道信息
 * </pre>
 */
public class ChannelInfo {

    // lc:  渠道号
    // cc:  打包渠道号
    // adCode: 外部统一广告code

    public String lc = "3000000000000000", cc = "GF10000", adCode = "GF10000";


    /**
     * Returns silently when the app is not debuggable or AtomManager has no context. Otherwise it
     * logs the info and throws IllegalArgumentException if lc, cc or adCode is null or empty.
     */
    public static void verify(app.channel.ChannelInfo channelInfo) {
        Context context = AtomManager.instance.context;
        ApplicationInfo applicationInfo;
        // 仅在可调试的应用中检查
        boolean debuggable = context != null
                && (applicationInfo = context.getApplicationInfo()) != null
                && (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!debuggable) {
            return;
        }

        IKLog.d("ChannelInfo", String.format("正在检查的渠道信息 info: %s", channelInfo.toString()));

        if (TextUtils.isEmpty(channelInfo.lc) || TextUtils.isEmpty(channelInfo.cc) || TextUtils.isEmpty(channelInfo.adCode)) {
            throw new IllegalArgumentException("Invalid ChannelInfo, check your META-INFO from apk");
        }
    }


    /**
     * Slices out the region between the leading 8-byte size and the trailing 24 bytes (a second
     * size field plus the 16-byte magic). It then reads each entry as a uint64 length, a uint32 id
     * and length-minus-4 value bytes. The values are slices over the input's content. The
     * LinkedHashMap keeps file order, and a repeated id overwrites the earlier value. A truncated
     * entry, a bad length or an empty result raises SignatureNotFoundException.
     */
    public static Map<Integer, ByteBuffer> parseIdValuePairs(ByteBuffer apkSigningBlock)
            throws SignatureUtils.SignatureNotFoundException {
        // FORMAT:
        // OFFSET       DATA TYPE  DESCRIPTION
        // @+0  bytes uint64:    size in bytes (excluding this field)
        // @+8  bytes pairs
        // @-24 bytes uint64:    size in bytes (same as the one above)
        // @-16 bytes uint128:   magic
        
        
        if (apkSigningBlock.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }


        final int MAGIC_LENGTH = 16;


        int pairsStart;
        int pairsEnd;
        // 跳过开头的uint64大小字段
        pairsStart = 8;

        // 去掉末尾的uint64大小字段和16字节MAGIC
        pairsEnd = apkSigningBlock.capacity() - 8 - MAGIC_LENGTH;


        // A capacity of 24 gives pairsEnd 0 and is rejected here; a capacity of 32 gives an empty
        // 8..8 region, which passes but later fails with the empty-map exception.
        if (pairsEnd < pairsStart) {
            throw new IllegalArgumentException("end < start: " + pairsEnd + " < " + pairsStart);
        }
        int capacity = apkSigningBlock.capacity();
        if (pairsEnd > apkSigningBlock.capacity()) {
            throw new IllegalArgumentException("end > capacity: " + pairsEnd + " > " + capacity);
        }
        int originalLimit = apkSigningBlock.limit();
        int originalPosition = apkSigningBlock.position();
        ByteBuffer pairs;
        try {
            // Position is reset to 0 before the limit is narrowed, so the limit call never has to
            // clamp a position beyond it. The finally block restores the caller's original limit
            // and position.
            apkSigningBlock.position(0);
            apkSigningBlock.limit(pairsEnd);
            apkSigningBlock.position(pairsStart);
            pairs = apkSigningBlock.slice();
            pairs.order(apkSigningBlock.order());
        } finally {
            apkSigningBlock.position(0);
            apkSigningBlock.limit(originalLimit);
            apkSigningBlock.position(originalPosition);
        }

        Map<Integer, ByteBuffer> idValues = new LinkedHashMap<>();
        int entryCount = 0;
        int SIZE_BYTES = 8;

        while (pairs.hasRemaining()) {
            entryCount++;
            if (pairs.remaining() < SIZE_BYTES) {
                throw new SignatureUtils.SignatureNotFoundException(
                        "Insufficient data to read size of APK Signing Block entry #" + entryCount);
            }
            long lenLong = pairs.getLong();

            // Each length counts the 4-byte id plus the value, so a length below 4 cannot describe
            // an entry. A length above Integer.MAX_VALUE would overflow the int cast below.
            if ((lenLong < 4) || (lenLong > Integer.MAX_VALUE)) {

                throw new SignatureUtils.SignatureNotFoundException(
                        "APK Signing Block entry #" + entryCount + " size out of range: " + lenLong);

            }
            
            int len = (int) lenLong;
            // nextEntryPos is taken after the length is read and before the id, so it lands past
            // both id and value. For example, length 12 read at offset 0 leaves position 8, giving
            // nextEntryPos 20: a 4-byte id and an 8-byte value.
            int nextEntryPos = pairs.position() + len;
            if (len > pairs.remaining()) {

                throw new SignatureUtils.SignatureNotFoundException(
                        "APK Signing Block entry #" + entryCount + " size out of range: "
                                + len
                                + ", available: " + pairs.remaining());
            }
            int id = pairs.getInt();
            Integer valueId = Integer.valueOf(id);
            int valueSize = len - 4;

            if (valueSize < 0) {
                throw new IllegalArgumentException("size: " + valueSize);
            }
            int originalLimit1 = pairs.limit();
            int valueStartPos = pairs.position();
            int valueEndPos = valueStartPos + valueSize;

            if ((valueEndPos < valueStartPos) || (valueEndPos > originalLimit1)) {
                throw new BufferUnderflowException();
            }
            // The limit is narrowed to the value's end so the slice covers only the value bytes.
            // It is restored in finally so the loop keeps seeing the whole pairs region.
            pairs.limit(valueEndPos);
            try {
                ByteBuffer value = pairs.slice();
                value.order(pairs.order());
                idValues.put(valueId, value);
                pairs.position(valueEndPos);
            } finally {
                pairs.limit(originalLimit1);
            }

            // This branch only logs, when the id matches the one the message names as the V2
            // signature block id; parsing is unaffected.
            if (id == 1896449818) {
                IKLog.i("find V2 signature block Id : " + 1896449818);
            }
            pairs.position(nextEntryPos);


        }

        // A block that parses cleanly but holds no entries is treated the same as a missing
        // signature block.
        if (idValues.isEmpty()) {
            throw new SignatureUtils.SignatureNotFoundException(
                    "not have Id-Value Pair in APK Signing Block entry #" + entryCount);
        }
        return idValues;
    }

    /**
     * 返回V2签名块Data数据信息
     *
     * @param destApk 检查
     */
    public static ByteBuffer readSigningBlock(File destApk) throws SignatureUtils.SignatureNotFoundException, IOException {

        // Returns null only when the path is not an existing regular file. Once the file is
        // opened, any missing structure throws instead.
        if (destApk.exists() && destApk.isFile()) {
            ByteBuffer signingBlock;
            ByteBuffer modifyStringBuffer;

            RandomAccessFile file = null;
            try {
                file = new RandomAccessFile(destApk, "r");

                Pair<ByteBuffer, Long> eocdPair = null;
                // 22 bytes is the minimum size of a ZIP end-of-central-directory record, so
                // shorter files skip the search and fail with the "Not an APK file" exception.
                if (file.length() >= 22) {
                    // 先按没有注释查找EOCD
                    eocdPair = ServiceUtils.findEndOfCentralDirectory(file, 0);
                    // 再按最大注释长度查找EOCD
                    if (eocdPair == null) {
                        eocdPair = ServiceUtils.findEndOfCentralDirectory(file, 0xffff);
                    }
                }

                if (eocdPair == null) {
                    throw new SignatureUtils.SignatureNotFoundException(
                            "Not an APK file: ZIP End of Central Directory record not found");
                }


                ByteBuffer eocd = eocdPair.first;
                long eocdOffset = eocdPair.second;


                // 检查是否存在ZIP64 EOCD定位记录
                boolean zip64EndOfCentralDirectoryLocatorPresent;
                // In the ZIP format a ZIP64 locator occupies the 20 bytes right before the EOCD.
                // RandomAccessFile.readInt reads big-endian, so the signature constant is written
                // in file byte order.
                long locatorOffset = eocdOffset - 20;
                if (locatorOffset >= 0) {
                    file.seek(locatorOffset);
                    final int ZIP64_EOCD_LOCATOR_SIG = 0x504b0607;
                    zip64EndOfCentralDirectoryLocatorPresent = file.readInt() == ZIP64_EOCD_LOCATOR_SIG;
                } else {
                    zip64EndOfCentralDirectoryLocatorPresent = false;
                }
                boolean ZIP64_ERROR = zip64EndOfCentralDirectoryLocatorPresent;
                if (ZIP64_ERROR) {
                    throw new SignatureUtils.SignatureNotFoundException("ZIP64 APK not supported");

                }

                // The central directory offset taken from the EOCD is the point from which the
                // signing block is looked up; in the APK format that block sits immediately before
                // the central directory.
                long centralDirOffset = ServiceUtils.findCentralDirectoryOffset(eocd, eocdOffset);
                Pair<ByteBuffer, Long> signingBlockPair = ServiceUtils.findApkSigningBlock(file, centralDirOffset);
                signingBlock = signingBlockPair.first;
            } finally {
                if (file != null) {
                    file.close();
                }
            }

            modifyStringBuffer = signingBlock;


            return modifyStringBuffer;
        }
        return null;

    }


    /**
     * 读取V2签名块Data数据信息
     *
     * @param destApk 检查
     */
    public static byte[] readValueById(File destApk, int valueId) {

        // Returns null in three cases: a missing file, a read or parse failure (the exception is
        // printed, not rethrown), or an id absent from the map.
        if (destApk.exists() && destApk.isFile()) {
            ByteBuffer entryValue = null;

            // Android系统V2签名检测
            if (destApk.exists() && destApk.isFile()) {
                Map<Integer, ByteBuffer> idValueMap = null;

                if (destApk.exists() && destApk.isFile()) {
                    try {
                        ByteBuffer signingBlock = readSigningBlock(destApk);
                        idValueMap = parseIdValuePairs(signingBlock);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                IKLog.i(new StringBuilder().append("getByteBufferValueById , destApk ").append(destApk.getAbsolutePath()).append(" IdValueMap = ").append(idValueMap).toString());

                if (idValueMap != null) {
                    entryValue = idValueMap.get(Integer.valueOf(valueId));
                }


            }

            IKLog.i("getByteValueById , id = " + valueId + " , value = " + entryValue);
            if (entryValue != null) {
                // The copy spans arrayOffset+position to arrayOffset+limit of the value slice. For
                // example, arrayOffset 100 and limit 8 copy backing bytes 100 to 107. This needs
                // an array-backed buffer for array() to succeed.
                byte[] array = entryValue.array();
                int start = entryValue.arrayOffset() + entryValue.position();
                return Arrays.copyOfRange(array, start, entryValue.arrayOffset() + entryValue.limit());
            }

        }
        return null;
    }

    /**
     * Keeps the field defaults: lc 3000000000000000, and GF10000 for both cc and adCode.
     */
    public ChannelInfo() {
    }

    public ChannelInfo(String lc, String cc, String adCode) {
        this.lc = lc;
        this.cc = cc;
        this.adCode = adCode;
    }


    /**
     * "A;B;C" gives adCode A, cc B and lc C, and extra parts are ignored. Because split drops
     * trailing empty strings, "A;B;" yields two parts and returns null. "A;;C" yields an empty cc,
     * which verify rejects in debuggable builds.
     */
    public static app.channel.ChannelInfo parseChannel(String channelName) {
        String[] values = channelName == null ? new String[0] : channelName.split(";");
        if (values.length < 3) {
            // invalid channel name
            return null;
        }
        final String adCode = values[0];
        final String cc = values[1];
        final String lc = values[2];

        return new app.channel.ChannelInfo(lc, cc, adCode);
    }

    @Override
    public String toString() {
        return "ChannelInfo{" +
                "lc='" + lc + '\'' +
                ", cc='" + cc + '\'' +
                ", adCode='" + adCode + '\'' +
                '}';
    }
}
