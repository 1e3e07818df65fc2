/*
 * Stand-in for the host platform: id generation, from one counter starting at 1,000,000 for all
 * tables (seeded data uses smaller ids).
 */
package kd.bos.db;

public class DB {

    private static long nextId = 1_000_000L;

    private DB() {
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = nextId++;
        }
        return ids;
    }
}
