/*
 * Stand-in for the host platform's link tracker: the target bills of source bills, read from the
 * botp_billtracker rows that saving writes.
 */
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.db.MemoryStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    /**
     * The target ids of the given source bills, grouped by the name of the entity that owns the
     * target table (t_fa_card_real gives fa_card_real).
     */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        Long sourceTableId = EntityMetadataCache.loadTableDefine(entity, entity).getTableId();
        QFilter filter = new QFilter("stableid", "=", sourceTableId).and("sbillid", "in", billIds);
        Map<String, HashSet<Long>> targets = new HashMap<>();
        MemoryStore.find("botp_billtracker", filter.toArray()).forEach(row -> {
            String table = String.valueOf(EntityMetadataCache.getTableName(row.getLong("ttableid")));
            String owner = table.startsWith("t_") ? table.substring(2) : table;
            targets.computeIfAbsent(owner, k -> new HashSet<>()).add(row.getLong("tbillid"));
        });
        return targets;
    }
}
