/*
 * Only a change bill that is new or saved (billstatus empty or A) can be saved or submitted.
 */
package kd.fi.fa.opplugin.changebill.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.util.StringUtils;

public class FaChangeBillCheckDoOperableValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String billStatus = dataEntity.getDataEntity().getString("billstatus");
            if (StringUtils.isNotEmpty(billStatus) && !BillStatus.A.name().equals(billStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存状态的资产变更单才能保存或提交。",
                        "FaChangeBillCheckDoOperableValidator_0", "fi-fa-opplugin"));
            }
        }
    }
}
