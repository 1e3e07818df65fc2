/*
 * Refuses a change bill that changes a real card already cleared (bizstatus CLR): its current
 * status is read from the store, one message per cleared card of the bill.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.common.util.Fa;

public class FaChangeChecAbandonValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Set<Long> realCardIds = new HashSet<>();
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("fieldentry")) {
                realCardIds.add(row.getLong(Fa.id("realcard1")));
            }
            QFilter[] filters = new QFilter("id", "in", realCardIds).and("bizstatus", "=", BizStatusEnum.CLR.name()).toArray();
            for (DynamicObject card : QueryServiceHelper.query("fa_card_real", "id, number", filters)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("资产编码“%s”的实物卡片已清理，不能变更。",
                        "FaChangeChecAbandonValidator_0", "fi-fa-opplugin"), card.getString("number")));
            }
        }
    }
}
