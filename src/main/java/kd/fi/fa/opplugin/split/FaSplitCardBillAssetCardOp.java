/*
 * Turns an asset split bill into new asset cards and saves them through the platform's "submit"
 * operation on fa_asset_card, followed by "audit" when the operation key is audit.
 * splitConvertCardProcess drives the flow. It records whether the source real card is an initial
 * card, pre-assigns real and financial card IDs to the after-split rows, and has the helper
 * convert the bill into cards keyed by entry row. When committing, it adds a source-bill link to
 * each card, then saves the cards inside a transaction. In non-commit mode that transaction is
 * always rolled back, so the run only validates. A returned error message also triggers recycling
 * of card codes and deletion of bill tracker rows, which live outside the rolled-back transaction.
 */
package kd.fi.fa.opplugin.split;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.assetsplit.FaSplitBillAndCardHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.realcard.FaRealCardCodeOpUtils;

/**
 * 处理拆分申请单对资产卡片的增加
 */
public class FaSplitCardBillAssetCardOp {

    /**
     * Appears in exception text; when it equals "audit", the saved cards are also audited after
     * submit.
     */
    private String operationKey;
    /**
     * When false, the save transaction is marked for rollback even on success, and the cleanup of
     * other-transaction data runs.
     */
    private boolean isCommit;
    FaSplitBillAndCardHelper convertHelper;

    /**
     * true表示源实物卡片是期初卡片
     */
    private boolean splitFromInitCard;

    /**
     * Prepended to entity names to form the table names that DB.genLongIds allocates IDs for.
     */
    private static final String PREFIX_TABLE = "t_";
    private static final String AUDIT = "audit";
    private static final Log log = LogFactory.getLog(FaSplitCardBillAssetCardOp.class);

    public FaSplitCardBillAssetCardOp(String operationKey,boolean isCommit,
            FaSplitBillAndCardHelper convertHelper) {
        this.operationKey = operationKey;
        this.isCommit = isCommit;
        this.convertHelper = convertHelper;
    }

    private FaSplitCardBillAssetCardOp(){}

    /**
     * 拆分并保存资产卡片
     */
    public String splitConvertCardProcess(DynamicObject splitBill) {
        // Stored in the field, not passed along, because assetAndRealCardOp reads it later to set
        // the split_from_init_card option.
        splitFromInitCard = isSplitFromInitCard(splitBill);
        // 生成卡片的各个ID
        genCardIds(splitBill);
        // 数据转化
        Map<Integer, DynamicObject> assetCardMap = this.convertHelper.splitBillConvert2AssetCardMap(splitBill);
        // The billhead_lk link rows are only built when the data is really being saved.
        if (this.isCommit) {
            // 增加来源单据关联字段
            Long splitBillTableId = EntityMetadataCache
                .loadTableDefine("fa_assetsplitbill", "fa_assetsplitbill")
                .getTableId();
            DynamicObjectType splitBillHeadType =
                ((EntryProp)EntityMetadataCache.getDataEntityType("fa_assetsplitbill")
                    .getProperty("billhead_lk")).getDynamicCollectionItemPropertyType();
            // Every card gets exactly one link row pointing at this split bill.
            for (DynamicObject card : assetCardMap.values()) {
                addSplitBill2CardLink(card, splitBill, splitBillTableId, splitBillHeadType);
            }
        }
        // 保存卡片
        String msg = assetCardProcess(assetCardMap, splitBill);

        // A non-null message means submit or audit reported failure; thrown exceptions do not
        // reach here and surface as KDBizException instead.
        if (msg != null) {
            // 有异常 回滚其他事务数据
            this.rollBackOtherTxData(assetCardMap, splitBill);
        }
        return msg;
    }

    /**
     * Asset cards and real cards are loaded by the same primary keys here, so the asset card pks
     * double as real card pks. Code recycling and tracker deletion happen outside the save
     * transaction, so they must be undone explicitly.
     */
    private void rollBackOtherTxData(Map<Integer, DynamicObject> assetCardMap, DynamicObject splitBill) {
        // 回收编码和清除共享
        Set<Object> pks = assetCardMap.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        DynamicObject[] realDynamics = BusinessDataServiceHelper.load(pks.toArray(),
            EntityMetadataCache.getDataEntityType("fa_card_real"));
        // Nothing is loaded if no real card was persisted, and then code recycling is skipped.
        if (realDynamics != null && realDynamics.length > 0) {
            DynamicObject realCard = realDynamics[0];
            // The asset unit of the first loaded card is used for the whole batch.
            long assetUnitId = realCard.getLong(Fa.id("assetunit"));
            FaRealCardCodeOpUtils.batchRecycleCodeAndDelShare(assetUnitId, realDynamics);
        }
        // 清除单据关联关系
        try (TXHandle txHandle = TX.requiresNew()) {
            DeleteServiceHelper.delete("botp_billtracker",
                new QFilter[] {new QFilter("sbillid", "=", splitBill.getLong("id"))});
        }
    }

    /**
     * 增加与来源单据的关联字段
     */
    private void addSplitBill2CardLink(DynamicObject card, DynamicObject bill, Long splitBillTableId,
        DynamicObjectType splitBillHeadType) {
        DynamicObjectCollection billHeads = card.getDynamicObjectCollection("billhead_lk");
        // Clearing first keeps a repeated conversion from accumulating several link rows.
        billHeads.clear();// 清空之前的
        DynamicObject billHead = new DynamicObject(splitBillHeadType);
        billHead.set("billhead_lk_stableid", splitBillTableId);
        billHead.set("billhead_lk_sbillid", bill.getPkValue());
        // Source bill id and source row id are both the bill pk, making this a head-level link.
        billHead.set("billhead_lk_sid", bill.getPkValue());
        billHead.set("seq", 1);
        billHeads.add(billHead);
    }

    /**
     * 生成卡片Id
     */
    private void genCardIds(DynamicObject splitBill) {
        // For biztype "B" every split result is a new card. Otherwise one result keeps the source
        // card, so one fewer ID is needed: splitqty 3 gives 2 real IDs, and with 2 before-split
        // entries 4 financial IDs.
        String bizType = splitBill.getString("biztype");
        int newCardQty;
        if ("B".equals(bizType)) {
            newCardQty = splitBill.getInt("splitqty");
        } else {
            newCardQty = splitBill.getInt("splitqty") - 1;
        }
        DynamicObjectCollection befSplitEntry =
            splitBill.getDynamicObjectCollection("assetsplitentry");
        long[] genRealIds = DB.genLongIds(PREFIX_TABLE + "fa_card_real", newCardQty);
        long[] genFinIds =
            DB.genLongIds(PREFIX_TABLE + "fa_card_fin", newCardQty * befSplitEntry.size());
        // j runs across all before-split entries because each financial card is distinct. i
        // restarts per entry, so the k-th new row of every entry shares real ID genRealIds[k], one
        // real card with several financial cards.
        int j = 0;
        for (DynamicObject befSplit : befSplitEntry) {
            int i = 0;
            DynamicObjectCollection aftSplitEntry =
                befSplit.getDynamicObjectCollection("subassetsplitentry");
            for (DynamicObject aftSplit : aftSplitEntry) {
                // Source-card rows keep the existing card and consume no generated ID.
                if (!aftSplit.getBoolean("issourcecard")) {
                    // IDs already on the row are kept, but the counters still advance, so the
                    // generated ID for that slot stays unused.
                    if (aftSplit.getLong(Fa.id("aft_realcard")) == 0) {
                        aftSplit.set(Fa.id("aft_realcard"), genRealIds[i]);
                    }
                    if (aftSplit.getLong(Fa.id("aft_fincard")) == 0) {
                        aftSplit.set(Fa.id("aft_fincard"), genFinIds[j]);
                    }
                    i++;
                    j++;
                }
            }
        }
    }

    /**
     * 资产卡片创建并保存
     */
    private String assetCardProcess(Map<Integer, DynamicObject> assetCardMap, DynamicObject splitBill) {
        // TX.required joins an outer transaction if one exists, so markRollback affects that whole
        // unit.
        try (TXHandle txHandle = TX.required()) {
            try {
                return assetAndRealCardOp(assetCardMap);
            } catch (Exception ex) {
                // Only the cause is logged; the message of the wrapping exception goes into the
                // thrown text.
                log.error("FaSplitCardBillAssetCardOp.assetAndRealCardOp exception:", ex.getCause());
                txHandle.markRollback();
                String traceId = RequestContext.get().getTraceId();
                throw new KDBizException(
                    String.format(
                        ResManager.loadKDString("拆分单调用资产卡片操作异常，请联系开发人员查看，操作为[%1$s]，traceId为[%2$s]," + " 报错异常信息为：%3$s",
                            "FaSplitCardBillAssetCardOp_0", "fi-fa-opplugin", new Object[0]),
                        operationKey, traceId, ex.getMessage()));
            } finally {
                // 非入库模式下回滚本次数据
                if (!isCommit) {
                    // This runs after a successful return too, which makes non-commit mode a trial
                    // save whose effects are always discarded.
                    txHandle.markRollback();
                    rollBackOtherTxData(assetCardMap, splitBill);
                }
            }
        }
    }

    /**
     * 资产卡片集合创建保存
     */
    private String assetAndRealCardOp(Map<Integer, DynamicObject> assetCardMap) {
        // The map is flattened into an array for the operation, and indexMap records array
        // position to map key. Operation errors carry the array index and are reported by bill
        // entry row.
        DynamicObject[] dataEntities = new DynamicObject[assetCardMap.size()];
        int i = 0;
        // 单据分录的位置对应
        Map<Integer, Integer> indexMap = new HashMap<>(dataEntities.length);

        for (Map.Entry<Integer, DynamicObject> entry : assetCardMap.entrySet()) {
            dataEntities[i] = entry.getValue();
            indexMap.put(i, entry.getKey());
            i++;
        }
        // All option variables are passed as the strings "true" or "false".
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("skipbillnovalidator", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));
        if (splitFromInitCard) {
            option.setVariableValue("split_from_init_card", String.valueOf(true));
        }
        OperationResult submitOperationResult =
            OperationServiceHelper.executeOperate("submit", "fa_asset_card", dataEntities, option);
        log.info("fa_asset_card提交操作结束，本次操作入库标识：" + this.isCommit + ", 操作结果：" + submitOperationResult.isSuccess());
        String submitMsg = processOperationResult4Index(indexMap, submitOperationResult);
        // A failed submit returns its message at once and audit is not attempted.
        if (submitMsg != null) {
            return submitMsg;
        }
        // The pks of the submitted entities are used to address the same cards in the audit call.
        List<Object> ids = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        if (AUDIT.equals(this.operationKey)) {
            OperationResult auditOperationResult =
                OperationServiceHelper.executeOperate("audit", "fa_asset_card", ids.toArray(), option);
            log.info("fa_asset_card审核操作结束，本次操作入库标识：" + this.isCommit + ", 操作结果：" + auditOperationResult.isSuccess());
            return processOperationResult4Index(indexMap, auditOperationResult);
        }
        // Null tells callers that no operation reported an error.
        return null;
    }

    /**
     * Returns false when the bill has no source real card or it is not found. Only the initialcard
     * field is read, through the cache.
     */
    private boolean isSplitFromInitCard(DynamicObject splitBill) {
        DynamicObject splitRealCard = splitBill.getDynamicObject("split_realcard");
        if (splitRealCard == null) {
            return false;
        }
        DynamicObject befRealCard = BusinessDataServiceHelper.loadSingleFromCache("fa_card_real",
            "initialcard", new QFilter[] {new QFilter("id", "=", splitRealCard.getPkValue())});
        return befRealCard != null && befRealCard.getBoolean("initialcard");
    }

    /**
     * Builds one line per error, joined by CRLF, each with the bill row number from indexMap.
     * Example: indexMap {0→2, 1→5} and an error at entity index 1 give row "5". If no info entries
     * exist, the overall result message is used. Success yields null.
     */
    private static String processOperationResult4Index(Map<Integer, Integer> indexMap,
        OperationResult operationResult) {
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            StringBuilder sb = new StringBuilder();
            String headMsg =
                ResManager.loadKDString("拆分后卡片分录行号“%1$s”：%2$s", "FaSplitCardBillAssetCardOp_1", "fi-fa-opplugin", new Object[0]);
            for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                // The cast assumes every returned info is an OperateErrorInfo.
                OperateErrorInfo errorInfo = (OperateErrorInfo)operateInfo;
                int dataEntityIndex = errorInfo.getDataEntityIndex();
                String message = errorInfo.getMessage();
                if (sb.length() != 0) {
                    sb.append("\r\n");
                }
                sb.append(String.format(headMsg, indexMap.get(dataEntityIndex), message));
            }
            if (StringUtils.isEmpty(sb.toString())) {
                return operationResult.getMessage();
            }
            return sb.toString();
        }
        return null;
    }

}
