/*
 * Helpers of the fixed-asset operation plug-ins.
 */
package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class FaOpUtils {

    private FaOpUtils() {
    }

    /** Sets each entry row's realcardmasterid from the masterid of the real card under cardField. */
    public static void updateMasterIdByRealCard4Entries(DynamicObject[] bills, String entry, String cardField) {
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                DynamicObject realCard = row.getDynamicObject(cardField);
                if (realCard != null) {
                    row.set("realcardmasterid", realCard.getLong("masterid"));
                }
            }
        }
    }
}
