/*
 * When a field row changes a financial card's depreciation method to a workload method
 * (fa_depremethod.type 4), the card must end with a positive expected usage amount and a workload
 * unit: the bill's after values for that card, else the card's own.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Checks only rows that change fa_card_fin.depremethod. A row is tested further only when the new
 * method's type is the workload type.
 */
public class FaChangeBillChange2WorkloadValidator extends AbstractValidator {

    /**
     * Compared as a string with the type column read from fa_depremethod.
     */
    private static final String WORKLOAD_METHOD_TYPE = "4";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("fieldentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (!"fa_card_fin.depremethod".equals(row.getString("field"))) {
                    continue;
                }
                // The after value holds the new method's id.
                Object methodId = FaChangeBillUtil.parseValue("fa_card_fin.depremethod", row.getString("aftervalue"));
                // One query per matching row, reading only the type column. A null id or a method
                // that is not found leaves method null, and the row is skipped.
                DynamicObject method = methodId == null ? null
                        : QueryServiceHelper.queryOne("fa_depremethod", "type", new QFilter("id", "=", methodId).toArray());
                if (method == null || !WORKLOAD_METHOD_TYPE.equals(method.getString("type"))) {
                    continue;
                }
                // Both values are looked up across all rows of the bill for this fin card. A
                // preusingamount or workloadunit row in the same bill therefore counts toward this
                // check.
                long finCardId = row.getLong(Fa.id("fincard1"));
                Object amount = FaChangeBillUtil.getFinCardAfterValue(rows, finCardId, "preusingamount");
                Object unit = FaChangeBillUtil.getFinCardAfterValue(rows, finCardId, "workloadunit");
                // The row fails when the amount is not a BigDecimal (null included) or is zero or
                // negative, or when checkEmptyField reports the unit empty. An amount of 0 gives
                // signum 0 and fails. An amount of 500 with a unit set passes.
                if (!(amount instanceof BigDecimal) || ((BigDecimal) amount).signum() <= 0 || FaChangeBillUtil.checkEmptyField(unit)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更字段第%s行：折旧方法变更为工作量法时，预计使用工作量必须大于0且工作量单位不能为空。",
                            "FaChangeBillChange2WorkloadValidator_0", "fi-fa-opplugin"), i + 1));
                }
            }
        }
    }
}
