/*
 * A field row's before value must still be the card's current value: a card changed since the
 * bill was made (by another bill, say) refuses the row, so the bill is refreshed first.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * Each bill loads its cards once, then compares every row's before value with the value on the
 * loaded card.
 */
public class FaChangeBillBeforeValueValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("fieldentry");
            // The ids come from every row, whatever card kind the row's field belongs to. The two
            // arrays are parallel to the rows, and duplicates go into the load.
            Object[] realIds = rows.stream().map(r -> r.getLong(Fa.id("realcard1"))).toArray();
            Object[] finIds = rows.stream().map(r -> r.getLong(Fa.id("fincard1"))).toArray();
            // The maps are keyed by primary key. An id with no stored card is simply absent, which
            // the null check below relies on.
            Map<Object, DynamicObject> realCards = BusinessDataServiceHelper.loadFromCache(realIds, "fa_card_real");
            Map<Object, DynamicObject> finCards = BusinessDataServiceHelper.loadFromCache(finIds, "fa_card_fin");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                String field = row.getString("field");
                // A field without a form prefix cannot be matched to a card, so it is skipped
                // rather than refused.
                if (field == null || field.indexOf('.') < 0) {
                    continue;
                }
                // The text before the first dot picks the card. For "fa_card_fin.originalval" the
                // form is fa_card_fin, so the fin card map is used, and the property read below is
                // originalval. Any form other than fa_card_real falls to the fin card.
                String form = field.substring(0, field.indexOf('.'));
                DynamicObject card = "fa_card_real".equals(form) ? realCards.get(row.getLong(Fa.id("realcard1")))
                        : finCards.get(row.getLong(Fa.id("fincard1")));
                // A row whose card is not found is not checked.
                if (card == null) {
                    continue;
                }
                Object current = FaUtils.getValueFromDy(card, field.substring(field.indexOf('.') + 1));
                Object before = FaUtils.getValueFromDy(row, "beforevalue");
                // A before value stored as text is parsed with the field's type so it is compared
                // like for like with the card's typed value. For example, "10000" becomes the
                // number that originalval holds.
                before = before instanceof String ? FaChangeBillUtil.parseValue(field, (String) before) : before;
                // A true result from checkChangeStatus means the two values differ. The row is
                // then refused and the message names the field.
                if (FaBizUtils.checkChangeStatus(current, before, false)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更字段第%1$s行：变更字段“%2$s”的变更前值与卡片当前值不一致，请刷新单据后重试。",
                            "FaChangeBillBeforeValueValidator_0", "fi-fa-opplugin"), i + 1, field));
                }
            }
        }
    }
}
