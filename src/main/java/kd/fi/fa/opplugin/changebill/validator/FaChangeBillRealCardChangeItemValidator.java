/*
 * A real card field is one value whatever the depreciation use: all field rows of one real card
 * and one fa_card_real field must carry the same after value. One message per such pair.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.common.util.Fa;

/**
 * Compares, per bill, every fa_card_real row with the first row seen for the same real card and
 * field.
 */
public class FaChangeBillRealCardChangeItemValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Keyed by real card id and field. Built fresh for each bill, so rows of different
            // bills never meet.
            Map<String, String> firstAfterValues = new HashMap<>();
            // Holds keys already reported, so a key gets at most one message however many rows
            // disagree.
            Set<String> reported = new HashSet<>();
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("fieldentry")) {
                String field = row.getString("field");
                // Only real card fields are compared. Fin card fields may differ per depreciation
                // use.
                if (field == null || !field.startsWith("fa_card_real.")) {
                    continue;
                }
                // For real card 101 and its use department the key is
                // "101_fa_card_real.headusedept".
                String key = row.getLong(Fa.id("realcard1")) + "_" + field;
                String afterValue = row.getString("aftervalue");
                // The first row of a key sets the value that later rows must match. Objects.equals
                // treats two null after values as equal. With rows A, B and C, B's mismatch
                // reports the key, add then returns false, and C adds nothing. The message uses
                // the asset number of the row where the mismatch was found.
                if (!firstAfterValues.containsKey(key)) {
                    firstAfterValues.put(key, afterValue);
                } else if (!Objects.equals(firstAfterValues.get(key), afterValue) && reported.add(key)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("资产编码“%1$s”的变更字段“%2$s”在各折旧用途下的变更后值必须一致。",
                            "FaChangeBillRealCardChangeItemValidator_0", "fi-fa-opplugin"), row.getString("assetnumber"), field));
                }
            }
        }
    }
}
