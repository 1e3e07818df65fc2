/*
 * Stand-in for the host platform's save service: new objects (pk 0) and their new entry rows get
 * ids from DB.genLongIds, written onto the caller's objects, and copies are stored. Each
 * billhead_lk row of a saved object becomes a botp_billtracker link row, written in a transaction
 * of its own that replaces that target's earlier link rows.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.MemoryStore;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class SaveServiceHelper {

    private static final String TRACKER = "botp_billtracker";

    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            String entity = obj.getDataEntityType().getName();
            assignIds(obj, EntityMetadataCache.getDataEntityType(entity).getTableName());
            MemoryStore.put(obj);
            Object links = obj.get("billhead_lk");
            if (links instanceof DynamicObjectCollection && !((DynamicObjectCollection) links).isEmpty()) {
                writeLinks(obj, entity, (DynamicObjectCollection) links);
            }
        }
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }

    private static void assignIds(DynamicObject obj, String table) {
        if ((Long) obj.getPkValue() == 0L) {
            obj.set("id", DB.genLongIds(table, 1)[0]);
        }
        for (String key : obj.keys()) {
            Object value = obj.get(key);
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(row -> assignIds(row, table));
            }
        }
    }

    private static void writeLinks(DynamicObject target, String entity, DynamicObjectCollection links) {
        Long targetTableId = EntityMetadataCache.loadTableDefine(entity, entity).getTableId();
        try (TXHandle tx = TX.requiresNew()) {
            QFilter filter = new QFilter("tbillid", "=", target.getPkValue()).and("ttableid", "=", targetTableId);
            MemoryStore.find(TRACKER, filter.toArray()).forEach(row -> MemoryStore.remove(TRACKER, row.getPkValue()));
            for (DynamicObject link : links) {
                DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(TRACKER));
                row.set("id", DB.genLongIds("t_" + TRACKER, 1)[0]);
                row.set("sbillid", link.getLong("billhead_lk_sbillid"));
                row.set("stableid", link.getLong("billhead_lk_stableid"));
                row.set("tbillid", target.getPkValue());
                row.set("ttableid", targetTableId);
                MemoryStore.put(row);
            }
        }
    }
}
