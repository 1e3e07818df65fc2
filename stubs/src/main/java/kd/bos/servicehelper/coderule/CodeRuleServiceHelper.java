/*
 * Stand-in for the host platform's numbering service: keeps recycled numbers in the store
 * (bos_coderule_recycle: entity, org, number) so they can be given out again. Like the host's
 * numbering, it writes in a transaction of its own, which the caller's rollback does not undo.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.MemoryStore;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;

public class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static void recycleNumber(String entity, DynamicObject dataEntity, String orgId, String number) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_coderule_recycle"));
        row.set("id", DB.genLongIds("t_bos_coderule_recycle", 1)[0]);
        row.set("entity", entity);
        row.set("org", orgId);
        row.set("number", number);
        try (TXHandle tx = TX.requiresNew()) {
            MemoryStore.put(row);
        }
    }
}
