/*
 * Keeps the business status of the real cards that change bills hold.
 */
package kd.fi.fa.business.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.common.util.Fa;

/**
 * Sets the business status of the real asset cards that the bills in a save operation point to.
 * Card ids are first gathered from every bill's entry, and also from the stored copy of each bill
 * that already exists. Cards still held get newStatus. Cards that only the stored copies held get
 * oldStatus. Each status group is then loaded and saved in one batch.
 */
public class FaModiRealStatsUtils {

    private FaModiRealStatsUtils() {
    }

    /**
     * The real cards under cardField in each bill's entry get newStatus; the cards that the stored
     * bill held and the bill no longer holds get oldStatus.
     */
    public static void saveUpdate_allBill_bizStatus(BeginOperationTransactionArgs e, String entry, String cardField,
            BizStatusEnum newStatus, BizStatusEnum oldStatus) {
        Set<Long> held = new LinkedHashSet<>();
        Set<Long> dropped = new LinkedHashSet<>();
        for (DynamicObject bill : e.getDataEntities()) {
            held.addAll(cardIds(bill, entry, cardField));
            // A bill with id 0 has not been stored yet, so it has no earlier copy and adds no
            // dropped cards.
            if (bill.getLong("id") != 0L) {
                for (DynamicObject stored : BusinessDataServiceHelper.load(new Object[]{bill.getPkValue()}, bill.getDataEntityType())) {
                    dropped.addAll(cardIds(stored, entry, cardField));
                }
            }
        }
        // A card that one bill drops but another bill in the same save still holds stays at
        // newStatus. For example, stored {1,2} and current {2,3} leave dropped {1}.
        dropped.removeAll(held);
        setStatus(held, newStatus);
        setStatus(dropped, oldStatus);
    }

    private static Set<Long> cardIds(DynamicObject bill, String entry, String cardField) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            long id = row.getLong(Fa.id(cardField));
            // Entry rows with no card (id 0) are skipped, so they never reach the load.
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static void setStatus(Set<Long> cardIds, BizStatusEnum status) {
        if (cardIds.isEmpty()) {
            return;
        }
        DynamicObject[] cards = BusinessDataServiceHelper.load(cardIds.toArray(), EntityMetadataCache.getDataEntityType("fa_card_real"));
        for (DynamicObject card : cards) {
            card.set("bizstatus", status.name());
        }
        SaveServiceHelper.save(cards);
    }
}
