/*
 * Refuses, outside a tax-depreciation batch, every change field row whose depreciation use is a
 * tax-depreciation use: such rows belong to the tax-depreciation business.
 */
package kd.fi.fa.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;

/**
 * Works on the whole batch at once: either every row is skipped, or every row is checked.
 */
public class FaExitTaxEntriesValidator extends AbstractValidator {

    @Override
    public void validate() {
        // When the switch reports the batch as tax-depreciation business, nothing is checked at
        // all.
        if (FinSwitchUtils.isTaxDepre4Busy(dataEntities)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("fieldentry");
            for (int i = 0; i < rows.size(); i++) {
                // Rows with no depreciation use are not refused.
                DynamicObject depreUse = rows.get(i).getDynamicObject("depreuse1");
                // Each row whose use carries istaxdepre adds one message, naming its row number
                // counted from 1 and the use's name.
                if (depreUse != null && depreUse.getBoolean("istaxdepre")) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更字段第%1$s行：折旧用途“%2$s”为税务折旧用途，不能在资产变更单中变更。",
                            "FaExitTaxEntriesValidator_0", "fi-fa-opplugin"), i + 1, depreUse.getString("name")));
                }
            }
        }
    }
}
