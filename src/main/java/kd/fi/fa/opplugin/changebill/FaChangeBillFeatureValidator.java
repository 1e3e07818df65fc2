/*
 * Refuses a field row whose changed field ("form.field") is not one of the change items listed
 * in the bill's changeitem entry (topic.number).
 */
package kd.fi.fa.opplugin.changebill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fa.common.util.Fa;

/**
 * For each bill, builds the set of "topic.number" keys of its listed change items. It then checks
 * each field row's field against that set and adds one error for every row that does not match.
 */
public class FaChangeBillFeatureValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Set<String> itemFields = new HashSet<>();
            for (DynamicObject itemRow : bill.getDynamicObjectCollection("changeitem")) {
                DynamicObject item = itemRow.getDynamicObject("fbasedataid");
                // Item rows with no change item selected are skipped, so they allow no field.
                if (item != null) {
                    itemFields.add(Fa.dot(item.getString("topic"), item.getString("number")));
                }
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("fieldentry");
            for (int i = 0; i < rows.size(); i++) {
                String field = rows.get(i).getString("field");
                // A row whose field is null never matches and is reported, since every key is
                // built by joining topic and number with a dot.
                if (!itemFields.contains(field)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更字段第%1$s行：变更字段“%2$s”不在单据的变更项目中。",
                            "FaChangeBillFeatureValidator_0", "fi-fa-opplugin"), i + 1, field));
                }
            }
        }
    }
}
