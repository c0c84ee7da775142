/*
 * Builds and reads string IDs of the form prefix:worker:millis:serial. SnowFlakeIDGenerator keeps
 * one instance per business prefix in a shared static pool, created through register and removed
 * by unregisterSelf or finalization; each generateSnowFlakeID call bumps a per-instance serial
 * under the instance lock. SnowFlakeIDParser splits an ID on the same colon delimiter, accepts it
 * only with four parts whose last three parse as int, long and long, and extracts the prefix or
 * the timestamp.
 */
package com.quavatro.ingkee.tracker.utils;

import com.quavatro.ingkee.logger.IKLog;

import java.util.HashMap;

public class SnowFlakeID {

    public static class SnowFlakeIDGenerator {
        private final static HashMap<String, SnowFlakeIDGenerator> sPool = new HashMap<>();
        /**
         * 业务类型前缀
         */
        private final String mBizPrefix;
        /**
         * 实例id
         */
        private int mWorkerId;
        /**
         * 同一时间内发生次数计数器
         */
        private long mSerialNumber = 0;

        private long lastTimeStamp = 0;

        /**
         * Private so instances come only from register, which holds the pool lock while this runs;
         * the containsKey check rejects a second generator for a prefix already in the pool.
         */
        private SnowFlakeIDGenerator(String bizPrefix) {
            if (bizPrefix.isEmpty()) {
                throw new IllegalArgumentException("不支持在id前缀为空");
            }
            if (bizPrefix.contains(SnowFlakeIDParser.CONSTRUCTOR_DELIMITER)) {
                throw new IllegalArgumentException("不支持在id前缀中使用冒号, 当前前缀:" + bizPrefix);
            }
            if (sPool.containsKey(bizPrefix)) {
                throw new IllegalStateException("不支持多个相同bizPrefix的雪花id生成器同时工作");
            }
            mBizPrefix = bizPrefix;
            // The worker id is the hash code of a fresh Object, so it does not depend on the
            // prefix and can repeat between instances.
            mWorkerId = new Object().hashCode();
        }

        public static SnowFlakeIDGenerator register(String bizPrefix) {
            SnowFlakeIDGenerator snowFlakeIDGenerator;
            // Checks the pool under the lock first and returns an existing generator, so repeated
            // calls with one prefix share one instance.
            synchronized (sPool) {
                snowFlakeIDGenerator = sPool.get(bizPrefix);
            }
            if (snowFlakeIDGenerator != null) {
                return snowFlakeIDGenerator;
            }
            synchronized (sPool) {
                // The second lookup under the lock covers another thread having registered the
                // prefix between the two synchronized blocks.
                snowFlakeIDGenerator = sPool.get(bizPrefix);
                if (snowFlakeIDGenerator != null) {
                    return snowFlakeIDGenerator;
                }
                snowFlakeIDGenerator = new SnowFlakeIDGenerator(bizPrefix);
                sPool.put(bizPrefix, snowFlakeIDGenerator);
            }
            return snowFlakeIDGenerator;
        }

        @Override
        public void finalize() {
            unregisterSelf();
        }

        public synchronized String generateSnowFlakeID() {
            long timestamp = System.currentTimeMillis();
            // A clock going backwards is only logged; the ID still uses the current, smaller time,
            // and the serial keeps this instance's IDs distinct.
            if (timestamp - lastTimeStamp < 0) {
                IKLog.w("SnowFlakeIDGenerator", "发现时钟回拨现象", new Object[0]);
            }
            // When the serial reaches Long.MAX_VALUE it restarts at 0 with a new worker id, bumped
            // by one if it equals the old one, so the next ID (serial 1) differs in the worker
            // part.
            if (mSerialNumber == Long.MAX_VALUE) {
                mSerialNumber = 0;
                int workId = new Object().hashCode();
                if (mWorkerId == workId) {
                    workId++;
                }
                mWorkerId = workId;
            }
            mSerialNumber++;
            lastTimeStamp = timestamp;
            // Example: prefix "track", worker 12345, time 1000 and serial 1 give
            // "track:12345:1000:1".
            return mBizPrefix + SnowFlakeIDParser.CONSTRUCTOR_DELIMITER +
                    mWorkerId + SnowFlakeIDParser.CONSTRUCTOR_DELIMITER +
                    timestamp + SnowFlakeIDParser.CONSTRUCTOR_DELIMITER +
                    mSerialNumber;
        }

        public void unregisterSelf() {
            synchronized (sPool) {
                // Removes the entry only if it still maps to this instance, so a generator
                // registered later for the same prefix stays.
                if (sPool.get(mBizPrefix) == this) {
                    sPool.remove(mBizPrefix);
                }
            }
        }
    }

    public static class SnowFlakeIDParser {

        private final static String CONSTRUCTOR_DELIMITER = ":";

        /**
         * 判断是否雪花id
         */
        public static boolean isValidID(String id) {
            return split(id) != null;
        }

        /**
         * 解析出雪花id前缀
         */
        public static String parseBizPrefix(String id) {
            String[] srr = split(id);
            if (srr == null) {
                // This throws IllegalArgumentException naming the generator class, so the lines
                // below run only for a valid ID.
                throwWrongSnowFlakeIDException(id, null);
            }
            String prefix = srr[0];
            if (prefix == null) {
                prefix = "";
            }
            return prefix;
        }

        /**
         * 从雪花id中解析出创建时间
         *
         * @return 创建时间戳
         */
        public static long parseTimeMillis(String id) {
            String[] srr = split(id);
            if (srr == null) {
                throwWrongSnowFlakeIDException(id, null);
            }
            String timestamps = srr[2];
            return Long.parseLong(timestamps);
        }

        private static String[] split(String id) {
            // String.split drops trailing empty parts, so "a:1:2:" yields three parts and is
            // rejected.
            String[] srr4idComponents = id.split(CONSTRUCTOR_DELIMITER);
            if (srr4idComponents.length != 4) {
                // 拆分出的组件格式和数量不对, 无法作为雪花ID解析.
                return null;
            }
            for (String s : srr4idComponents) {
                if (s == null) {
                    return null;
                }
            }
            try {
                // The parsed values are unused; parsing only checks the format, so a worker part
                // outside int range rejects the ID.
                int workerId = Integer.parseInt(srr4idComponents[1]);
                long timeStamps = Long.parseLong(srr4idComponents[2]);
                long incrementNumber = Long.parseLong(srr4idComponents[3]);
            } catch (Throwable e) {
                // 格式对, 但是数字转换时出异常
                return null;
            }
            return srr4idComponents;
        }

        private static void throwWrongSnowFlakeIDException(String id, Throwable exception) {
            throw new IllegalArgumentException(String.format("无法解析无效的id: %s, 必须要使用 %s 生成的特定格式的雪花id",
                    id, SnowFlakeIDGenerator.class.getName()), exception);
        }

    }
}
