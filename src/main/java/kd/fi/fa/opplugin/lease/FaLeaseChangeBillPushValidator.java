/*
 * Push validator of lease change bills and lease partial terminations: only an audited bill
 * (billstatus C) that has not been pushed yet (pushstatus not C) may be pushed into change bills.
 */
package kd.fi.fa.opplugin.lease;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;

public class FaLeaseChangeBillPushValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            if (!BillStatus.C.name().equals(bill.getString("billstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("租赁变更单编号“%s”未审核，不能下推资产变更单。",
                        "FaLeaseChangeBillPushValidator_0", "fi-fa-opplugin"), billNo));
            } else if ("C".equals(bill.getString("pushstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("租赁变更单编号“%s”已下推资产变更单，不能重复下推。",
                        "FaLeaseChangeBillPushValidator_1", "fi-fa-opplugin"), billNo));
            }
        }
    }
}
