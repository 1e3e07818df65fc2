/*
 * Checks every changed capitdate value on a financial card in asset change bills. The date must
 * fall before the card's finaccountdate and, when the card's asset book has a period type, inside
 * a period of that type. validate returns early under the tax-depreciation switch. Otherwise it
 * loads all referenced financial cards in one query through getFinCardId2DynObjMap, then walks
 * each bill's capitdate entries. Each parsed date and its loaded card go to validateCapitDate,
 * which returns an error text or null. Every failing entry adds its own message, so one bill can
 * collect several.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 资产变更单变更字段“资本化日期”校验
 */
public class FaChangeBillCapitDateValidator extends AbstractValidator {
    /**
     * The only "field" value this validator inspects; entries for other fields are skipped both
     * here and when collecting card ids.
     */
    private static final String CAPIT_DATE_FIELD = "fa_card_fin.capitdate";

    public void validate() {
        // The whole batch is skipped when FinSwitchUtils reports tax depreciation for these bills.
        Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
        if (isTaxDepre) {
            return;
        }
        Map<Long, DynamicObject> finCardId2DynObjMap = getFinCardId2DynObjMap();
        // An empty map means no bill has a capitdate entry with a resolvable card, so the
        // per-entry loop would find nothing.
        if (finCardId2DynObjMap.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            if (CollectionUtils.isEmpty(fieldEntry)) {
                continue;
            }
            for (DynamicObject entry : fieldEntry) {
                String field = entry.getString("field");
                if (!CAPIT_DATE_FIELD.equals(field)) {
                    continue;
                }
                String afterValueStr = entry.getString("aftervalue");
                // The after-value is stored as a string and parsed into a Date; entries that parse
                // to null are not checked.
                Date capitDate = (Date) FaChangeBillUtil.parseValue(field, afterValueStr);
                if (capitDate == null) {
                    continue;
                }
                DynamicObject finCardRef = entry.getDynamicObject("fincard1");
                if (Objects.isNull(finCardRef)) {
                    continue;
                }
                // Entries whose card was not returned by the batch query are skipped instead of
                // failing.
                DynamicObject finCard = finCardId2DynObjMap.get(finCardRef.getPkValue());
                if (Objects.isNull(finCard)) {
                    continue;
                }
                String errorMsg = this.validateCapitDate(capitDate, finCard);
                if (errorMsg != null) {
                    addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }

    /**
     * Applies the two rules in order and returns the first failure as formatted text, or null when
     * both pass.
     */
    private String validateCapitDate(Date capitDate, DynamicObject finCard) {
        String assetNumber = finCard.getString("number");
        String depreUseName = finCard.getString(Fa.dot("depreuse", "name"));
        String capitDateStr = Fa.getDF().format(capitDate);
        Date finAccountDate = finCard.getDate("finaccountdate");
        // 1、变更后的资本化日期必须早于财务入账日期
        if (finAccountDate != null && !capitDate.before(finAccountDate)) {
            return String.format(ResManager.loadKDString("资产编码“%1$s”折旧用途“%2$s”变更后的资本化日期“%3$s”必须早于财务入账日期“%4$s”。", "FaChangeBillCapitDateValidator_0", "fi-fa-opplugin"), assetNumber, depreUseName, capitDateStr, Fa.getDF().format(finAccountDate));
        }
        // 2、有了财务账簿必须能找到变更后的资本化日期所属的账簿期间
        long periodTypeId = finCard.getLong(Fa.dot("assetbook", "periodtype"));
        // A card whose asset book has periodtype 0 gets no period check.
        if (periodTypeId == 0L) {
            return null;
        }
        // The date must map to a period of the book's period type; no match yields the second
        // error.
        DynamicObject period = PeriodUtil.getPeriodByDate(capitDate, "id", periodTypeId);
        if (period == null) {
            return String.format(ResManager.loadKDString("资产编码“%1$s”折旧用途“%2$s”变更后的资本化日期“%3$s”没有对应的账簿期间。", "FaChangeBillCapitDateValidator_1", "fi-fa-opplugin"), assetNumber, depreUseName, capitDateStr);
        }
        return null;
    }

    private Map<Long, DynamicObject> getFinCardId2DynObjMap() {
        // Card ids from all bills are gathered first so that every card is read in a single query.
        List<Object> finCardIdList = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            if (CollectionUtils.isEmpty(fieldEntry)) {
                continue;
            }
            for (DynamicObject entry : fieldEntry) {
                String field = entry.getString("field");
                if (!CAPIT_DATE_FIELD.equals(field)) {
                    continue;
                }
                DynamicObject finCard = entry.getDynamicObject("fincard1");
                if (finCard != null) {
                    finCardIdList.add(finCard.getPkValue());
                }
            }
        }
        if (CollectionUtils.isEmpty(finCardIdList)) {
            return Collections.emptyMap();
        }
        // The selected columns are exactly those validateCapitDate reads.
        String selectFields = Fa.comma("id", "number", "finaccountdate", Fa.dot("depreuse", "name"), Fa.dot("assetbook", "periodtype"));
        QFilter qFilter = new QFilter("id", "in", finCardIdList);
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectFields, qFilter.toArray());
        Map<Long, DynamicObject> map = new HashMap<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            map.put(finCard.getLong("id"), finCard);
        }
        return map;
    }
}
