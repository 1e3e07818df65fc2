/*
 * Converts an asset split bill into the asset cards (fa_asset_card) of its new cards: one card per
 * position of the after-split rows that are not the source card, with one financial row per
 * before-split entry. A field that the split row has an aft_ column for takes the row's value,
 * every other field the source card's.
 */
package kd.fi.fa.business.assetsplit;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.common.util.Fa;

public class FaSplitBillAndCardHelper {

    /**
     * 拆分单转换为资产卡片，按拆分后分录行号（从1起）对应。
     * 卡片主键（及 masterid）为该行的 aft_realcard_id，财务分录主键为各拆分前分录同位行的 aft_fincard_id。
     */
    public Map<Integer, DynamicObject> splitBillConvert2AssetCardMap(DynamicObject splitBill) {
        DynamicObject srcRealCard = splitBill.getDynamicObject("split_realcard");
        DynamicObjectCollection befEntry = splitBill.getDynamicObjectCollection("assetsplitentry");
        Map<Integer, DynamicObject> cardMap = new LinkedHashMap<>();
        if (befEntry.isEmpty()) {
            return cardMap;
        }
        DynamicObjectCollection firstAftEntry = befEntry.get(0).getDynamicObjectCollection("subassetsplitentry");
        for (int k = 0; k < firstAftEntry.size(); k++) {
            DynamicObject aft = firstAftEntry.get(k);
            if (aft.getBoolean("issourcecard")) {
                continue;
            }
            DynamicObject card = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_asset_card"));
            copyFields(card, srcRealCard, aft, "aft_");
            long realCardId = aft.getLong(Fa.id("aft_realcard"));
            card.set("id", realCardId);
            card.set("masterid", realCardId);
            card.set("bizstatus", BizStatusEnum.READY.name());
            DynamicObjectCollection finEntry = card.getDynamicObjectCollection("finentry");
            for (DynamicObject bef : befEntry) {
                DynamicObject aftFin = bef.getDynamicObjectCollection("subassetsplitentry").get(k);
                DynamicObject fin = finEntry.addNew();
                copyFields(fin, bef.getDynamicObject("bef_fincard"), aftFin, "aft_fin", "aft_");
                fin.set("id", aftFin.getLong(Fa.id("aft_fincard")));
            }
            cardMap.put(k + 1, card);
        }
        return cardMap;
    }

    /**
     * Sets each field of the target: from the split row's column prefix + field (the first prefix
     * the row's type has), else from the source object.
     */
    private static void copyFields(DynamicObject target, DynamicObject src, DynamicObject aft, String... prefixes) {
        for (IDataEntityProperty prop : target.getDataEntityType().getProperties().values()) {
            if (prop instanceof EntryProp) {
                continue;
            }
            String field = prop.getName();
            Object value = src == null ? null : src.get(field);
            for (String prefix : prefixes) {
                if (aft.getDataEntityType().getProperty(prefix + field) != null) {
                    value = aft.get(prefix + field);
                    break;
                }
            }
            target.set(field, value);
        }
    }
}
