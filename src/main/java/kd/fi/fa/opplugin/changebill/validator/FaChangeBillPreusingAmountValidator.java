/*
 * Refuses a field row that changes the financial card's expected usage amount
 * (fa_card_fin.preusingamount) to less than 0.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.utils.FaChangeBillUtil;

/**
 * Each bill's rows for fa_card_fin.preusingamount are checked one by one, and each failing row
 * adds its own message with a row number counted from 1.
 */
public class FaChangeBillPreusingAmountValidator extends AbstractValidator {

    private static final String PRE_USING_AMOUNT_FIELD = "fa_card_fin.preusingamount";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("fieldentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (!PRE_USING_AMOUNT_FIELD.equals(row.getString("field"))) {
                    continue;
                }
                // Parses the stored after value with the field's type. A null result skips the
                // row.
                BigDecimal amount = (BigDecimal) FaChangeBillUtil.parseValue(PRE_USING_AMOUNT_FIELD, row.getString("aftervalue"));
                // Only a negative value fails, so 0 passes here. The workload validator separately
                // requires more than 0 when the method becomes a workload method. An after value
                // of -1 gives signum -1 and is refused.
                if (amount != null && amount.signum() < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更字段第%s行：变更后的预计使用工作量不能小于0。",
                            "FaChangeBillPreusingAmountValidator_0", "fi-fa-opplugin"), i + 1));
                }
            }
        }
    }
}
