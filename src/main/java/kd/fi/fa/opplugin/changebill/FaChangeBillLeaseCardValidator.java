/*
 * Refuses field rows that change the lease amounts of a financial card (lease debt original and
 * present value, unconfirmed financing cost) unless the bill came from a lease change bill
 * (sourcetype 4) or a lease partial termination (sourcetype 8).
 */
package kd.fi.fa.opplugin.changebill;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FaChangeBillLeaseCardValidator extends AbstractValidator {

    private static final Set<String> LEASE_FIELDS = new HashSet<>(Arrays.asList(
            "fa_card_fin.leasedebtorigin", "fa_card_fin.leasedebtpresent", "fa_card_fin.noconfirmfincost"));

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String sourceType = bill.getString("sourcetype");
            if ("4".equals(sourceType) || "8".equals(sourceType)) {
                continue;
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("fieldentry");
            for (int i = 0; i < rows.size(); i++) {
                if (LEASE_FIELDS.contains(rows.get(i).getString("field"))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更字段第%s行：租赁负债及未确认融资费用只能由租赁变更生成的资产变更单变更。",
                            "FaChangeBillLeaseCardValidator_0", "fi-fa-opplugin"), i + 1));
                }
            }
        }
    }
}
