/*
 * Tells whether a batch of change bills is a tax-depreciation batch: the bills have field rows and
 * every row's depreciation use is a tax one.
 */
package kd.fi.fa.business.busypluginswitch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class FinSwitchUtils {

    private FinSwitchUtils() {
    }

    public static boolean isTaxDepre4Busy(ExtendedDataEntity[] dataEntities) {
        boolean hasRow = false;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("fieldentry")) {
                DynamicObject depreUse = row.getDynamicObject("depreuse1");
                if (depreUse == null || !depreUse.getBoolean("istaxdepre")) {
                    return false;
                }
                hasRow = true;
            }
        }
        return hasRow;
    }
}
