/*
 * Undoes what discarded real cards leave outside their transaction: their numbers go back to the
 * code rule of the asset unit, and their share rows are deleted.
 */
package kd.fi.fa.opplugin.realcard;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

public class FaRealCardCodeOpUtils {

    private FaRealCardCodeOpUtils() {
    }

    /**
     * 回收卡片编码并删除卡片共享记录
     */
    public static void batchRecycleCodeAndDelShare(long assetUnitId, DynamicObject[] realCards) {
        List<Object> realCardIds = new ArrayList<>(realCards.length);
        for (DynamicObject realCard : realCards) {
            String number = realCard.getString("number");
            if (StringUtils.isNotEmpty(number)) {
                CodeRuleServiceHelper.recycleNumber(realCard.getDataEntityType().getName(), realCard,
                    String.valueOf(assetUnitId), number);
            }
            realCardIds.add(realCard.getPkValue());
        }
        // like the numbers, the share rows lie outside the cards' transaction, which may roll back
        try (TXHandle tx = TX.requiresNew()) {
            DeleteServiceHelper.delete("fa_card_real_share",
                new QFilter("realcard", QCP.in, realCardIds).toArray());
        }
    }
}
