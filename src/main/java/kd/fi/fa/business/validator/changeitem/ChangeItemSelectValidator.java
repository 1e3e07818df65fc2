/*
 * Tells whether a change item affects depreciation: a financial card item among the depreciation
 * fields (original value, accumulated depreciation, impairment, residual values, method, workload,
 * depreciation flag and rule).
 */
package kd.fi.fa.business.validator.changeitem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeItemSelectValidator {
    private static final Set<String> DEPRE_FIELDS = new HashSet<>(Arrays.asList("originalval", "accumdepre", "decval",
            "preresidualval", "netresidualvalrate", "depremethod", "preusingamount", "isdepre", "adddeprerule"));

    private ChangeItemSelectValidator() {
    }

    /**
     * @param changeItem a change item row holding its topic (card form) and number (card field)
     */
    public static boolean isDepreChangeItem(DynamicObject changeItem) {
        return "fa_card_fin".equals(changeItem.getString("topic")) && DEPRE_FIELDS.contains(changeItem.getString("number"));
    }
}
