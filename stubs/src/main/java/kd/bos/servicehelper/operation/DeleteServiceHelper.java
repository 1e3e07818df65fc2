/*
 * Stand-in for the host platform's delete service: removes the stored rows that pass the filters.
 */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.find(entity, filters);
        rows.forEach(row -> MemoryStore.remove(entity, row.getPkValue()));
        return rows.size();
    }
}
