/*
 * Stand-in for the host platform's database: one in-memory table per table name, rows by pk.
 * Rows are stored and handed out as copies; each write is logged in the current transaction so
 * that a rollback can undo it.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();

    private MemoryStore() {
    }

    /**
     * The stored rows of the entity's table, as stored: read them, never change them.
     */
    public static List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /**
     * Copies, typed as the entity, of the stored rows that pass all the filters.
     */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(p -> QFilter.values(row, p)))) {
                found.add(row.copy(EntityMetadataCache.getDataEntityType(entity)));
            }
        }
        return found;
    }

    /**
     * A copy of the stored row typed as the entity, or null.
     */
    public static DynamicObject load(String entity, Object pk) {
        DynamicObject row = table(entity).get(toPk(pk));
        return row == null ? null : row.copy(EntityMetadataCache.getDataEntityType(entity));
    }

    public static void put(DynamicObject obj) {
        Map<Long, DynamicObject> table = table(obj.getDataEntityType().getName());
        Long pk = toPk(obj.getPkValue());
        DynamicObject previous = table.put(pk, obj.copy(obj.getDataEntityType()));
        TX.log(() -> restore(table, pk, previous));
    }

    public static void remove(String entity, Object pk) {
        Map<Long, DynamicObject> table = table(entity);
        Long key = toPk(pk);
        DynamicObject previous = table.remove(key);
        if (previous != null) {
            TX.log(() -> restore(table, key, previous));
        }
    }

    private static void restore(Map<Long, DynamicObject> table, Long pk, DynamicObject previous) {
        if (previous == null) {
            table.remove(pk);
        } else {
            table.put(pk, previous);
        }
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getTableName(), k -> new LinkedHashMap<>());
    }

    private static Long toPk(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString().trim());
    }
}
