/*
 * Where an org keeps the real and financial asset categories alike (parameter
 * allowAssetCatDifferent off), adds to a change bill the financial category rows that follow its
 * real category rows, and lists the financial category change item when the bill lacks it.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Fa;

public class FaChangeBillFinAssetCatFiller {

    private static final String REAL_ASSET_CAT = "fa_card_real.assetcat";
    private static final String FIN_ASSET_CAT = "fa_card_fin.assetcat";

    /**
     * For each real category row, every current financial card of that real card that has no
     * financial category row in the bill and another category gets one: cards, use and currencies
     * from the financial card, date, adjust flag and reason from the real row. A bill that gets rows
     * lists the financial category change item too.
     */
    public void fill(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (FaBillParamUtils.getBooleanValueV2(bill.getLong(Fa.id("org")), null, null, "allowAssetCatDifferent")) {
                continue;
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("fieldentry");
            Set<Long> finCardIds = new HashSet<>();
            for (DynamicObject row : rows) {
                if (FIN_ASSET_CAT.equals(row.getString("field"))) {
                    finCardIds.add(row.getLong(Fa.id("fincard1")));
                }
            }
            int size = rows.size();
            for (DynamicObject realRow : new ArrayList<>(rows)) {
                DynamicObject realCard = realRow.getDynamicObject("realcard1");
                if (!REAL_ASSET_CAT.equals(realRow.getString("field")) || realCard == null) {
                    continue;
                }
                String afterCat = FaChangeBillUtil.text(realRow, "aftervalue");
                QFilter[] filters = {new QFilter("realcardmasterid", "=", realCard.getLong("masterid")),
                        new QFilter("endperiod", "=", FaChangeBillUtil.CURRENT_END_PERIOD)};
                for (DynamicObject finCard : BusinessDataServiceHelper.loadFromCache("fa_card_fin", filters).values()) {
                    String beforeCat = String.valueOf(finCard.getLong(Fa.id("assetcat")));
                    if (beforeCat.equals(afterCat) || !finCardIds.add(finCard.getLong("id"))) {
                        continue;
                    }
                    DynamicObject row = rows.addNew();
                    row.set("seq", rows.size());
                    row.set("realcard1", realCard);
                    row.set("fincard1", finCard);
                    row.set("depreuse1", finCard.getDynamicObject("depreuse"));
                    row.set("currency1", finCard.getDynamicObject("currency"));
                    row.set("basecurrency1", finCard.getDynamicObject("basecurrency"));
                    row.set("field", FIN_ASSET_CAT);
                    row.set("beforevalue", beforeCat);
                    row.set("aftervalue", afterCat);
                    row.set("bizdate1", realRow.get("bizdate1"));
                    row.set("isadjustdepre1", realRow.get("isadjustdepre1"));
                    row.set("reason", realRow.get("reason"));
                    row.set("assetnumber", realRow.get("assetnumber"));
                }
            }
            if (rows.size() > size) {
                listFinAssetCatItem(bill.getDynamicObjectCollection("changeitem"));
            }
        }
    }

    /** Lists the financial category change item among the bill's items unless it is there. */
    private static void listFinAssetCatItem(DynamicObjectCollection items) {
        for (DynamicObject itemRow : items) {
            if (FIN_ASSET_CAT.equals(Fa.dot(itemRow.getString("fbasedataid.topic"), itemRow.getString("fbasedataid.number")))) {
                return;
            }
        }
        QFilter[] filters = {new QFilter("topic", "=", "fa_card_fin"), new QFilter("number", "=", "assetcat")};
        DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache("fa_change_item", filters);
        if (item != null) {
            items.addNew().set("fbasedataid", item);
        }
    }
}
