/*
 * Rejects an asset change bill when its org's allowAssetCatDifferent parameter is off and the bill
 * would leave a physical card and its financial cards with different asset categories. validate
 * reads the parameter for each bill and passes each bill to be checked to validateSingleBill. That
 * method groups the bill's assetcat entries by physical card masterid. It then loads the stored
 * category of each physical card and of its financial cards, so a side the bill does not change is
 * checked with its stored value. A bill gets at most one error, because the check returns at the
 * first mismatch.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 当"允许资产类别与资产类别（财务）不一致"未开启时，变更后的资产类别与资产类别（财务）必须保持一致
 */
public class FaChangeBillAssetCatConsistencyValidator extends AbstractValidator {

    /**
     * Values of an entry's "field" that this validator reacts to: the physical card category and
     * the financial card category; all other entries are ignored.
     */
    private static final String REAL_ASSET_CAT_FIELD = "fa_card_real.assetcat";
    private static final String FIN_ASSET_CAT_FIELD = "fa_card_fin.assetcat";
    /**
     * A bill counts as not pushed down only when its sourceid is 0 and its sourcetype equals this
     * value.
     */
    private static final String SOURCE_TYPE_MANUAL = "2";

    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            // 检查是否允许资产类别与资产类别（财务）不一致
            long orgId = changeBill.getLong(Fa.id("org"));
            // Read for each bill's own org, so bills of different orgs in one batch each follow
            // their own setting; when true the bill is not checked.
            boolean allowDifferent = FaBillParamUtils.getBooleanValueV2(orgId, null, null, "allowAssetCatDifferent");
            if (!allowDifferent) {
                validateSingleBill(dataEntity, changeBill);
            }
        }
    }

    private void validateSingleBill(ExtendedDataEntity dataEntity, DynamicObject changeBill) {
        DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
        // A bill with no field entries changes nothing, so it has nothing to check.
        if (fieldEntry == null || fieldEntry.isEmpty()) {
            return;
        }

        long sourceId = changeBill.getLong("sourceid");
        String sourceType = changeBill.getString("sourcetype");
        // 是否为下推单据（有上游单据）
        boolean isPushDown = !(sourceId == 0L && SOURCE_TYPE_MANUAL.equals(sourceType));

        // 收集本次变更涉及的资产类别字段
        Map<Long, Long> realCatChanges = new HashMap<>(4);
        // Physical changes keep one value per masterid, and a later entry for the same card
        // overwrites an earlier one. Financial changes keep every value, since several financial
        // entries can share one masterid.
        Map<Long, List<Long>> finCatChanges = new HashMap<>(4);
        // Ids of financial cards this bill changes, used so the second check skips them instead of
        // testing their stored, pre-change category.
        Map<Long, Set<Long>> changedFinCardIds = new HashMap<>(4); // masterId -> set of changed fin card ids
        for (DynamicObject entry : fieldEntry) {
            String field = entry.getString("field");
            if (!REAL_ASSET_CAT_FIELD.equals(field) && !FIN_ASSET_CAT_FIELD.equals(field)) {
                continue;
            }
            long realCardMasterId = entry.getDynamicObject("realcard1").getLong("masterid");
            // Entries whose physical card has masterid 0 are ignored.
            if (realCardMasterId == 0L) {
                continue;
            }
            Object afterValue = entry.get("aftervalue");
            // A null or non-numeric aftervalue parses to 0, so the entry is dropped; for example,
            // "abc" gives 0.
            long afterCatId = parseAssetCatId(afterValue);
            if (afterCatId == 0L) {
                continue;
            }
            if (REAL_ASSET_CAT_FIELD.equals(field)) {
                realCatChanges.put(realCardMasterId, afterCatId);
            } else {
                finCatChanges.computeIfAbsent(realCardMasterId, k -> new ArrayList<>()).add(afterCatId);
                DynamicObject finCardObj = entry.getDynamicObject("fincard1");
                // Without fincard1, the entry's category is still checked, but it cannot exclude
                // any stored financial card from the second check.
                if (finCardObj != null) {
                    changedFinCardIds.computeIfAbsent(realCardMasterId, k -> new HashSet<>()).add(finCardObj.getLong("id"));
                }
            }
        }

        // 都没有变更则直接返回
        if (realCatChanges.isEmpty() && finCatChanges.isEmpty()) {
            return;
        }

        // 收集所有涉及的masterId
        Set<Long> allMasterIds = new HashSet<>();
        allMasterIds.addAll(realCatChanges.keySet());
        allMasterIds.addAll(finCatChanges.keySet());

        // 查询主实物卡片的资产类别
        Map<Long, Long> realCardCatMap = queryRealCardAssetCat(allMasterIds);
        // 查询所有有效财务卡片的资产类别
        Map<Long, Map<Long, Long>> finCardDetailMap = queryFinCardAssetCatDetail(allMasterIds);

        for (Long masterId : allMasterIds) {
            boolean hasRealChange = realCatChanges.containsKey(masterId);
            boolean hasFinChange = finCatChanges.containsKey(masterId);

            // 如果是下推单据且只修改了实物卡片的资产类别（未提供财务卡片），跳过校验
            if (isPushDown && hasRealChange && !hasFinChange) {
                continue;
            }

            // 确定变更后的资产类别
            long afterRealCatId;
            if (hasRealChange) {
                afterRealCatId = realCatChanges.get(masterId);
            } else {
                // If the physical category is unchanged, the stored one is used. For example, if
                // only a financial card changes to 5 and the stored physical category is 7, the
                // target is 7 and 5 ≠ 7 fails.
                Long currentRealCat = realCardCatMap.get(masterId);
                afterRealCatId = currentRealCat != null ? currentRealCat : 0L;
            }
            // With no known physical category there is nothing to compare against, so the masterid
            // is skipped.
            if (afterRealCatId == 0L) {
                continue;
            }

            // 获取该masterId下的所有财务卡片
            Map<Long, Long> currentFinCards = finCardDetailMap.getOrDefault(masterId, new HashMap<>(0));
            Set<Long> changedIds = changedFinCardIds.getOrDefault(masterId, new HashSet<>(0));

            // 校验：本次变更的财务卡片资产类别必须与实物卡片一致
            List<Long> changedFinCats = finCatChanges.get(masterId);
            if (changedFinCats != null) {
                for (Long afterFinCatId : changedFinCats) {
                    // The Long is unboxed against the long, so categories are compared by value
                    // and not by reference.
                    if (afterFinCatId != afterRealCatId) {
                        addErrorMessage(dataEntity, getErrorMsg());
                        return;
                    }
                }
            }

            // 校验：未变更的已有财务卡片的资产类别必须与变更后的实物卡片一致
            if (hasRealChange) {
                for (Map.Entry<Long, Long> finEntry : currentFinCards.entrySet()) {
                    long finCardId = finEntry.getKey();
                    if (changedIds.contains(finCardId)) {
                        continue; // 已在上面校验过
                    }
                    long currentFinCatId = finEntry.getValue();
                    if (currentFinCatId != afterRealCatId) {
                        addErrorMessage(dataEntity, getErrorMsg());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Turns the raw after-value into a category id through its string form; 0 stands for unusable
     * input.
     */
    private long parseAssetCatId(Object value) {
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * 查询实物卡片的资产类别
     */
    private Map<Long, Long> queryRealCardAssetCat(Set<Long> masterIds) {
        String selectFields = Fa.comma("masterid", "assetcat");
        // Only physical card rows with isbak "0" are read; if several rows still share a masterid,
        // the last one read wins.
        QFilter[] filters = new QFilter[]{
                new QFilter("masterid", "in", masterIds),
                new QFilter("isbak", "=", "0")
        };
        DynamicObjectCollection results = QueryServiceHelper.query("fa_card_real", selectFields, filters);
        Map<Long, Long> map = new HashMap<>(results.size());
        for (DynamicObject obj : results) {
            map.put(obj.getLong("masterid"), obj.getLong("assetcat"));
        }
        return map;
    }

    /**
     * 查询所有有效财务卡片的资产类别明细
     * Map<masterId, Map<finCardId, assetCatId>>
     */
    private Map<Long, Map<Long, Long>> queryFinCardAssetCatDetail(Set<Long> masterIds) {
        String selectFields = Fa.comma("id", "realcardmasterid", "assetcat");
        // Financial card rows are restricted to the given masterids and to endperiod equal to
        // 99999999999.
        QFilter[] filters = new QFilter[]{
                new QFilter("realcardmasterid", "in", masterIds),
                new QFilter("endperiod", "=", 99999999999L)
        };
        DynamicObjectCollection results = QueryServiceHelper.query("fa_card_fin", selectFields, filters);
        Map<Long, Map<Long, Long>> map = new HashMap<>(masterIds.size());
        for (DynamicObject obj : results) {
            long masterId = obj.getLong("realcardmasterid");
            long finCardId = obj.getLong("id");
            long catId = obj.getLong("assetcat");
            // Groups the rows as masterid → (financial card id → category); a masterid without
            // matching rows has no key, and the caller treats that as an empty map.
            map.computeIfAbsent(masterId, k -> new HashMap<>()).put(finCardId, catId);
        }
        return map;
    }

    /**
     * The same localized message is used for every kind of mismatch, so it does not say which card
     * failed.
     */
    private String getErrorMsg() {
        return ResManager.loadKDString("参数“允许资产类别与资产类别（财务）不一致”未开启，资产类别与资产类别（财务）必须保持一致。",
                "FaChangeBillAssetCatConsistencyValidator_0", "fi-fa-opplugin");
    }
}
