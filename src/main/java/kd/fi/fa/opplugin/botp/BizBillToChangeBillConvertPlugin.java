/*
 * Fills in an asset change bill as it is generated from another business bill: the source's audit
 * date seeds the change date, and then each generated bill gets its change date adjusted, its
 * change items listed, and its field, real-card and fin-card entries rebuilt. afterConvert drives
 * the work: it loads the real cards named in the main entries, the org's asset books, their
 * periods and depreciation policies, and the fin cards. It then hands these shared maps to
 * genChangeBillEntry, once for main-book rows and once for other-book rows. genChangeBillEntry
 * calls genChangeEntryForChangeItem, which compares before and after values for each change item,
 * adds a field row for each difference and, on a card's first difference, adds its real-card entry
 * through genRealAndFinEntry.
 */
package kd.fi.fa.opplugin.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.change.ChangeTypeItem;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * Convert plugin with no instance state of its own; every map it builds lives only inside one
 * afterConvert pass over one target bill.
 */
public class BizBillToChangeBillConvertPlugin extends AbstractConvertPlugIn {
    /**
     * Keys of the bookMap built in afterConvert; genChangeBillEntry also uses them as prefixes of
     * the entry field names, so "m" gives m_realcard and "o" gives o_realcard.
     */
    private static final String MAIN_BOOK_TRG = "m";
    private static final String OTHER_BOOK_TRG = "o";
    /**
     * Source bill types for which a row with no detected difference is still recorded, by running
     * genChangeEntryForChangeItem a second time with ignoreChange set.
     */
    private static final List<String> ignoreEntryNames = Arrays.asList("fa_asset_drawback", "fa_asset_transfer", "fa_asset_requisition");

    /**
     * Adds auditdate to the source query so that afterFieldMapping can read it; without this the
     * property lookup there would find no auditdate property.
     */
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        String srcName = this.getSrcMainType().getName();
        if ("fa_change_apply".equals(srcName)) {
            e.addSrcField("auditdate");
        }
    }

    /**
     * For change-apply sources, copies the audit date of the first source row into changedate;
     * processChangeDate may move this value later in afterConvert.
     */
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String srcName = this.getSrcMainType().getName();
        if ("fa_change_apply".equals(srcName)) {
            ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey("fa_change_dept");

            for(ExtendedDataEntity billDataEntity : billDataEntities) {
                // Every target bill carries the source rows it was built from under ConvertSource;
                // only the first row is read, so merged sources all take that row's audit date.
                List<DynamicObject> srcRows = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
                DynamicObject srcRow = srcRows.get(0);
                Object auditDate = e.getFldProperties().get("auditdate").getValue(srcRow);
                billDataEntity.setValue("changedate", auditDate);
            }
        }

    }

    /**
     * Rebuilds every generated change bill; bills with no change type, no org or no main entries
     * are left exactly as the field mapping produced them.
     */
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        List<ExtendedDataEntity> extendedDataEntities = targetExtDataEntitySet.getExtDataEntityMap().get("fa_change_dept");

        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject changeBill = extendedDataEntity.getDataEntity();
            DynamicObject changeType = changeBill.getDynamicObject("changetype");
            DynamicObject org = changeBill.getDynamicObject("org");
            DynamicObjectCollection mainChangeBillEntry = changeBill.getDynamicObjectCollection("main_changebillentry");
            // All three conditions are needed: the change type supplies the items to compare, the
            // org selects the asset books, and the main entries supply the real cards.
            if (changeType != null && org != null && !mainChangeBillEntry.isEmpty()) {
                // Collects the master ids of the real cards, deduplicated, so a card named on
                // several rows is loaded only once; rows with no card are skipped.
                Set<Long> realCardIds = new HashSet<>(FaUtils.getInitialCapacity43(mainChangeBillEntry.size()));

                for(DynamicObject mainEntry : mainChangeBillEntry) {
                    DynamicObject realCard = mainEntry.getDynamicObject("m_realcard");
                    if (realCard != null) {
                        realCardIds.add(realCard.getLong("masterid"));
                    }
                }

                // realCardMap is keyed by master id, the same key genChangeBillEntry uses when it
                // swaps each entry's card for the fully loaded one.
                Map<Object, DynamicObject> realCardMap = BusinessDataServiceHelper.loadFromCache(realCardIds.toArray(), "fa_card_real");
                // Only books of the bill's org are taken, excluding those flagged by
                // depreUseTaxdepre and those with status "D"; the same book set is used for
                // periods, policies and fin cards.
                QFilter[] qFilters = new QFilter[]{new QFilter("org", "=", org.getPkValue()), new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false), new QFilter("status", "!=", "D")};
                Collection<DynamicObject> assetBooks = BusinessDataServiceHelper.loadFromCache("fa_assetbook", qFilters).values();
                // Also fills the bill's changeitem collection as a side effect, and returns the
                // loaded change items, which are then grouped by target entry name.
                Set<DynamicObject> changeItems = this.processChangeItem(changeBill, changeType);
                Map<String, List<ChangeTypeItem>> allChangeTypeItems = FaChangeBillUtil.getAllChangeTypeItems(changeItems);
                // Sorts books into main ("m") and other ("o") lists; genChangeBillEntry picks one
                // list by entry name and does nothing when that list is missing.
                Map<String, List<DynamicObject>> bookMap = new HashMap<>(2);

                for(DynamicObject assetBook : assetBooks) {
                    boolean isMainBook = assetBook.getBoolean("ismainbook");
                    if (isMainBook) {
                        bookMap.computeIfAbsent(MAIN_BOOK_TRG, v -> new ArrayList<>(2)).add(assetBook);
                        // The change date is adjusted once for each main book found, each time
                        // against the full set of books of the org.
                        this.processChangeDate(changeBill, assetBook, assetBooks);
                    } else {
                        bookMap.computeIfAbsent(OTHER_BOOK_TRG, v -> new ArrayList<>(2)).add(assetBook);
                    }
                }

                // Current period ids and distinct depreciation system ids are gathered across all
                // books, so each period and policy is loaded once and then shared by every entry.
                Set<Long> curPeriodIds = assetBooks.stream().map(v -> v.getLong(Fa.id("curperiod"))).collect(Collectors.toSet());
                Object[] depreSystemIds = assetBooks.stream().map(v -> v.get(Fa.id("depresystem"))).distinct().toArray();
                Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList = AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(depreSystemIds);
                Map<Long, DynamicObject> curPeriodId2PeriodMap = new HashMap<>(curPeriodIds.size());
                Map<Long, DynamicObject> nextPeriodId2PeriodMap = new HashMap<>(curPeriodIds.size());
                // Each current period is paired with the period that follows it (offset 1);
                // getBizDate falls back to the current period when no next period is found.
                DynamicObject[] curPeriodList = BusinessDataServiceHelper.load(curPeriodIds.toArray(), EntityMetadataCache.getDataEntityType("bd_period"));

                for(DynamicObject curPeriod : curPeriodList) {
                    curPeriodId2PeriodMap.put(curPeriod.getLong("id"), curPeriod);
                    DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curPeriod, 1);
                    nextPeriodId2PeriodMap.put(curPeriod.getLong("id"), nextPeriod);
                }

                // Only items whose form is the fin card contribute field keys, so the fin cards
                // are loaded with just the fields that the change items compare.
                Set<String> finCardFields = new HashSet<>();

                for(List<ChangeTypeItem> items : allChangeTypeItems.values()) {
                    for(ChangeTypeItem item : items) {
                        if ("fa_card_fin".equals(item.getFormMeta())) {
                            finCardFields.add(item.getItemKey());
                        }
                    }
                }

                // Fin cards of the selected real cards in every book; genChangeBillEntry looks
                // them up by master id and depreciation use id.
                Map<String, DynamicObject> finCardMap = FaChangeBillUtil.getFinCardByRealAndBook(realCardIds, realCardMap, assetBooks, finCardFields);
                Map<Long, Set<DynamicObject>> realMasterId2Fins = new HashMap<>(FaUtils.getInitialCapacity43(finCardMap.size()));

                // Groups the fin cards by realcardmasterid.
                for(DynamicObject finCard : finCardMap.values()) {
                    long realCardMasterId = finCard.getLong("realcardmasterid");
                    realMasterId2Fins.computeIfAbsent(realCardMasterId, v -> new HashSet<>(2)).add(finCard);
                }

                // Shared by both genChangeBillEntry calls, so a card that changes in both the main
                // and the other book still gets only one real-card entry.
                Set<Long> existsRealIds = new HashSet<>(FaUtils.getInitialCapacity43(realCardIds.size()));
                DynamicObjectCollection fieldEntity = changeBill.getDynamicObjectCollection("fieldentry");
                // Field and real entries are cleared before being regenerated, so no rows left
                // from the field mapping remain next to the computed ones; the later calls only
                // append.
                fieldEntity.clear();
                DynamicObjectCollection realEntity = changeBill.getDynamicObjectCollection("realentry");
                realEntity.clear();
                List<FieldMapItem> fieldMaps = this.getRule().getFieldMapPolicy().getFieldMaps();
                // Indexes the rule's field maps by target field key; Collectors.toMap throws
                // IllegalStateException if two maps share a target key.
                Map<String, FieldMapItem> ruleFieldMap = fieldMaps.stream().collect(Collectors.toMap(FieldMapItem::getTargetFieldKey, v -> v));
                // Main-book rows are processed before other-book rows, so field-entry seq numbers
                // list all main changes first.
                this.genChangeBillEntry(changeBill, "main_changebillentry", realCardMap, allChangeTypeItems.get("main_changebillentry"), bookMap, curPeriodId2PeriodMap, nextPeriodId2PeriodMap, assetPolicyInfoList, finCardMap, realMasterId2Fins, existsRealIds, ruleFieldMap);
                this.genChangeBillEntry(changeBill, "other_changebillentry", realCardMap, allChangeTypeItems.get("other_changebillentry"), bookMap, curPeriodId2PeriodMap, nextPeriodId2PeriodMap, assetPolicyInfoList, finCardMap, realMasterId2Fins, existsRealIds, ruleFieldMap);
            }
        }

    }

    /**
     * Sets or adjusts changedate so that it falls in a period still open across the org's books,
     * using the main book's current period when getMxUnClosePeriod returns no book.
     */
    private void processChangeDate(DynamicObject changeBill, DynamicObject mainBook, Collection<DynamicObject> assetBooks) {
        Date changeDate = changeBill.getDate("changedate");
        // The book this returns supplies mxcloseperiod; when it is null the current period of the
        // main book bounds the date.
        DynamicObject mxUnClosePeriodBook = FaBizUtils.getMxUnClosePeriod(assetBooks.toArray(new DynamicObject[0]));
        if (mxUnClosePeriodBook == null) {
            // With no date given, today is clamped into the main book's current period: before the
            // begin date gives the begin date, after the end date gives the end date, otherwise
            // today.
            if (changeDate == null) {
                Date now = new Date();
                Date beginDate = mainBook.getDate(Fa.dot("curperiod", "begindate"));
                Date endDate = mainBook.getDate(Fa.dot("curperiod", "enddate"));
                if (now.before(beginDate)) {
                    changeBill.set("changedate", beginDate);
                } else if (now.after(endDate)) {
                    changeBill.set("changedate", endDate);
                } else {
                    changeBill.set("changedate", now);
                }
            } else {
                // A given date earlier than the current period's begin date is moved up to that
                // begin date; later dates are kept even if they pass the period end.
                Date curBeginDate = mainBook.getDate(Fa.dot("curperiod", "begindate"));
                if (changeDate.before(curBeginDate)) {
                    changeBill.set("changedate", curBeginDate);
                }
            }
        } else {
            // Any date not later than the end of mxcloseperiod, or a missing date, becomes the
            // begin date of the period that follows it.
            DynamicObject mxClosePeriod = mxUnClosePeriodBook.getDynamicObject("mxcloseperiod");
            Date allowMinDate = mxClosePeriod.getDate("enddate");
            DynamicObject nextPeriod = PeriodUtil.getNextPeriod(mxClosePeriod.getLong("id"), false);
            if (changeDate == null) {
                changeBill.set("changedate", nextPeriod.getDate("begindate"));
            } else if (DateUtil.compareShortDate(changeDate, allowMinDate) <= 0) {
                changeBill.set("changedate", nextPeriod.getDate("begindate"));
            }
        }

    }

    /**
     * Compares each change item for one entry, one book and one fin card, adds a field row for
     * each difference, and returns how many rows it added; ignoreChange records every item that
     * passes the rule check.
     */
    private int genChangeEntryForChangeItem(DynamicObject changeBill, List<ChangeTypeItem> changeTypeItems, Map<Long, Set<DynamicObject>> realMasterId2Fins, Set<Long> existsRealIds, DynamicObject changeBillEntry, DynamicObject realCard, long realMasterId, DynamicObject book, DynamicObject finCard, Date bizDate, String reason, String isAdjust, boolean ignoreChange, Map<String, FieldMapItem> ruleFieldMap) {
        int changeCount = 0;
        DynamicObjectCollection fieldEntity = changeBill.getDynamicObjectCollection("fieldentry");
        DynamicObject org = changeBill.getDynamicObject("org");
        List<Long> orgIdList = new ArrayList<>(1);
        if (org != null) {
            orgIdList.add(org.getLong("id"));
        }

        // Looks up the org's change-empty parameter; checkChangeStatus takes it as changeNo when
        // deciding whether the two values differ.
        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
        boolean changeNo = org != null && changeEmptyParam.get(org.getLong("id"));
        for(ChangeTypeItem changeTypeItem : changeTypeItems) {
            // Each item maps a pair of entry fields: index 0 is the before field and index 1 the
            // after field.
            List<String> mapFields = changeTypeItem.getMapFields();
            String befFieldCode = mapFields.get(0);
            String aftFieldCode = mapFields.get(1);
            // Items whose after field is mapped by the rule but whose mapping is not valid are
            // skipped; items the rule does not map at all are still compared.
            if (!ruleFieldMap.containsKey(aftFieldCode) || ruleFieldMap.get(aftFieldCode).isValid()) {
                Object beforeValue;
                // When the rule validly maps the before field, the value the mapping wrote into
                // the entry is used; otherwise the value is read from the real or fin card,
                // depending on the item's form, and written into the entry.
                if (ruleFieldMap.containsKey(befFieldCode) && ruleFieldMap.get(befFieldCode).isValid()) {
                    beforeValue = FaUtils.getValueFromDy(changeBillEntry, befFieldCode);
                } else {
                    String formMeta = changeTypeItem.getFormMeta();
                    if ("fa_card_real".equals(formMeta)) {
                        beforeValue = FaUtils.getValueFromDy(realCard, changeTypeItem.getItemKey());
                    } else {
                        beforeValue = FaUtils.getValueFromDy(finCard, changeTypeItem.getItemKey());
                    }

                    changeBillEntry.set(befFieldCode, "fa_card_real".equals(formMeta) ? realCard.get(changeTypeItem.getItemKey()) : finCard.get(changeTypeItem.getItemKey()));
                }

                // The after value is always read from the entry, as filled by the field mapping
                // from the source bill.
                Object afterValue = FaUtils.getValueFromDy(changeBillEntry, aftFieldCode);
                // With ignoreChange every passing item counts as changed; otherwise
                // FaBizUtils.checkChangeStatus decides from the two values and changeNo.
                boolean changeStatus = ignoreChange || FaBizUtils.checkChangeStatus(beforeValue, afterValue, changeNo);
                if (changeStatus) {
                    ++changeCount;
                    DynamicObject addNewEntry = fieldEntity.addNew();
                    // seq is read after addNew, so rows are numbered from 1 in the order they are
                    // added across all entries and books.
                    addNewEntry.set("seq", fieldEntity.size());
                    addNewEntry.set("realcard1", realCard);
                    addNewEntry.set("depreuse1", book.getDynamicObject("depreuse"));
                    addNewEntry.set("currency1", finCard.getDynamicObject("currency"));
                    addNewEntry.set("fincard1", finCard);
                    addNewEntry.set("basecurrency1", finCard.getDynamicObject("basecurrency"));
                    // The field is named as form plus item key through Fa.dot, telling real-card
                    // fields apart from fin-card fields.
                    String field = Fa.dot(changeTypeItem.getFormMeta(), changeTypeItem.getItemKey());
                    addNewEntry.set("field", field);
                    addNewEntry.set("beforevalue", beforeValue);
                    addNewEntry.set("aftervalue", afterValue);
                    addNewEntry.set("reason", reason);
                    addNewEntry.set("isadjustdepre1", isAdjust);
                    addNewEntry.set("bizdate1", bizDate);
                    addNewEntry.set("assetnumber", realCard.getString("number"));
                    // Set.add is true only the first time a master id is seen, so the real and fin
                    // entries of a card are built once, with the isAdjust and date of the first
                    // row that changed it.
                    if (existsRealIds.add(realMasterId)) {
                        this.genRealAndFinEntry(realMasterId2Fins, changeBill, realCard, realMasterId, isAdjust, bizDate);
                    }
                }
            }
        }

        return changeCount;
    }

    /**
     * Returns the entry's own business date when it has one; otherwise the date is derived from
     * the book's current period and the depreciation policy of the fin card's asset category.
     */
    private Date getBizDate(Map<Long, DynamicObject> curPeriodId2PeriodMap, Map<Long, DynamicObject> nextPeriodId2PeriodMap, Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList, DynamicObject finCard, DynamicObject book, Date bizDate) {
        Date date;
        if (bizDate != null) {
            date = bizDate;
        } else {
            long curPeriodId = book.getLong(Fa.id("curperiod"));
            String assetCatLongNumber = finCard == null ? null : finCard.getString(Fa.dot("assetcat", "longnumber"));
            // Policy rows are looked up by the book's depreciation system; with no fin card or no
            // category long number, no policy entry is found and the next-period branch applies.
            List<Tuple<String, DynamicObject>> assetPolicyInfo = assetPolicyInfoList.get(book.getLong(Fa.id("depresystem")));
            DynamicObject assetPolicyEntry = assetCatLongNumber == null ? null : AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(assetCatLongNumber, assetPolicyInfo);
            // A policy with depreeffect "CUR" dates the change at the begin of the current period;
            // any other policy, or none, uses the begin of the next period.
            if (assetPolicyEntry != null && "CUR".equals(assetPolicyEntry.getString("depreeffect"))) {
                date = curPeriodId2PeriodMap.get(curPeriodId).getDate("begindate");
            } else {
                DynamicObject nextPeriod = nextPeriodId2PeriodMap.get(curPeriodId);
                // Without a next period the begin of the current period is used, so a date is
                // still returned.
                if (nextPeriod != null) {
                    date = nextPeriod.getDate("begindate");
                } else {
                    date = curPeriodId2PeriodMap.get(curPeriodId).getDate("begindate");
                }
            }
        }

        return date;
    }

    /**
     * Fills book, fin card, currencies and business date on each row of one entry type, then
     * generates field rows for every matching book of that side.
     */
    private void genChangeBillEntry(DynamicObject changeBill, String entityName, Map<Object, DynamicObject> realCardMap, List<ChangeTypeItem> changeTypeItems, Map<String, List<DynamicObject>> bookMap, Map<Long, DynamicObject> curPeriodId2PeriodMap, Map<Long, DynamicObject> nextPeriodId2PeriodMap, Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList, Map<String, DynamicObject> finCardMap, Map<Long, Set<DynamicObject>> realMasterId2Fins, Set<Long> existsRealIds, Map<String, FieldMapItem> ruleFieldMap) {
        // Main-book and other-book entries share one layout; only the prefix of each field name
        // differs.
        String bookTrg = "main_changebillentry".equals(entityName) ? MAIN_BOOK_TRG : OTHER_BOOK_TRG;
        String depreUseField = "main_changebillentry".equals(entityName) ? "m_depreuse" : "o_depreuse";
        String finCardField = "main_changebillentry".equals(entityName) ? "m_fincard" : "o_fincard";
        String currencyField = "main_changebillentry".equals(entityName) ? "m_currency" : "o_currency";
        String baseCurrencyField = "main_changebillentry".equals(entityName) ? "m_basecurrency" : "o_basecurrency";
        String realTrg = bookTrg + "_realcard";
        String isAdjustDepTrg = bookTrg + "_isadjustdepre";
        String bizDateTrg = bookTrg + "_bizdate";
        String reasonTrg = bookTrg + "_reason";
        List<DynamicObject> books = bookMap.get(bookTrg);
        DynamicObjectCollection changeBillEntity = changeBill.getDynamicObjectCollection(entityName);
        // Nothing is done for an empty entry collection or when the org has no book of this side.
        if (changeBillEntity.isEmpty()) {
            return;
        }

        if (books == null || books.isEmpty()) {
            return;
        }

        String srcName = this.getSrcMainType().getName();
        for(DynamicObject changeBillEntry : changeBillEntity) {
            DynamicObject realCard = changeBillEntry.getDynamicObject(realTrg);
            if (realCard != null) {
                long realMasterId = realCard.getLong("masterid");
                // The entry's card is replaced by the copy loaded in afterConvert, keyed by
                // master id, so card values are read from that copy.
                realCard = realCardMap.get(realMasterId);
                // With several books on one side, a row must name its depreciation use to pick
                // a book; a missing one stops the whole conversion with a KDBizException.
                if (books.size() > 1 && changeBillEntry.getDynamicObject(depreUseField) == null) {
                    throw new KDBizException(ResManager.loadKDString("当前组织存在多个副账簿，但资产变更单变更详细-副账簿分录缺少折旧用途字段，无法转换。", "BizBillToChangeBillConvertPlugin_0", "fi-fa-opplugin", new Object[0]));
                }

                DynamicObject depUse = changeBillEntry.getDynamicObject(depreUseField);

                for(DynamicObject book : books) {
                    long depUseId = book.getLong(Fa.id("depreuse"));
                    // With no depreciation use on the row, every book of the side is
                    // processed; otherwise only books whose depreuse id matches.
                    if (depUse == null || depUseId == depUse.getLong("id")) {
                        // For example, master id 1001 and depreciation use 7 give the key
                        // "1001_7".
                        String key = realMasterId + "_" + depUseId;
                        DynamicObject finCard = finCardMap.get(key);
                        // A book that holds no fin card of this card has nothing to change.
                        if (finCard == null) {
                            continue;
                        }

                        String isAdjust = changeBillEntry.getString(isAdjustDepTrg);
                        Date bizDate = changeBillEntry.getDate(bizDateTrg);
                        String reason = changeBillEntry.getString(reasonTrg);
                        // The derived date is written back to the row, so a later book in this
                        // loop reads it as given and skips the policy lookup.
                        bizDate = this.getBizDate(curPeriodId2PeriodMap, nextPeriodId2PeriodMap, assetPolicyInfoList, finCard, book, bizDate);
                        changeBillEntry.set(depreUseField, book.getDynamicObject("depreuse"));
                        changeBillEntry.set(finCardField, finCard);
                        changeBillEntry.set(currencyField, finCard.getDynamicObject("currency"));
                        changeBillEntry.set(baseCurrencyField, finCard.getDynamicObject("basecurrency"));
                        changeBillEntry.set(bizDateTrg, bizDate);
                        int changeCount = this.genChangeEntryForChangeItem(changeBill, changeTypeItems, realMasterId2Fins, existsRealIds, changeBillEntry, realCard, realMasterId, book, finCard, bizDate, reason, isAdjust, false, ruleFieldMap);
                        // For the listed source types, a book with no detected difference is
                        // run again with ignoreChange, so each passing item still gets a field
                        // row and the card gets its real entry.
                        if (ignoreEntryNames.contains(srcName) && changeCount == 0) {
                            this.genChangeEntryForChangeItem(changeBill, changeTypeItems, realMasterId2Fins, existsRealIds, changeBillEntry, realCard, realMasterId, book, finCard, bizDate, reason, isAdjust, true, ruleFieldMap);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one real-card entry and, under it, one fin entry for each fin card grouped under the
     * master id, covering all books, not only the book that triggered it.
     */
    private void genRealAndFinEntry(Map<Long, Set<DynamicObject>> realMasterId2Fins, DynamicObject changeBill, DynamicObject realCard, long realMasterId, String isAdjust, Date date) {
        DynamicObjectCollection realEntity = changeBill.getDynamicObjectCollection("realentry");
        DynamicObject realEntry = realEntity.addNew();
        // seq is set after addNew, so real entries are numbered from 1 in order of first change.
        realEntry.set("seq", realEntity.size());
        realEntry.set("realcard", realCard);
        Set<DynamicObject> finCards = realMasterId2Fins.get(realMasterId);

        for(DynamicObject fin : finCards) {
            DynamicObjectCollection finEntity = realEntry.getDynamicObjectCollection("finentry");
            DynamicObject finEntry = finEntity.addNew();
            finEntry.set("seq", finEntity.size());
            finEntry.set("fincard", fin);
            // The fin entry's currency is taken from the fin card's base currency, not its
            // currency field.
            finEntry.set("currency", fin.getDynamicObject("basecurrency"));
            finEntry.set("depreuse", fin.getDynamicObject("depreuse"));
            finEntry.set("isadjustdepre", isAdjust);
            finEntry.set("bizdate", date);
        }

    }

    /**
     * Loads the distinct change items named by the change type and appends each to the bill's
     * changeitem collection, setting both the object and its id.
     */
    private Set<DynamicObject> processChangeItem(DynamicObject changeBill, DynamicObject changeType) {
        DynamicObjectCollection changeTypeEntry = changeType.getDynamicObjectCollection("changetypeentry");
        // distinct() removes item ids repeated across change type rows, so each item is loaded and
        // appended once.
        Object[] changeItemIds = changeTypeEntry.stream().map(v -> v.getLong(Fa.id("changeitem"))).distinct().toArray();
        Map<Object, DynamicObject> changeItem4Load = BusinessDataServiceHelper.loadFromCache(changeItemIds, "fa_change_item");
        // The returned set is what afterConvert passes to FaChangeBillUtil.getAllChangeTypeItems
        // to group the items by target entry.
        Set<DynamicObject> changeItems = new HashSet<>(changeItem4Load.size());
        changeItems.addAll(changeItem4Load.values());
        DynamicObjectCollection changeItemColl = changeBill.getDynamicObjectCollection("changeitem");

        for(DynamicObject changeItem : changeItems) {
            DynamicObject assetChangeItemObject = changeItemColl.addNew();
            assetChangeItemObject.set("fbasedataid", changeItem);
            assetChangeItemObject.set("fbasedataid_id", changeItem.getLong("id"));
        }

        return changeItems;
    }
}
