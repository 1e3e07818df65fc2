/*
 * A financial card's accumulated depreciation may not be changed to more than its original
 * value: the bill's after original value of that card, else the card's own.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Checks only the field rows whose field is fa_card_fin.accumdepre. Each failing row adds one
 * message to its bill, with the row number counted from 1 and both amounts written out in plain
 * notation.
 */
public class FaChangeBillAccumDepOrDepAmountChgValidator extends AbstractValidator {

    private static final String ACCUM_DEPRE_FIELD = "fa_card_fin.accumdepre";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("fieldentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (!ACCUM_DEPRE_FIELD.equals(row.getString("field"))) {
                    continue;
                }
                // The after value is held as a string, so parseValue turns it into the field's own
                // type before it is cast to BigDecimal for the comparison.
                BigDecimal accumDepre = (BigDecimal) FaChangeBillUtil.parseValue(ACCUM_DEPRE_FIELD, row.getString("aftervalue"));
                // The limit is looked up from the whole row collection for this row's fin card, so
                // an original value changed elsewhere in the same bill is what this row is
                // measured against.
                BigDecimal originalVal = (BigDecimal) FaChangeBillUtil.getFinCardAfterValue(rows, row.getLong(Fa.id("fincard1")), "originalval");
                // A null on either side skips the row, and only a strictly greater value fails.
                // compareTo ignores scale, so 100.00 against 100 passes. Accumulated depreciation
                // of 12000 against an original value of 10000 in row 2 gives the message for row
                // 2.
                if (accumDepre != null && originalVal != null && accumDepre.compareTo(originalVal) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更字段第%1$s行：变更后的累计折旧%2$s不能大于原值%3$s。",
                            "FaChangeBillAccumDepOrDepAmountChgValidator_0", "fi-fa-opplugin"), i + 1, accumDepre.toPlainString(), originalVal.toPlainString()));
                }
            }
        }
    }
}
