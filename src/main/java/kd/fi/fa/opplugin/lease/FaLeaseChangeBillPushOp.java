/*
 * Pushes lease change bills and lease partial termination bills into asset change bills
 * (fa_change_dept), inside the operation's transaction. For each bill, beginOperationTransaction
 * calls pushAssetChangeBill, which drops change items whose before and after values match and maps
 * the rest to asset change items through fa_change_map. It then checks those items against the
 * change bill's fields and splits them by whether they affect depreciation. It finds the real card
 * traced from the lease contract and that card's single financial card, then builds, submits and
 * audits one change bill per group. Two instance fields carry state across the steps:
 * isPartTermination, set at transaction start, and configMapping, filled while fields are prepared
 * and used when the bills are built. If the operation rolls back, the tracking rows that link the
 * lease bills to change bills are deleted in a separate transaction.
 */
package kd.fi.fa.opplugin.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.billmapping.BillFieldMappingConvertHelper;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.validator.changeitem.ChangeItemSelectValidator;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁变更单下推资产变更单
 */
public class FaLeaseChangeBillPushOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(FaLeaseChangeBillPushOp.class);

    /**
     * 计提折旧调整 - 否
     */
    private static final String IS_ADJUST_DEPRE_0 = "0";

    /**
     * 计提折旧调整 - 是
     */
    private static final String IS_ADJUST_DEPRE_1 = "1";
    /**
     * 实物卡片
     */
    private static final String FA_CARD_REAL = "fa_card_real";
    /**
     * 修改前数值标识
     */
    private static final String M_BEF = "m_bef_";
    /**
     * 修改后数值标识
     */
    private static final String M_AFT = "m_aft_";
    // 租赁变更单是否部分终止下推的
    private boolean isPartTermination = false;
    /**
     * Target fields that field mapping must never touch. onPreparePropertys skips their rows when
     * collecting source fields, and setMappingFields passes this set to the converter, so the org,
     * change date and source type set by generateChangeBillByChangeItems are kept.
     */
    private static final Set<String> excludeFields = new HashSet<>(Arrays.asList("org", "changedate", "sourcetype"));
    // 单据转换模版缓存数据
    private DynamicObject configMapping = null;

    /**
     * Adds every field the later steps read, so the bills handed to the transaction are loaded
     * with them. For partial termination bills it also loads the field mapping numbered LC01 and
     * adds its source fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("aftcontract");
        fieldKeys.add("befcontract");
        fieldKeys.add("changeitems");
        fieldKeys.add("billno");
        fieldKeys.add("creator");
        fieldKeys.add("remark");
        fieldKeys.add("leasecontract");
        fieldKeys.add("effectivedate");
        fieldKeys.add("auditdate");
        fieldKeys.add("pushstatus");
        fieldKeys.add("amortizationdate");
        // Only partial termination bills load the mapping, so configMapping stays null for
        // ordinary lease change bills and setMappingFields then does nothing.
        if ("fa_lease_part_ter".equals(this.billEntityType.getName())) {
            // 部分终止下推状态
            fieldKeys.add("clrpushstatus");
            QFilter qFilter = new QFilter("number", QCP.equals, "LC01");
            DynamicObject configMapping = BusinessDataServiceHelper.loadSingle("fa_billfieldmapping", qFilter.toArray());
            if (configMapping != null) {
                // Rows whose target is in excludeFields are skipped entirely, so configMapping is
                // cached only if at least one row maps a target field that is not excluded.
                for (DynamicObject entryRow : configMapping.getDynamicObjectCollection("colsmap")) {
                    if (!excludeFields.contains(entryRow.getString("targetobjcol"))) {
                        if (this.configMapping == null) {
                            this.configMapping = configMapping;
                        }
                        String sourceField = entryRow.getString("sourcebillcol");
                        // Only rows with select type "0" and a non-empty source field add a field
                        // key; other rows are left to the converter as they are.
                        if ("0".equals(entryRow.getString("selecttype")) && StringUtils.isNotEmpty(sourceField)) {
                            fieldKeys.add(sourceField);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the push validator, which the framework runs on the bills before this transaction
     * step.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FaLeaseChangeBillPushValidator());
    }

    /**
     * Sets the flag before any bill is pushed, because every helper below reads isPartTermination
     * to relax its checks or choose its values.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if ("fa_lease_part_ter".equals(this.billEntityType.getName())) {
            this.isPartTermination = true;
        }
        super.beginOperationTransaction(e);
        // Each bill is pushed in turn. A KDBizException from any push leaves the loop before the
        // save at the end, so push status "C" is saved only when every bill in the batch pushed
        // without error.
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            pushAssetChangeBill(bill);
            bill.set("pushstatus", "C");
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * 下推资产变更单
     *
     * @param leaseChangeBill 租赁变更单
     */
    public void pushAssetChangeBill(DynamicObject leaseChangeBill) {
        String leaseChangeBillNo = leaseChangeBill.getString("billno");
        DynamicObjectCollection leaseChangeItemCollection = getChangeItemCollection(leaseChangeBill);
        // Each change item row holds its base data in fbasedataid, so this collects the ids of the
        // lease change items that survived filtering.
        Set<Long> leaseChangeItemSet = leaseChangeItemCollection.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection changeMappingCollection = getAssetChangeFieldByLeaseChange(leaseChangeItemSet, leaseChangeBillNo, this.isPartTermination);
        Set<Long> assetChangeItemSet = changeMappingCollection.stream().map(v -> v.getLong("cardchgitem")).collect(Collectors.toSet());

        // Only partial terminations get extra value-item mappings, since their change items may be
        // empty or lack payment rule and discount rate entries.
        if (this.isPartTermination) {
            handleAssetValueChange(leaseChangeItemCollection, changeMappingCollection, assetChangeItemSet, leaseChangeItemSet);
        }
        // 获取租赁变更项及资产变更项数据
        DynamicObjectCollection changeItemCollection = getChangeItemColl(leaseChangeItemSet, assetChangeItemSet);
        checkAssetChangeBillItem(changeItemCollection);
        // 租赁变更项与资产变更项的映射关系
        Map<Long, String> changeItemMapping = processChangeItemMapping(changeMappingCollection, changeItemCollection);
        // 获取所有对应的资产变更项
        DynamicObjectCollection assetChangeItemColl = getAssetChangeItemColl(leaseChangeBillNo, assetChangeItemSet, changeItemCollection);
        // 资产变更项是否进行重新计提 key:0-否,1-是
        Map<String, DynamicObjectCollection> assetChangeItemIsDepMap = getAssetChangeItemIsDepMap(assetChangeItemColl);
        // 根据合同生成的实物卡片
        DynamicObject realCard = getRealCard(leaseChangeBill);
        // 根据实物卡片获取关联卡片
        DynamicObject finCard = getFinCardByRealCard(leaseChangeBillNo, realCard);
        // At most two bills are created, because the grouping map has only the keys "0" and "1".
        List<DynamicObject> changeBillList = new ArrayList<>(4);
        // 生成资产变更单
        for (Map.Entry<String, DynamicObjectCollection> collectionEntry : assetChangeItemIsDepMap.entrySet()) {
            // 存在重新计提折旧则需要 分别生成资产变更单
            DynamicObject changeBill = generateChangeBillByChangeItems(leaseChangeBill, changeItemMapping, realCard, finCard, collectionEntry);
            submitAssetChangeBill(changeBill);
            auditAssetChangeBill(changeBill);
            changeBillList.add(changeBill);
        }
        // 第一张不动，修改第二张的审核日期
        updateAuditDateByMoreChangeBill(changeBillList);
    }

    /**
     * When no remaining lease item is payruleentryentity or discountrate, adds the fa_change_map
     * rows that link payruleentryentity to four financial-card items: originalval,
     * leasedebtorigin, leasedebtpresent and noconfirmfincost. Those values are then still pushed
     * on a partial termination. It edits the passed mapping collection and both id sets in place,
     * which is how the caller sees the added items. The sets ignore ids that are already present.
     */
    private void handleAssetValueChange(DynamicObjectCollection leaseChangeItemCollection, DynamicObjectCollection changeMappingCollection, Set<Long> assetChangeItemIds, Set<Long> leaseChangeItemIds) {
        boolean isContain = false;
        for (DynamicObject changeItem : leaseChangeItemCollection) {
            DynamicObject leaseChangeItem = changeItem.getDynamicObject("fbasedataid");
            String number = leaseChangeItem.getString("number");
            if ("payruleentryentity".equals(number) || "discountrate".equals(number)) {
                isContain = true;
                break;
            }
        }
        if (!isContain) {
            QFilter qFilter = new QFilter("cardchgitem.number", QCP.in, new String[] {"originalval", "leasedebtorigin", "leasedebtpresent", "noconfirmfincost"});
            qFilter.and("cardchgitem.topic", QCP.equals, "fa_card_fin");
            qFilter.and("leasechgitem.number", QCP.equals, "payruleentryentity");
            DynamicObjectCollection items = QueryServiceHelper.query("fa_change_map", "leasechgitem, cardchgitem", qFilter.toArray());
            for (DynamicObject item : items) {
                changeMappingCollection.add(item);
                assetChangeItemIds.add(item.getLong("cardchgitem"));
                leaseChangeItemIds.add(item.getLong("leasechgitem"));
            }
        }

    }

    /**
     * 获取租赁变更项
     *
     * @param leaseChangeBill 租赁变更单
     */
    private DynamicObjectCollection getChangeItemCollection(DynamicObject leaseChangeBill) {
        DynamicObjectCollection leaseChangeItemCollection = leaseChangeBill.getDynamicObjectCollection("changeitems");
        Iterator<DynamicObject> iterator = leaseChangeItemCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject leaseChangeItem = iterator.next();
            DynamicObject baseData = leaseChangeItem.getDynamicObject("fbasedataid");
            String number = baseData.getString("number");
            if ("payruleentryentity".equals(number)) {
                DynamicObject befContract = leaseChangeBill.getDynamicObject("befcontract");
                DynamicObject aftContract = leaseChangeBill.getDynamicObject("aftcontract");
                // A null leaseassets counts as zero, and compareTo ignores scale. For example,
                // 100.00 before and 100.0 after count as equal, so the payment rule item is
                // dropped.
                BigDecimal befDecimal = befContract.getBigDecimal("leaseassets") == null ? BigDecimal.ZERO : befContract.getBigDecimal("leaseassets");
                BigDecimal aftDecimal = aftContract.getBigDecimal("leaseassets") == null ? BigDecimal.ZERO : aftContract.getBigDecimal("leaseassets");
                if (befDecimal.compareTo(aftDecimal) == 0) {
                    iterator.remove();
                }
            } else if ("leaseenddate".equals(number)) {
                DynamicObject befContract = leaseChangeBill.getDynamicObject("befcontract");
                DynamicObject aftContract = leaseChangeBill.getDynamicObject("aftcontract");
                // A lease end date change is judged only by the months left for depreciation. For
                // example, an end date moved while depremonths stays at 36 on both contracts is
                // dropped.
                int befDepreMonths = befContract.getInt("depremonths");
                int aftDepreMonths = aftContract.getInt("depremonths");
                if (befDepreMonths == aftDepreMonths) {
                    iterator.remove();
                }
            }
        }
        // A partial termination may go on with no items, because handleAssetValueChange can still
        // add the value mappings. Any other bill must keep at least one item.
        if (leaseChangeItemCollection.isEmpty() && !this.isPartTermination) {
            String leaseChangeBillNo = leaseChangeBill.getString("billno");
            throw new KDBizException(String.format(ResManager.loadKDString("租赁变更单编号“%s”变更前后的值未发生变化，不能下推资产变更单。", "FaLeaseChangeBillPushOp_0", "fi-fa-opplugin", new Object[0]), leaseChangeBillNo));
        }
        return leaseChangeItemCollection;
    }

    /**
     * Reads the asset change item mapped to each lease change item. An empty result fails here
     * only for non-partial pushes. Partial terminations are caught later by getAssetChangeItemColl
     * if nothing is added.
     */
    private static DynamicObjectCollection getAssetChangeFieldByLeaseChange(Set<Long> leaseChangeItemSet, String leaseChangeBillNo, boolean isPartTermination) {
        QFilter[] changeMappingFilter = {
                new QFilter("leasechgitem", QCP.in, leaseChangeItemSet),
        };
        DynamicObjectCollection changeMappingCollection = QueryServiceHelper.query("fa_change_map", "leasechgitem, cardchgitem", changeMappingFilter);
        if (changeMappingCollection.isEmpty() && !isPartTermination) {
            throw new KDBizException(String.format(ResManager.loadKDString("租赁变更单编号“%s”租赁变更项对应的资产变更项不存在，不能下推资产变更单。", "FaLeaseChangeBillPushOp_1", "fi-fa-opplugin", new Object[0]), leaseChangeBillNo));
        }
        return changeMappingCollection;
    }

    /**
     * Lease items and asset items are both fa_change_item rows, so a single query returns the
     * number, topic and change apply key for both kinds.
     */
    private DynamicObjectCollection getChangeItemColl(Set<Long> leaseChangeItemSet, Set<Long> assetChangeItemSet) {
        // 租赁变更项与资产变更项合并查询
        Set<Long> changeItemSet = new HashSet<>(16);
        changeItemSet.addAll(leaseChangeItemSet);
        changeItemSet.addAll(assetChangeItemSet);
        QFilter[] changeItemFilter = {
                new QFilter("id", QCP.in, changeItemSet),
        };
        return QueryServiceHelper.query("fa_change_item", Fa.comma("id", "number", "topic", "changeapplykey"), changeItemFilter);
    }

    /**
     * 校验资产变更单字段是否统一（change_dept）
     *
     * @param changeItemCollection 资产变更单与租赁变更单关联的资产变更项
     */
    private static void checkAssetChangeBillItem(DynamicObjectCollection changeItemCollection) {
        Map<String, String[]> mappingChangeItemMap = new HashMap<>(8);

        for (DynamicObject changeItem : changeItemCollection) {
            String topic = changeItem.getString("topic");
            if (!FA_CARD_REAL.equals(topic) && !"fa_card_fin".equals(topic)) {
                continue;
            }
            String number = changeItem.getString("number");
            String changeApplyKey = changeItem.getString("changeapplykey");
            String billField =
                    changeApplyKey == null || changeApplyKey.isEmpty() || " ".equals(changeApplyKey) ? number : changeApplyKey;
            mappingChangeItemMap.put(billField, new String[] {topic, number});
        }
        Set<String> changeBillFields = EntityMetadataCache.getDataEntityType("fa_change_dept").getAllEntities().get("main_changebillentry").getFields().keySet();
        Set<String> changeBillLessDataSet = new HashSet<>(4);

        for (Map.Entry<String, String[]> mappingChangeItem : mappingChangeItemMap.entrySet()) {
            String billField = mappingChangeItem.getKey();
            String[] topicAndNumber = mappingChangeItem.getValue();
            String topic = topicAndNumber[0];
            String number = topicAndNumber[1];
            if (!changeBillFields.contains(M_BEF + billField) || !changeBillFields.contains(M_AFT + billField)) {
                changeBillLessDataSet.add(
                        EntityMetadataCache.getDataEntityType(topic).getAllEntities().get(topic).getProperties().get(number).getDisplayName().toString());
            }
        }
        if (!changeBillLessDataSet.isEmpty()) {
            String changeBillLessData = String.join(", ", changeBillLessDataSet);
            throw new KDBizException(String.format(ResManager.loadKDString("资产变更单上不存在“%s”，不能下推资产变更单。", "FaLeaseChangeBillPushOp_2", "fi-fa-opplugin", new Object[0]), changeBillLessData));
        }
    }

    /**
     * 获取租赁变更单变更项与资产变更单变更项的映射关系
     *
     * @param changeMappingCollection 租赁变更单与资产变更单的变更项映射
     * @param changeItemCollection    租赁变更项及资产变更项
     */
    private static Map<Long, String> processChangeItemMapping(DynamicObjectCollection changeMappingCollection, DynamicObjectCollection changeItemCollection) {
        Map<Long, String> mappingMap = new HashMap<>(8);

        for (DynamicObject changeItem : changeItemCollection) {
            for (DynamicObject changeMapping : changeMappingCollection) {
                if (changeItem.getLong("id") == changeMapping.getLong("leasechgitem")) {
                    mappingMap.put(changeMapping.getLong("cardchgitem"), changeItem.getString("number"));
                }
            }
        }
        return mappingMap;

    }

    /**
     * Keeps only the asset items from the merged query. An empty result fails for both bill kinds,
     * so a partial termination that found no mappings stops here.
     */
    private DynamicObjectCollection getAssetChangeItemColl(String leaseChangeBillNo, Set<Long> assetChangeItemSet, DynamicObjectCollection changeItemCollection) {
        DynamicObjectCollection assetChangeItemColl = new DynamicObjectCollection();
        for (DynamicObject changeItem : changeItemCollection) {
            if (assetChangeItemSet.contains(changeItem.getLong("id"))) {
                assetChangeItemColl.add(changeItem);
            }
        }
        if (assetChangeItemColl.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("租赁变更单编号“%s”租赁变更项对应的资产变更项不存在，不能下推资产变更单。", "FaLeaseChangeBillPushOp_1", "fi-fa-opplugin", new Object[0]), leaseChangeBillNo));
        }
        return assetChangeItemColl;
    }

    /**
     * Splits the asset items into key "1" for items that affect depreciation or belong to the
     * right-of-use asset change set, and key "0" for the rest. A group is created on its first
     * item, so a key is present only when its collection holds at least one item.
     */
    private static Map<String, DynamicObjectCollection> getAssetChangeItemIsDepMap(DynamicObjectCollection assetChangeItemColl) {
        Set<Long> changeItemIds4UsufructAssetsChg = FaChangeTypeUtils.getChangeItems4UsufructAssetsChg();

        Map<String, DynamicObjectCollection> assetChangeItemIsDepMap = new HashMap<>(8);
        for (DynamicObject changeItem : assetChangeItemColl) {
            Long changeItemId = changeItem.getLong("id");
            boolean isDep = ChangeItemSelectValidator.isDepreChangeItem(changeItem);
            if (!isDep && !changeItemIds4UsufructAssetsChg.contains(changeItemId)) {
                DynamicObjectCollection noImpact = assetChangeItemIsDepMap.get(IS_ADJUST_DEPRE_0);
                if (noImpact == null || noImpact.isEmpty()) {
                    noImpact = new DynamicObjectCollection();
                    assetChangeItemIsDepMap.put(IS_ADJUST_DEPRE_0, noImpact);
                }
                noImpact.add(changeItem);
            } else {
                DynamicObjectCollection impact = assetChangeItemIsDepMap.get(IS_ADJUST_DEPRE_1);
                if (impact == null || impact.isEmpty()) {
                    impact = new DynamicObjectCollection();
                    assetChangeItemIsDepMap.put(IS_ADJUST_DEPRE_1, impact);
                }
                impact.add(changeItem);
            }
        }
        return assetChangeItemIsDepMap;
    }

    /**
     * 获取租赁合同下推的实物卡片
     *
     * @param leaseChangeBill 租赁变更单
     */
    private DynamicObject getRealCard(DynamicObject leaseChangeBill) {
        DynamicObject leaseContract = leaseChangeBill.getDynamicObject("leasecontract");
        long leaseContractId = leaseContract.getLong("id");
        String leaseChangeBillNo = leaseChangeBill.getString("billno");
        // 根据租赁合同下推的实物卡片
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("fa_lease_contract", new Long[] {leaseContractId});
        HashSet<Long> cardIds = targetBills.get(FA_CARD_REAL);
        if (cardIds == null || cardIds.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("租赁变更单编号“%s”对应的合同生成的实物卡片不存在，不能下推资产变更单。", "FaLeaseChangeBillPushOp_3", "fi-fa-opplugin", new Object[0]), leaseChangeBillNo));
        }
        QFilter[] realCardFilter = {
                new QFilter("id", QCP.in, cardIds),
        };
        // With several traced card ids this loads a single card matching the id filter.
        DynamicObject realCard = BusinessDataServiceHelper.loadSingleFromCache(FA_CARD_REAL, realCardFilter);
        if (realCard == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("租赁变更单编号“%s”对应的合同生成的实物卡片不存在，不能下推资产变更单。", "FaLeaseChangeBillPushOp_3", "fi-fa-opplugin", new Object[0]), leaseChangeBillNo));
        } else if (!BizStatusEnum.READY.name().equals(realCard.getString("bizstatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("租赁变更单编号：%s 对应的合同生成的实物卡片不是就绪状态，不能下推资产变更单", "FaLeaseChangeBillPushOp_4", "fi-fa-opplugin",
                    new Object[0]), leaseChangeBillNo));
        }
        return realCard;
    }

    /**
     * 根据实物卡片获取关联卡片
     *
     * @param leaseChangeBillNo 租赁变更单编号
     * @param realCard          实物卡片
     */
    private DynamicObject getFinCardByRealCard(String leaseChangeBillNo, DynamicObject realCard) {
        QFilter[] finCardFilter = {
                new QFilter("realcardmasterid", QCP.equals, realCard.getLong("id")),
                new QFilter("endperiod", QCP.equals, 99999999999L),
        };
        Map<Object, DynamicObject> finCardMap = BusinessDataServiceHelper.loadFromCache("fa_card_fin", finCardFilter);
        if (finCardMap.size() != 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("租赁变更单编号：%s 对应的合同生成的实物卡片下推财务卡片不唯一",
                    "FaLeaseChangeBillPushOp_5", "fi-fa-opplugin", new Object[0]), leaseChangeBillNo));
        }
        DynamicObject finCard = null;

        // The size check above guarantees one entry, so this loop just takes that card.
        for (Map.Entry<Object, DynamicObject> dynamicObjectEntry : finCardMap.entrySet()) {
            finCard = dynamicObjectEntry.getValue();
        }
        if (finCard == null || !BillStatus.C.name().equals(finCard.getString("billstatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("租赁变更单编号：%s 对应的合同不存在关联卡片或关联卡片未审核，不需要下推资产变更单",
                    "FaLeaseChangeBillPushOp_6", "fi-fa-opplugin", new Object[0]), leaseChangeBillNo));
        }
        return finCard;
    }

    /**
     * 生成资产变更单
     *
     * @param leaseChangeBill    租赁变更单
     * @param changeItemMapping  租赁变更项与资产变更项的映射关系
     * @param realCard           实物卡片
     * @param finCard            财务卡片
     * @param collectionEntry    是否重新计提折旧
     */
    private DynamicObject generateChangeBillByChangeItems(DynamicObject leaseChangeBill, Map<Long, String> changeItemMapping, DynamicObject realCard, DynamicObject finCard,
                                                          Map.Entry<String, DynamicObjectCollection> collectionEntry) {
        DynamicObject aftContract = leaseChangeBill.getDynamicObject("aftcontract");
        DynamicObject org = aftContract.getDynamicObject("org");
        DynamicObject mainBookByOrg = getMainBookByOrg(org.getLong("id"));
        Date startDate = mainBookByOrg.getDate(Fa.dot("curperiod", "begindate"));
        Date amortizationDate = leaseChangeBill.getDate("amortizationdate");
        Date changeDate = startDate;
        if (amortizationDate != null && amortizationDate.after(startDate)) {
            changeDate = amortizationDate;
        }
        changeDate = DateUtil.stripTime(changeDate);
        String isAdjustDep = collectionEntry.getKey();
        // For the depreciation group of a non-partial push, the adjust flag is downgraded to "0"
        // when the effective date equals the initial confirmation date or the lease term start
        // date on the after contract.
        if (FaLeaseChangeBillPushOp.IS_ADJUST_DEPRE_1.equals(isAdjustDep)) {
            Date effectiveDate = leaseChangeBill.getDate("effectivedate");
            Date initConfirmDate = aftContract.getDate("initconfirmdate");
            Date leaseTermStartDate = aftContract.getDate("leasetermstartdate");
            if (!this.isPartTermination && (effectiveDate.compareTo(initConfirmDate) == 0 || effectiveDate.compareTo(leaseTermStartDate) == 0)) {
                isAdjustDep = FaLeaseChangeBillPushOp.IS_ADJUST_DEPRE_0;
            }
        }
        DynamicObjectCollection assetChangeItemColls = collectionEntry.getValue();
        MainEntityType type = EntityMetadataCache.getDataEntityType("fa_change_dept");
        DynamicObject changeBill = new DynamicObject(type);
        changeBill.set("org", org);
        changeBill.set("changedate", changeDate);
        changeBill.set("appliantid", leaseChangeBill.get("creator"));
        changeBill.set("remark", leaseChangeBill.getString("remark"));
        changeBill.set("billstatus", BillStatus.A);
        if (this.isPartTermination) {
            // The source type is stored as the char '8' for partial terminations and '4'
            // otherwise.
            changeBill.set("sourcetype", '8');
        } else {
            changeBill.set("sourcetype", '4');
        }
        changeBill.set("sourceid", leaseChangeBill.getLong("id"));
        // The right-of-use system type takes priority. The type matched from the item ids is used
        // only when no financial-card originalval item is in the group, or when that system type
        // is missing.
        Long changeTypeId = getChangeType4UsufructAssetsChg(assetChangeItemColls);
        if (null == changeTypeId) {
            Set<Long> changeItemIdSet = assetChangeItemColls.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            changeTypeId = getChangeType4ChangeItem(changeItemIdSet);
        }
        changeBill.set(Fa.id("changetype"), changeTypeId);
        // 资产变更项
        DynamicObjectCollection assetChangeItemCollection = changeBill.getDynamicObjectCollection("changeitem");
        for (DynamicObject changeItem : assetChangeItemColls) {
            DynamicObject assetChangeItemObject = assetChangeItemCollection.addNew();
            assetChangeItemObject.set("fbasedataid", changeItem);
            assetChangeItemObject.set("fbasedataid_id", changeItem.getLong("id"));
        }
        // 字段分录
        DynamicObjectCollection fieldEntryCollection = changeBill.getDynamicObjectCollection("fieldentry");
        // One field row is requested per asset item. generateChangeBillFieldEntry may remove
        // unchanged value rows again, so the final row count can be smaller.
        for (int i = 0; i < assetChangeItemColls.size(); i++) {
            generateChangeBillFieldEntry(leaseChangeBill, changeItemMapping, realCard, finCard, isAdjustDep, assetChangeItemColls, fieldEntryCollection, i);
        }
        // 实物卡片分录
        DynamicObjectCollection realEntryCollection = changeBill.getDynamicObjectCollection("realentry");
        DynamicObject realEntry = realEntryCollection.addNew();
        realEntry.set("seq", 1);
        realEntry.set("realcard", realCard);
        // 财务卡片分录
        DynamicObjectCollection finEntry = realEntry.getDynamicObjectCollection("finentry");
        DynamicObject fin = finEntry.addNew();
        fin.set("seq", 1);
        fin.set("fincard", finCard);
        fin.set("currency", finCard.getDynamicObject("basecurrency"));
        fin.set("depreuse", finCard.getDynamicObject("depreuse"));
        fin.set("isadjustdepre", isAdjustDep);
        // A card without a depreciation method keeps type "0", which never matches the 51/52 check
        // below.
        String depreMethodType = "0";
        if (finCard.getDynamicObject("depremethod") != null) {
            depreMethodType = finCard.getDynamicObject("depremethod").getString("type");
        }
        // 业务日期
        Date effectiveDate = leaseChangeBill.getDate("effectivedate");
        // Only partial terminations using depreciation method type 51 or 52 move the business date
        // one day after the effective date. The same date is then copied onto every field row,
        // overriding the effective date that generateChangeBillFieldEntry set.
        if (this.isPartTermination && ("51".equals(depreMethodType) || "52".equals(depreMethodType))) {
            effectiveDate = DateUtils.getNextDay(effectiveDate, 1);
            // 更新日期至字段分录字段
            for (DynamicObject fieldEntryRow : fieldEntryCollection) {
                fieldEntryRow.set("bizdate1", effectiveDate);
            }
        }
        fin.set("bizdate", effectiveDate);
        // 源单关联信息
        MainEntityType changeBillType = EntityMetadataCache.getDataEntityType("fa_change_dept");
        DynamicObjectType billHeadType = ((EntryProp) changeBillType.getProperty("billhead_lk")).getDynamicCollectionItemPropertyType();
        String entityName = this.billEntityType.getName();
        // The table id of the entity running this operation becomes the source table id of the
        // link row, so the change bill is linked back to the lease bill it came from.
        Long leaseBillTableId = EntityMetadataCache.loadTableDefine(entityName, entityName).getTableId();
        DynamicObjectCollection billHeads = changeBill.getDynamicObjectCollection("billhead_lk");
        DynamicObject billHead = new DynamicObject(billHeadType);
        billHead.set("billhead_lk_stableid", leaseBillTableId);
        billHead.set("billhead_lk_sbillid", leaseChangeBill.getPkValue());
        billHead.set("billhead_lk_sid", leaseChangeBill.getPkValue());
        billHead.set("seq", 1);
        billHeads.add(billHead);
        // 设置其他字段
        setMappingFields(leaseChangeBill, changeBill);
        return changeBill;
    }

    /**
     * Copies the remaining mapped fields from the lease bill to the change bill. It works only
     * when onPreparePropertys cached a mapping, and it never writes the excluded fields.
     */
    private void setMappingFields(DynamicObject sourceBill, DynamicObject changeBill) {
        if (this.configMapping != null) {
            BillFieldMappingConvertHelper mappingHelper = new BillFieldMappingConvertHelper(this.configMapping);
            mappingHelper.convert(sourceBill, changeBill, false, false, excludeFields);
        }
    }

    /**
     * Adds the field row for asset item i. Its seq is the collection size just after addNew, so
     * rows are numbered from 1. The before value comes from the real card or the financial card,
     * chosen by the item's topic. For base data properties the id is read, detected by whether the
     * property type is a DynamicObject. The after value comes from the after contract according to
     * the lease item this asset item is mapped to.
     */
    private void generateChangeBillFieldEntry(DynamicObject leaseChangeBill, Map<Long, String> changeItemMapping, DynamicObject realCard, DynamicObject finCard, String isAdjustDep,
                                              DynamicObjectCollection assetChangeItemColls, DynamicObjectCollection fieldEntryCollection, int i) {
        DynamicObject aftContract = leaseChangeBill.getDynamicObject("aftcontract");
        DynamicObject fieldEntry = fieldEntryCollection.addNew();
        int size = fieldEntryCollection.size();
        fieldEntry.set("seq", size);
        fieldEntry.set("realcard1", realCard);
        fieldEntry.set("assetnumber", realCard.getString("number"));
        // 属性页签
        fieldEntry.set("depreuse1", finCard.getDynamicObject("depreuse"));
        fieldEntry.set("currency1", finCard.getDynamicObject("currency"));
        fieldEntry.set("basecurrency1", finCard.getDynamicObject("basecurrency"));
        fieldEntry.set("fincard1", finCard);
        DynamicObject changeItem = assetChangeItemColls.get(i);
        String changeItemNumber = changeItem.getString("number");
        // 变更字段
        String field = Fa.dot(changeItem.getString("topic"), changeItem.getString("number"));
        fieldEntry.set("field", field);
        // 变更前
        boolean isDynamic;
        if (FA_CARD_REAL.equals(changeItem.getString("topic"))) {
            isDynamic = realCard.getDataEntityType().getProperties().get(changeItem.getString("number")).getPropertyType().isAssignableFrom(DynamicObject.class);
            if (isDynamic) {
                fieldEntry.set("beforevalue", realCard.get(Fa.id(changeItem.getString("number"))));
            } else {
                fieldEntry.set("beforevalue", realCard.get(changeItem.getString("number")));
            }
        } else {
            isDynamic = finCard.getDataEntityType().getProperties().get(changeItem.getString("number")).getPropertyType().isAssignableFrom(DynamicObject.class);
            if (isDynamic) {
                fieldEntry.set("beforevalue", finCard.get(Fa.id(changeItem.getString("number"))));
            } else {
                fieldEntry.set("beforevalue", finCard.get(changeItem.getString("number")));
            }
        }
        // 变更后
        String leaseField = changeItemMapping.get(changeItem.getLong("id"));
        // Items mapped from payment rule or discount rate take amounts computed on the after
        // contract. noconfirmfincost is leaseliabori minus leaseliab; for example, 1200 minus 1000
        // gives 200. Any other asset item, such as originalval, takes leaseassets.
        if ("payruleentryentity".equals(leaseField) || "discountrate".equals(leaseField)) {
            BigDecimal decimalVal;
            switch (changeItemNumber) {
                case "leasedebtorigin":
                    decimalVal = aftContract.getBigDecimal("leaseliabori");
                    break;
                case "leasedebtpresent":
                    decimalVal = aftContract.getBigDecimal("leaseliab");
                    break;
                case "noconfirmfincost":
                    decimalVal = aftContract.getBigDecimal("leaseliabori").subtract(aftContract.getBigDecimal("leaseliab"));
                    break;
                default:
                    decimalVal = aftContract.getBigDecimal("leaseassets");
            }
            fieldEntry.set("aftervalue", decimalVal);
        } else if ("leaseenddate".equals(leaseField)) {
            // Items mapped from the lease end date take the after contract's depremonths, matching
            // the comparison in getChangeItemCollection.
            fieldEntry.set("aftervalue", aftContract.get("depremonths"));
        } else {
            // Any other mapping reads the after contract field named after the lease item. It
            // reuses the base data check made on the card property for the same item.
            if (isDynamic) {
                fieldEntry.set("aftervalue", aftContract.get(Fa.id(leaseField)));
            } else {
                fieldEntry.set("aftervalue", aftContract.get(leaseField));
            }
        }
        // For the four value items, an unchanged amount removes the row just added at index size -
        // 1. For example, 500 before and 500.00 after drops the row. The sets below then act only
        // on the detached row.
        if ("originalval".equals(changeItemNumber) || "leasedebtpresent".equals(changeItemNumber) || "leasedebtorigin".equals(changeItemNumber) || "noconfirmfincost".equals(changeItemNumber)) {
            BigDecimal befValue = fieldEntry.getBigDecimal("beforevalue");
            BigDecimal aftValue = fieldEntry.getBigDecimal("aftervalue");
            if (befValue.compareTo(aftValue) == 0) {
                fieldEntryCollection.remove(size - 1);
            }
        }
        // 原因
        fieldEntry.set("reason", leaseChangeBill.getString("remark"));
        // 是否计提折旧调整
        fieldEntry.set("isadjustdepre1", isAdjustDep);
        fieldEntry.set("bizdate1", leaseChangeBill.getDate("effectivedate"));
    }

    /**
     * When two change bills were created, the second one's stored audit time is reloaded and moved
     * one second later. For example, 10:00:00 becomes 10:00:01.
     */
    private static void updateAuditDateByMoreChangeBill(List<DynamicObject> changeBillList) {
        if (changeBillList.size() > 1) {
            Long changeBillId = changeBillList.get(1).getLong("id");
            DynamicObject changeBill = BusinessDataServiceHelper.loadSingleFromCache("fa_change_dept", "auditdate", new QFilter[] {new QFilter("id", QCP.equals, changeBillId), });
            Date date = changeBill.getDate("auditdate");
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.SECOND, 1);
            changeBill.set("auditdate", c.getTime());
            SaveServiceHelper.update(changeBill);
        }
    }

    /**
     * Submits the new change bill with the option variables WF set to FALSE and ishasright set to
     * true. On failure, the result message and every error or validation message are joined into a
     * single KDBizException, which stops the push of the current bill.
     */
    private static void submitAssetChangeBill(DynamicObject changeBill) {
        // 调用提交操作
        OperateOption option = OperateOption.create();
        option.setVariableValue("WF", "FALSE");
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "fa_change_dept", new DynamicObject[] {changeBill}, option);
        if (!submitResult.isSuccess()) {
            List<IOperateInfo> allError = submitResult.getAllErrorOrValidateInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo in : allError) {
                    errorInfo.append(in.getMessage());
                }
            }
            String msg = String.format("%s%s%s", ResManager.loadKDString("提交资产变更单失败。", "FaLeaseChangeBillPushOp_7", "fi-fa-opplugin", new Object[0]),
                    submitResult.getMessage(), errorInfo.toString());
            throw new KDBizException(msg);
        }
    }

    /**
     * Audits the change bill by the id read from the object, so it must be called after
     * submitAssetChangeBill has run. Failures are reported in the same way as for submit.
     */
    public static void auditAssetChangeBill(DynamicObject changeBill) {
        Long changeBillId = changeBill.getLong("id");
        Set<Long> changeBillIds = new HashSet<>(2);
        changeBillIds.add(changeBillId);
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult operationResult = OperationServiceHelper.executeOperate("audit", "fa_change_dept", changeBillIds.toArray(), option);
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> allError = operationResult.getAllErrorOrValidateInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo in : allError) {
                    errorInfo.append(in.getMessage());
                }
            }
            String msg = String.format("%s%s%s", ResManager.loadKDString("审核资产变更单失败。", "FaLeaseChangeBillPushOp_8", "fi-fa-opplugin", new Object[0]),
                    operationResult.getMessage(), errorInfo);
            throw new KDBizException(msg);
        }
    }

    /**
     * Finds a change type whose entries contain the given items. The returned rows are grouped
     * into type id to item ids, and a type whose collected items include every requested id is
     * chosen. For example, for items {A, B}, a type with rows A and B qualifies, while a type with
     * only A does not. When several types qualify, the last one iterated wins. When none does, the
     * type of the first returned row is used. No row at all throws.
     */
    private static Long getChangeType4ChangeItem(Set<Long> changeItemIdSet) {
        Long targetTypeId = null;
        // 根据变更项寻找变更类型
        QFilter[] typeItemFilters = {
                new QFilter("changetypeentry.changeitem", QCP.in, changeItemIdSet),
        };

        DynamicObjectCollection changeTypes =
                QueryServiceHelper.query("fa_change_type", Fa.comma("id", "changetypeentry.changeitem"), typeItemFilters);
        if (CollectionUtils.isEmpty(changeTypes)) {
            throw new KDBizException(
                    ResManager.loadKDString("租赁变更项目在资产变更类型中不存在，不能下推资产变更单。", "FaLeaseChangeBillPushOp_9", "fi-fa-opplugin", new Object[0]));
        }
        // 定义映射: 变更类型下拥有的变更项
        Map<Long, Set<Long>> typeId2ItemIdsMap = new HashMap<>(16);
        // 构建映射关系
        for (DynamicObject changeType : changeTypes) {
            Long changeTypeId = changeType.getLong("id");
            Long changeItemId = changeType.getLong("changetypeentry.changeitem");
            Set<Long> itemIds = typeId2ItemIdsMap.get(changeTypeId);
            if (itemIds == null) {
                itemIds = new HashSet<>();
                typeId2ItemIdsMap.put(changeTypeId, itemIds);
            }
            itemIds.add(changeItemId);
        }
        // 遍历选出符合要求的变更类型 变更类型拥有的变更项包含传入的变更项
        for (Map.Entry<Long, Set<Long>> entry : typeId2ItemIdsMap.entrySet()) {
            Set<Long> itemIds = entry.getValue();
            if (itemIds.containsAll(changeItemIdSet)) {
                targetTypeId = entry.getKey();
            }
        }
        // 如果都不符合，取第一个
        if (targetTypeId == null) {
            targetTypeId = changeTypes.get(0).getLong("id");
        }
        return targetTypeId;
    }

    /**
     * Returns the id of the system change type numbered "0002" when the group contains the
     * financial-card originalval item. It returns null when that item is absent or the type is not
     * found, and the caller then falls back to getChangeType4ChangeItem.
     */
    private static Long getChangeType4UsufructAssetsChg(DynamicObjectCollection assetChangeItemColls) {
        boolean isContainsOriginalValChg = false;
        for (DynamicObject changeItem : assetChangeItemColls) {
            String topic = changeItem.getString("topic");
            String number = changeItem.getString("number");
            if ("fa_card_fin".equals(topic) && "originalval".equals(number)) {
                isContainsOriginalValChg = true;
            }
        }
        if (isContainsOriginalValChg) {
            //系统预置：使用权资产变更
            DynamicObject sysUsufructAssetsChg = QueryServiceHelper.queryOne("fa_change_type", "id",
                    new QFilter[]{new QFilter("issystem", QCP.equals, true), new QFilter("number", QCP.equals, "0002")});
            return sysUsufructAssetsChg == null ? null : sysUsufructAssetsChg.getLong("id");
        }
        return null;
    }

    /**
     * 获取组织的主账簿
     *
     * @param orgId 使用组织id
     */
    public static DynamicObject getMainBookByOrg(Long orgId) {
        QFilter mainF = new QFilter("ismainbook", QCP.equals, "1");
        QFilter orgF = new QFilter("org", QCP.equals, orgId);
        return QueryServiceHelper.queryOne("fa_assetbook", Fa.comma(Fa.dot("curperiod", "enddate"), Fa.dot("curperiod", "begindate")), new QFilter[]{mainF, orgF});
    }

    /**
     * 操作回滚，用于删除资产变更单botp关联关系
     *
     * @param e 操作事件
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        DynamicObject[] dataEntities = e.getDataEntitys();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        Set<Long> leaseChangeBillIds = new HashSet<>(dataEntities.length);
        for (DynamicObject bill : dataEntities) {
            long billId = bill.getLong("id");
            if (billId != 0L) {
                leaseChangeBillIds.add(billId);
            }
        }
        if (leaseChangeBillIds.isEmpty()) {
            return;
        }
        deleteAssetChangeBillBotp(leaseChangeBillIds);
    }

    /**
     * Deletes tracking rows whose source bill is one of these lease bills and whose target table
     * is fa_change_dept. requiresNew runs the delete in a transaction separate from the
     * rolled-back operation. A failure is only logged and that inner transaction marked for
     * rollback, so the caller's rollback is not interrupted.
     */
    private void deleteAssetChangeBillBotp(Set<Long> leaseChangeBillIds) {
        long changeBillTableId = EntityMetadataCache.loadTableDefine("fa_change_dept", "fa_change_dept").getTableId();
        try (TXHandle txHandle = TX.requiresNew("fa.lease.change.push.rollback.deletebotp")) {
            try {
                QFilter sourceFilter = new QFilter("sbillid", QCP.in, leaseChangeBillIds);
                QFilter targetFilter = new QFilter("ttableid", QCP.equals, changeBillTableId);
                DeleteServiceHelper.delete("botp_billtracker", new QFilter[] {sourceFilter, targetFilter});
            } catch (Exception ex) {
                txHandle.markRollback();
                LOGGER.error("租赁变更单下推资产变更单审核失败回滚，删除botp关联关系异常，租赁变更单id：" + leaseChangeBillIds, ex);
            }
        }
    }
}
