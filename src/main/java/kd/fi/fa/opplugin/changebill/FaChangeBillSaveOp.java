/*
 * Saves fixed-asset change bills. It loads every bill field and registers the change-bill
 * validators. Inside the save transaction it normalizes each bill: it derives the change type
 * detail, moves the effective dates of non-adjusting entries to the start of their book's current
 * period, and fills asset categories. It then builds main and other book entries from the field
 * entries and stamps time-point original value, accumulated depreciation and impairment from the
 * financial cards valid in the change-date period. Org ids are collected once and shared by these
 * steps. After the transaction, a blank bill status is defaulted to A.
 */
package kd.fi.fa.opplugin.changebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillFinAssetCatFiller;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.FaBizBaseValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillAccumDepOrDepAmountChgValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillAftAssetUnitValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillAssetCatConsistencyValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillBeforeValueValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillCapitDateValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillChange2WorkloadValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillCheckDoOperableValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillPreusingAmountValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeBillRealCardChangeItemValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeChecAbandonValidator;
import kd.fi.fa.opplugin.changebill.validator.FaChangeCheckMustValidator;
import kd.fi.fa.opplugin.validator.FaExitTaxEntriesValidator;
import kd.fi.fa.utils.FaOpUtils;

public class FaChangeBillSaveOp extends AbstractBusyRecordServicePlugin {
    //一个日志对象
    private static final Log log = LogFactory.getLog(FaChangeBillSaveOp.class);
    /**
     * Adds every field of the bill entity to the loaded keys, because the later steps read entries
     * such as fieldentry, main_changebillentry, other_changebillentry and realentry, and those
     * properties must be populated.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.addAll(this.billEntityType.getAllFields().keySet());
    }

    /**
     * Adds the change-bill validators after those of the parent plugin; none of them is added
     * conditionally.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FaExitTaxEntriesValidator());
        e.addValidator(new FaChangeChecAbandonValidator());
        e.addValidator(new FaBizBaseValidator());
        e.addValidator(new FaChangeBillPreusingAmountValidator());//预计使用工作量校验
        e.addValidator(new FaChangeBillFeatureValidator());
        e.addValidator(new FaChangeBillLeaseCardValidator());
        e.addValidator(new FaChangeBillChange2WorkloadValidator());
        e.addValidator(new FaChangeBillCheckDoOperableValidator());
        e.addValidator(new FaChangeBillRealCardChangeItemValidator());
        e.addValidator(new FaChangeBillBeforeValueValidator());
        e.addValidator(new FaChangeCheckMustValidator());//检查必录项
        e.addValidator(new FaChangeBillAccumDepOrDepAmountChgValidator());
        e.addValidator(new FaChangeBillAftAssetUnitValidator());
        e.addValidator(new FaChangeBillAssetCatConsistencyValidator());
        e.addValidator(new FaChangeBillCapitDateValidator());
    }


    /**
     * When isTaxDepre is set, the method returns before the parent hook, so no dates, entries or
     * card statuses are touched. The change type detail is derived first from the raw field
     * entries. updateTimePoint4MainOtherEntry must follow createMainOtherEntryByFieldEntry, since
     * it reads the main and other entries that step produces.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if(isTaxDepre){
            return;
        }
        super.beginOperationTransaction(e);
        //根据变更分录更新变更类型明细
        updateChtypedetail(e.getDataEntities());
        // Distinct org ids across the batch, so each book lookup below loads once for all bills
        // instead of once per bill.
        Set<Long> orgIds = new HashSet<>(16);
        for(DynamicObject changeBill : e.getDataEntities()) {
            orgIds.add(changeBill.getLong(Fa.id("org")));
        }
        // 如果非未来申报，变更日期改为当前期间开始日
        resetBizDateWhenNotFutureApply(e.getDataEntities(),orgIds);
        // 填充变动行上的资产类别
        new FaChangeBillFinAssetCatFiller().fill(e.getDataEntities());
        createMainOtherEntryByFieldEntry(e.getDataEntities(), orgIds);
        updateTimePoint4MainOtherEntry(e.getDataEntities(), orgIds);
        // Fills the real card master id on each field entry from its realcard1 reference.
        FaOpUtils.updateMasterIdByRealCard4Entries(e.getDataEntities(), "fieldentry", "realcard1");//通过实物卡片保存实物卡片主档id
        //更新资产卡片实物状态（已变动/就绪）
        FaModiRealStatsUtils.saveUpdate_allBill_bizStatus(e, "realentry", "realcard", BizStatusEnum.CHG, BizStatusEnum.READY);
    }

    /**
     * 非折旧调整的分录，将生效日期重置为对应折旧用途账簿当前期间的开始日
     */
    private void resetBizDateWhenNotFutureApply(DynamicObject[] dataEntities, Set<Long> orgIds) {
        // Books are loaded per org for the whole batch. A bill is left untouched if its org has no
        // books, or if none of those books has a current period with a begin date.
        Map<Long, List<DynamicObject>> orgId2NormalAssetBooks = FaBizUtils.loadAllNormalBooksByOrgIds(orgIds);

        for(DynamicObject changeBill : dataEntities) {
            long orgId = changeBill.getLong(Fa.id("org"));
            List<DynamicObject> assetBooks = orgId2NormalAssetBooks.get(orgId);
            if (CollectionUtils.isEmpty(assetBooks)) { // 找不到资产账簿时不处理
                continue;
            }
            // Maps each depreciation use id to its book's current period begin date. If two books
            // share a depreciation use, the one later in the list overwrites the earlier.
            Map<Long, Date> depUseId2CurPeriodBeginDate = new HashMap<>(assetBooks.size());
            for (DynamicObject assetBook : assetBooks) {
                long depUseId = assetBook.getLong(Fa.id("depreuse"));
                DynamicObject curPeriod = assetBook.getDynamicObject("curperiod");
                if (curPeriod != null) {
                    Date beginDate = curPeriod.getDate("begindate");
                    if (beginDate != null) {
                        depUseId2CurPeriodBeginDate.put(depUseId, beginDate);
                    }
                }
            }

            if (depUseId2CurPeriodBeginDate.isEmpty()) {
                continue;
            }
            DynamicObjectCollection fieldEntries = changeBill.getDynamicObjectCollection("fieldentry");
            if (CollectionUtils.isNotEmpty(fieldEntries)) {
                for (DynamicObject entry : fieldEntries) {
                    // Example: an entry with isadjustdepre1 false and a depreciation use whose
                    // book's current period has a begin date gets bizdate1 set to that date.
                    // Adjusting entries, entries without a depreciation use and entries whose use
                    // has no mapped book keep their own date.
                    boolean isAdjustDepre = entry.getBoolean("isadjustdepre1");
                    //分录上的变动生效日期只有在非折旧调整并且有折旧账簿的情况做前推处理即可，不然就直接本期间也不用处理
                    if (!isAdjustDepre) {
                        DynamicObject depUse = entry.getDynamicObject("depreuse1");
                        if (depUse != null) {
                            long depUseId = depUse.getLong("id");
                            Date beginDate = depUseId2CurPeriodBeginDate.get(depUseId);
                            if (beginDate != null) {
                                entry.set("bizdate1", beginDate);
                            }
                        }
                    }
                }
            }

            // Main and other book entries follow the same rule through the helper, each called
            // with its own field prefix.
            DynamicObjectCollection mainEntries = changeBill.getDynamicObjectCollection("main_changebillentry");
            if (CollectionUtils.isNotEmpty(mainEntries)) {
                resetBookEntryBizDate(mainEntries, "m_isadjustdepre", "m_bizdate", "m_depreuse", depUseId2CurPeriodBeginDate);
            }
            DynamicObjectCollection otherEntries = changeBill.getDynamicObjectCollection("other_changebillentry");
            if (CollectionUtils.isNotEmpty(otherEntries)) {
                resetBookEntryBizDate(otherEntries, "o_isadjustdepre", "o_bizdate", "o_depreuse", depUseId2CurPeriodBeginDate);
            }
        }
    }

    /**
     * Applies the field-entry rule with caller-supplied field names. An entry changes only when
     * its adjust flag is false, its depreciation use is set and that use has a begin date in the
     * map. Entries are modified in place.
     */
    private void resetBookEntryBizDate(DynamicObjectCollection entries, String isAdjustDepreField,
            String bizDateField, String depUseField, Map<Long, Date> depUseId2CurPeriodBeginDate) {
        for (DynamicObject entry : entries) {
            boolean isAdjustDepre = entry.getBoolean(isAdjustDepreField);
            //分录上的变动生效日期只有在非折旧调整并且有折旧账簿的情况做前推处理即可，不然就直接本期间也不用处理
            if (!isAdjustDepre) {
                DynamicObject depUse = entry.getDynamicObject(depUseField);
                if (depUse != null) {
                    long depUseId = depUse.getLong("id");
                    Date beginDate = depUseId2CurPeriodBeginDate.get(depUseId);
                    if (beginDate != null) {
                        entry.set(bizDateField, beginDate);
                    }
                }
            }
        }
    }

    //根据变更分录创建主账簿和其他账簿的分录
    private void createMainOtherEntryByFieldEntry(DynamicObject[] dataEntities, Set<Long> orgIds) {
        Map<Long, DynamicObject> mainBookMap = FaBizUtils.loadMainBookByOrgIds(orgIds);
        for(DynamicObject changeBill : dataEntities) {
            Long orgId = changeBill.getLong(Fa.id("org"));
            DynamicObject mainBook = mainBookMap.get(orgId);
            FaChangeBillUtil.addField2ChangeEntry(changeBill, mainBook);
        }
    }

    /**
     * periodTypeId2Periods is shared by all bills in the batch as a period cache.
     * periodTypeId2CurPeriod is rebuilt per bill, because each bill has its own change date. Each
     * org's books are split into the flagged main book and the other books keyed by depreciation
     * use; a later book with the same use replaces an earlier one.
     */
    private void updateTimePoint4MainOtherEntry(DynamicObject[] dataEntities, Set<Long> orgIds) {
        Map<Long, List<DynamicObject>> orgId2NormalAssetBooks = FaBizUtils.loadAllNormalBooksByOrgIds(orgIds);
        Map<Long, Set<DynamicObject>> periodTypeId2Periods = new HashMap<>(dataEntities.length);

        for(DynamicObject changeBill : dataEntities) {
            DynamicObjectCollection mainEntries = changeBill.getDynamicObjectCollection("main_changebillentry");
            Map<Long, DynamicObject> depUseId2AssetBook = new HashMap<>(4);
            Map<Long, DynamicObject> periodTypeId2CurPeriod = new HashMap<>(4);
            long orgId = changeBill.getLong(Fa.id("org"));
            Date changeDate = changeBill.getDate("changedate");
            List<DynamicObject> allBookByOrg = orgId2NormalAssetBooks.get(orgId);
            DynamicObject mainBook = null;
            for (DynamicObject book : allBookByOrg) {
                if (book.getBoolean("ismainbook")) {
                    mainBook = book;
                }else {
                    depUseId2AssetBook.put(book.getLong(Fa.id("depreuse")), book);
                }
            }
            // Saving fails for the whole operation when an org has no main book; the message
            // carries the org number.
            if (mainBook == null) { throw new KDBizException(String.format(ResManager.loadKDString("组织“%s”找不到主账簿信息。", "FaChangeBillSaveOp_1", "fi-fa-opplugin", new Object[0]), changeBill.getString(Fa.dot("org", "number")))); }
            // 主账簿
            if (CollectionUtils.isNotEmpty(mainEntries)) {
                processBookEntries(mainEntries, mainBook, periodTypeId2Periods, changeDate, orgId, true,periodTypeId2CurPeriod);
            }

            DynamicObjectCollection otherEntries = changeBill.getDynamicObjectCollection("other_changebillentry");
            // 其它账簿，会有多个账簿的情况
            if (CollectionUtils.isNotEmpty(otherEntries)) {
                // The other entries are processed once per non-main book. processBookEntries skips
                // any entry whose financial card belongs to a different depreciation use, so each
                // entry is filled only by the book of its own use.
                for(Map.Entry<Long, DynamicObject> entry : depUseId2AssetBook.entrySet()) {
                    processBookEntries(otherEntries, entry.getValue(), periodTypeId2Periods, changeDate, orgId, false, periodTypeId2CurPeriod);
                }
            }
        }
    }

    /**
     * Collects the real card master ids of the entries and resolves the period that contains
     * changeDate for the book's period type. That lookup is cached per bill by period type, so
     * books sharing a type reuse it. It then queries the fa_card_fin rows for those masters and
     * copies their values onto each entry.
     */
    private void processBookEntries(DynamicObjectCollection entries, DynamicObject assetBook,
                                    Map<Long, Set<DynamicObject>> periodTypeId2Periods,
                                    Date changeDate, Long orgId,
                                    boolean isMainBook, Map<Long, DynamicObject> periodTypeId2CurPeriod) {
        Set<Long> realCardMasterIds = new HashSet<>(); // 实物卡片的主档id
        String realMasterField = Fa.dot(isMainBook ? "m_realcard" : "o_realcard", "masterid");
        for(DynamicObject entry : entries) {
            realCardMasterIds.add(entry.getLong(realMasterField));
        }

        // 按期间类型缓存变动日期所在期间
        DynamicObject periodByDate;
        Long bookPeriodTypeId = assetBook.getLong(Fa.id("periodtype"));
        if(periodTypeId2CurPeriod.containsKey(bookPeriodTypeId)){
            periodByDate=periodTypeId2CurPeriod.get(bookPeriodTypeId);
        }else {
            periodByDate = FaUtils.getPeriod4PeriodTypeAndDate(assetBook, periodTypeId2Periods,  changeDate);
            periodTypeId2CurPeriod.put(bookPeriodTypeId, periodByDate);
        }
        // Fails when the change date falls outside every period of the book's period type; the
        // message shows the period type number and the formatted date.
        if (periodByDate == null) { throw new KDBizException(String.format(ResManager.loadKDString("期间类型(%1$s)根据记账日期(%2$s)找不到期间。", "FaChangeBillSaveOp_2", "fi-fa-opplugin", new Object[0]), assetBook.getString(Fa.dot("periodtype", "number")),Fa.getDF().format(changeDate))); }

        String fields = Fa.comma("realcardmasterid", "depreuse", "originalval", "accumdepre",
                                 "decval", "monthdepre",
                                 "bizperiod"
                                 );
        // A card row counts as valid in the period when bizperiod <= period id < endperiod. The
        // filter compares period ids numerically.
        QFilter [] filters = new QFilter[] {new QFilter("org", "=", orgId),
                new QFilter("realcardmasterid", "in", realCardMasterIds),
                new QFilter("depreuse", "=", assetBook.getLong(Fa.id("depreuse"))),               // 获取在变动日期所在期间有效的卡片
                new QFilter("bizperiod", "<=", periodByDate.getLong("id")),          // <=
                new QFilter("endperiod", ">", periodByDate.getLong("id"))};                // >

        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", fields, filters);
        Map<Object, DynamicObject> finCardMap; // 主账簿 和 其它账簿不一样
        if (isMainBook) {
            // Main-book rows are keyed by master id alone, because the query is already limited to
            // that book's depreciation use. Other books use the key "masterId_depreUseId".
            // Collectors.toMap throws IllegalStateException on a duplicate key, so the query must
            // return at most one row per key.
            finCardMap = finCards.stream().collect(Collectors.toMap(k -> k.getLong("realcardmasterid"), v -> v));
        }else {
            finCardMap = finCards.stream().collect(Collectors.toMap(k -> (k.getLong("realcardmasterid") + "_" + k.getLong("depreuse")), v -> v));
        }

        for (DynamicObject entry : entries) {
            DynamicObject finCard = entry.getDynamicObject(isMainBook ? "m_fincard" : "o_fincard");
            long depUseId = assetBook.getLong(Fa.id("depreuse"));
            // Entries whose card belongs to another depreciation use are left for the book with
            // that use.
            if(depUseId != finCard.getLong(Fa.id("depreuse"))){
                //当前折旧账簿与基础资料的折旧账簿不一致
                continue;
            }
            Object key = isMainBook ? finCard.getLong("realcardmasterid") : (finCard.getLong("realcardmasterid") + "_" + finCard.getLong(Fa.id("depreuse"))); // 主账簿只根据实物主档id就行, 其它账簿需要联合折旧用途id
            // With no matching queried row, the values come from the entry's own financial card
            // reference.
            if (finCardMap.containsKey(key)) {
                finCard = finCardMap.get(key);
            }

            BigDecimal originalVal = finCard.getBigDecimal("originalval"); // 原值
            BigDecimal accumDepre = finCard.getBigDecimal("accumdepre");  // 累计折旧
            BigDecimal monthDepre = finCard.getBigDecimal("monthdepre"); // 本期折旧
            BigDecimal decval = finCard.getBigDecimal("decval"); // 减值准备

            entry.set(isMainBook ? "m_originalval_tp" : "o_originalval_tp", originalVal);

            // Example: a row with accumdepre 1200 and monthdepre 100 whose bizperiod equals the
            // book's current period yields 1100, the period's opening accumulated depreciation;
            // any other row keeps 1200.
            if(finCard.getLong("bizperiod")==assetBook.getLong(Fa.id("curperiod"))){
                //本期生效的卡片累计折旧按本期期初值带出
                entry.set(isMainBook ? "m_accumdepre_tp" : "o_accumdepre_tp", accumDepre.subtract(monthDepre));
            }else {
                entry.set(isMainBook ? "m_accumdepre_tp" : "o_accumdepre_tp", accumDepre);
            }
            entry.set(isMainBook ? "m_decval_tp" : "o_decval_tp", decval);
        }
    }
    //更改变更类型
    private void updateChtypedetail (DynamicObject[] dataEntities){
        for(DynamicObject changeBill:dataEntities) {
            DynamicObjectCollection fieldList = changeBill.getDynamicObjectCollection("fieldentry");
            BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(fieldList);
            changeBill.set("chtypedetail", changeTypeDetail.getValue());
        }
    }
    /**
     * Appends one realentry per real card id from getReal2FinCardMap, with realcard and
     * aftrealcard set to the same id. Under each it adds one finentry per financial card, holding
     * the card's pk, currency id and depreciation use id. Existing realentries are kept, not
     * cleared.
     */
    public void setChangeCardDetail(DynamicObject billDy){
        Map<Long, List<DynamicObject>> changeCardMap = getReal2FinCardMap(billDy);
        for(Map.Entry<Long,List<DynamicObject>> realMap:changeCardMap.entrySet()){
            DynamicObjectCollection realEntries = billDy.getDynamicObjectCollection("realentry");
            DynamicObject realEntry = realEntries.addNew();
            DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
            realEntry.set("realcard",realMap.getKey());
            realEntry.set("aftrealcard",realMap.getKey());
            for(DynamicObject finDy:realMap.getValue()){
                // Each financial card needs its currency and depreuse references loaded; getLong
                // is called on them directly.
                Long currencyId = finDy.getDynamicObject("currency").getLong("id");
                Long depreUseId = finDy.getDynamicObject("depreuse").getLong("id");
                DynamicObject finEntry = finEntries.addNew();
                finEntry.set("fincard",finDy.getPkValue());
                finEntry.set("currency",currencyId);
                finEntry.set("depreuse",depreUseId);
            }
        }
    }

    /**
     * Groups the field entries' financial cards by real card id. Rows missing either card are
     * skipped, and a financial card already seen is skipped even under another real card. Example:
     * rows (R1,F1), (R1,F2), (R2,F1), (R2,F3) give R1->[F1,F2] and R2->[F3]. The result is a
     * HashMap, so its iteration order need not follow entry order.
     */
    public Map<Long, List<DynamicObject>> getReal2FinCardMap(DynamicObject billDy){
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        List<Long> finIds = new ArrayList<>();
        DynamicObjectCollection fieldDys = billDy.getDynamicObjectCollection("fieldentry");
        for (int i = 0; i < fieldDys.size(); i++) {
            DynamicObject realCard = fieldDys.get(i).getDynamicObject("realcard1");
            DynamicObject finCard = fieldDys.get(i).getDynamicObject("fincard1");
            if (realCard == null || finCard == null){
                continue;
            }
            Long finID = finCard.getLong("id");
            Long realID = realCard.getLong("id");
            // finIds is a list, so this duplicate check scans every id collected so far.
            if (finIds.contains(finID)){
                continue;
            }
            if (result ==null || result.isEmpty()){
                List<DynamicObject> curInitFinLst = new ArrayList<>();
                curInitFinLst.add(finCard);
                result.put(realID,curInitFinLst);
            }else {
                //按实物卡片归集金融卡片
                if (result.containsKey(realID)){
                    result.get(realID).add(finCard);
                }else{
                    List<DynamicObject> curInitFinLst = new ArrayList<>();
                    curInitFinLst.add(finCard);
                    result.put(realID,curInitFinLst);
                }
            }
            finIds.add(finID);
        }
        return result;
    }
    /**
     * Runs after the transactional work: any bill whose billstatus is still empty is logged with
     * its id and set to BillStatus.A.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // 赋默认值
        for(DynamicObject bill:bills){
            // 判断单据状态
            String billStatus = bill.getString("billstatus");
            if(StringUtils.isEmpty(billStatus)){
                log.error("单据状态为空，检查单据状态默认值。当前单据id："+bill.getLong("id"));
                bill.set("billstatus", BillStatus.A);
            }
        }
    }

}
