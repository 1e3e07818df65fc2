/*
 * A real card's asset unit may only be changed to an org that keeps fixed assets, that is one
 * with at least one normal asset book.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;

/**
 * Looks only at rows whose field is fa_card_real.assetunit, and gives one message per such row
 * whose target org has no normal asset book.
 */
public class FaChangeBillAftAssetUnitValidator extends AbstractValidator {

    private static final String ASSET_UNIT_FIELD = "fa_card_real.assetunit";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("fieldentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (!ASSET_UNIT_FIELD.equals(row.getString("field"))) {
                    continue;
                }
                // Turns the stored string into the org id. A null id skips the check below.
                Long assetUnitId = (Long) FaChangeBillUtil.parseValue(ASSET_UNIT_FIELD, row.getString("aftervalue"));
                // The helper returns a map keyed by org id. get yields null when the org has no
                // entry, and isEmpty treats null and an empty collection alike, so both refuse the
                // row. The books are loaded once per matching row.
                if (assetUnitId != null && CollectionUtils.isEmpty(
                        FaBizUtils.loadAllNormalBooksByOrgIds(Collections.singleton(assetUnitId)).get(assetUnitId))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更字段第%s行：变更后的资产组织没有可用的资产账簿。",
                            "FaChangeBillAftAssetUnitValidator_0", "fi-fa-opplugin"), i + 1));
                }
            }
        }
    }
}
