/*
 * Checks the base of a fixed-asset business bill: its org is set and has at least one normal
 * (not tax, not disabled) asset book.
 */
package kd.fi.fa.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

/**
 * Adds an error for each bill that has no org, or whose org has no books in the map that
 * FaBizUtils.loadAllNormalBooksByOrgIds returns. The org ids of all bills are collected first, so
 * the books are looked up in one call rather than once per bill.
 */
public class FaBizBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> orgIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            orgIds.add(dataEntity.getDataEntity().getLong(Fa.id("org")));
        }
        Map<Long, List<DynamicObject>> orgId2Books = FaBizUtils.loadAllNormalBooksByOrgIds(orgIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
            if (org == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("组织不能为空。", "FaBizBaseValidator_0", "fi-fa-opplugin"));
            } else if (CollectionUtils.isEmpty(orgId2Books.get(org.getLong("id")))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织“%s”没有可用的资产账簿。", "FaBizBaseValidator_1", "fi-fa-opplugin"),
                        org.getString("name")));
            }
        }
    }
}
