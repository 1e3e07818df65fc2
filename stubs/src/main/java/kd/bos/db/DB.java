/*
 * Stand-in for the host platform: id generation, from one counter starting at 1,000,000 for all
 * tables (seeded data uses smaller ids).
 */
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {

    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);

    private DB() {
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = NEXT_ID.getAndIncrement();
        }
        return ids;
    }
}
