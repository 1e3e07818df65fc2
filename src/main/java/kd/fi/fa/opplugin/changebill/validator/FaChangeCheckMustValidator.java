/*
 * Blocks change bills whose after-values leave required fields empty, for orgs whose change-empty
 * parameter from SystemParamHelper.getChangeEmptyParam is true. validate first loads what the
 * whole batch needs: the parameter for each org, the required field lists, the depreciation system
 * of every asset book and the asset policies of those systems. It then runs checkEntryMustFields
 * over each bill's main entries and over its other entries, the second pass limited to financial
 * card fields. Each entry row is checked for two cases, and each case adds at most one message per
 * row.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * 变更字段必填
 */
public class FaChangeCheckMustValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Under the tax-depreciation switch the whole batch is accepted unchecked.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        List<Long> orgIdList = Arrays.stream(this.dataEntities).map(v -> v.getDataEntity().getLong(Fa.id("org"))).collect(Collectors.toList());
        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
        // If no org in the batch has the parameter on, the costly book and policy loading below is
        // skipped.
        boolean hasChangeNo = changeEmptyParam.values().stream().anyMatch(v -> v == true);
        if (!hasChangeNo) {
            return;
        }

        // Main entries are checked against the first list; other entries are checked against the
        // financial card list.
        List<String> mustFields = FaChangeBillUtil.hasMustField();
        List<String> mustFields4FinCard = FaChangeBillUtil.hasMustFields4FinCard();

        // 加载所有账簿信息，获取其折旧制度
        Map<Long, List<DynamicObject>> orgId2AssetBooks = FaBizUtils.loadAllAssetBooksByOrgIds(orgIdList);
        // Maps each asset book id to its depreciation system id, so that a financial card's book
        // can later be resolved to the policies of its system.
        Map<Long, Long> bookIdAndSystemIdMap = new HashMap<>(FaUtils.getInitialCapacity43(orgIdList.size()));
        for (List<DynamicObject> assetBooks : orgId2AssetBooks.values()) {
            assetBooks.forEach(assetBook -> {
                bookIdAndSystemIdMap.put(assetBook.getLong("id"), assetBook.getLong(Fa.id("depresystem")));
            });
        }
        // 获取对应折旧制度的资产政策
        Map<Object, List<Tuple<String, DynamicObject>>> policyInfoBySystemIds = AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(bookIdAndSystemIdMap.values().toArray(new Long[0]));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            DynamicObject org = changeBill.getDynamicObject("org");
            // A bill without an org, or whose org has the parameter off, is not checked.
            boolean changeNo = org != null && changeEmptyParam.get(org.getLong("id")) == true;

            if (!changeNo) {
                continue;
            }
            DynamicObjectCollection itemEntries = changeBill.getDynamicObjectCollection("changeitem");
            // Only change items whose "topic.number" appears in the bill's field entries are
            // checked below.
            Set<String> changedFields = collectChangedFields(changeBill);

            DynamicObjectCollection mainEntries = changeBill.getDynamicObjectCollection("main_changebillentry");
            String mPrefix = "m_";
            // The prefix selects the column family, so m_ builds keys such as "m_aft_<field>".
            this.checkEntryMustFields(dataEntity, changedFields, mainEntries, itemEntries, mPrefix, mustFields, policyInfoBySystemIds, bookIdAndSystemIdMap, false);

            DynamicObjectCollection otherEntries = changeBill.getDynamicObjectCollection("other_changebillentry");
            String oPrefix = "o_";
            this.checkEntryMustFields(dataEntity, changedFields, otherEntries, itemEntries, oPrefix, mustFields4FinCard, policyInfoBySystemIds, bookIdAndSystemIdMap, true);
        }
    }

    /**
     * Returns the set of non-empty field values in fieldentry. Duplicates collapse, and a missing
     * collection gives an empty set.
     */
    private Set<String> collectChangedFields(DynamicObject changeBill) {
        DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
        Set<String> changedFields = new HashSet<>(fieldEntry == null ? 0 : fieldEntry.size());
        if (fieldEntry != null) {
            for (DynamicObject entry : fieldEntry) {
                String field = entry.getString("field");
                if (field != null && !field.isEmpty()) {
                    changedFields.add(field);
                }
            }
        }
        return changedFields;
    }

    private void checkEntryMustFields(ExtendedDataEntity dataEntity, Set<String> changedFields,
                                      DynamicObjectCollection entries, DynamicObjectCollection itemEntries, String prefix,
                                      List<String> mustFields, Map<Object, List<Tuple<String, DynamicObject>>> policyInfoBySystemIds,
                                      Map<Long, Long> bookIdAndSystemIdMap, boolean onlyFinCard) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        DynamicObjectType dynamicObjectType = entries.getDynamicObjectType();
        // The entry's display name goes into the messages, and the property set is used to confirm
        // an after-value column exists before reading it.
        String entryName = dynamicObjectType.getDisplayName().getLocaleValue();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();

        for (DynamicObject entry : entries) {
            // sb collects emptied required fields and sb1 collects emptied depreciation fields;
            // both are rebuilt for every row.
            StringBuilder sb = new StringBuilder();
            StringBuilder sb1 = new StringBuilder();
            for (DynamicObject itemEntry : itemEntries) {
                DynamicObject changeItem = itemEntry.getDynamicObject("fbasedataid");
                String topic = changeItem.getString("topic");
                String number = changeItem.getString("number");
                // For example, topic fa_card_fin with number depremethod is checked only if
                // "fa_card_fin.depremethod" was changed.
                if (!changedFields.contains(Fa.dot(topic, number))) {
                    continue;
                }
                if (onlyFinCard && !"fa_card_fin".equals(topic)) {
                    continue;
                }
                ILocaleString name = changeItem.getLocaleString("name");
                String changeApplyKey = changeItem.getString("changeapplykey");

                // Uses changeapplykey as the column suffix unless it is null, empty or a single
                // space, in which case number is used.
                String billField = (changeApplyKey == null || changeApplyKey.isEmpty()) || " ".equals(changeApplyKey)
                        ? number : changeApplyKey;

                String key = prefix + "aft_" + billField;
                // Items without a matching column in this entry type are skipped; for example,
                // prefix "o_" with "depremethod" looks for "o_aft_depremethod".
                if (!properties.containsKey(key)) {
                    continue;
                }
                Object aftValue = entry.get(key);
                String value = name.getLocaleValue();
                //（1）必录字段变更后不可以为空
                boolean existMustEmpty = mustFields.contains(number) && FaChangeBillUtil.checkEmptyField(aftValue);
                if (existMustEmpty) {
                    sb.append(value).append("、");
                }
                //（2）卡片的资产政策需计提折旧时，折旧方法、预计使用量变更后不可以为空
                DynamicObject finCard = entry.getDynamicObject(prefix + "fincard");
                // The depreciation rule needs the row's financial card; rows without one are
                // checked only for required fields.
                if (finCard == null) {
                    continue;
                }
                long assetBookId = finCard.getLong(Fa.id("assetbook"));
                Long depreSystemId = bookIdAndSystemIdMap.get(assetBookId);
                DynamicObject assetCat = finCard.getDynamicObject("assetcat");
                String longnumber = assetCat.getString("longnumber");
                List<Tuple<String, DynamicObject>> tuples = policyInfoBySystemIds.get(depreSystemId);
                if (tuples == null) {
                    continue;
                }
                // Takes the policy entries whose category longnumber equals the card category's
                // longnumber. Only the first match is used, and a match marked nodepre exempts the
                // row.
                List<DynamicObject> policyEntries = tuples.stream().filter(v -> v.item1.equals(longnumber)).map(v -> v.item2).collect(Collectors.toList());
                if (policyEntries.isEmpty()) {
                    continue;
                }
                DynamicObject policyEntry = policyEntries.get(0);
                if (policyEntry == null || policyEntry.getBoolean("nodepre")) {
                    continue;
                }
                if ("fa_card_fin".equals(topic) && "depremethod".equals(number)) {
                    if (Boolean.TRUE.equals(FaChangeBillUtil.checkEmptyField(aftValue))) {
                        sb1.append(value).append("、");
                    }
                }
                if ("fa_card_fin".equals(topic) && "preusingamount".equals(number)) {
                    BigDecimal preUsingAmount = (BigDecimal) aftValue;
                    // For expected usage, a zero amount counts as empty.
                    if (preUsingAmount.compareTo(BigDecimal.ZERO) == 0) {
                        sb1.append(value).append("、");
                    }
                }
            }
            // Drops the trailing "、" separator; for example, "A、B、" becomes "A、B".
            String errorMsg = sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
            if (StringUtils.isNotEmpty(errorMsg)) {
                errorMsg = String.format(ResManager.loadKDString("“%1$s”存在必录字段“%2$s”变更为空，所在行号：%3$s。",
                        "FaChangeCheckEmptyMustValidator_1", "fi-fa-opplugin"), entryName, errorMsg, entries.indexOf(entry) + 1);
                this.addErrorMessage(dataEntity, errorMsg);
            }

            // Depreciation-field failures are reported in a separate message from required-field
            // failures for the same row.
            String errorMsg1 = sb1.length() == 0 ? "" : sb1.substring(0, sb1.length() - 1);
            if (StringUtils.isNotEmpty(errorMsg1)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s卡片需计提，%2$s不允许变更为空，所在行号：%3$s。",
                        "FaChangeCheckEmptyMustValidator_2", "fi-fa-opplugin"), entryName, errorMsg1, entries.indexOf(entry) + 1));
            }
        }
    }
}
