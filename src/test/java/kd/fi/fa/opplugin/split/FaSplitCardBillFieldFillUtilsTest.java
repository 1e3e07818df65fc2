/*
 * Tests of the split-bill field fill: FaSplitCardBillFieldFillUtils filling the after-split rows
 * from the category policy (or its parent's) or from the source card, through the example's seeding.
 */
package kd.fi.fa.opplugin.split;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.example.Seed;
import kd.fi.fa.example.SplitFieldFillExample;

class FaSplitCardBillFieldFillUtilsTest {

    @Test
    void fillsRowsFromSourceCardOrParentCategoryPolicy() {
        DynamicObject bill = SplitFieldFillExample.seed();
        FaSplitCardBillFieldFillUtils.processAftEntryFields(bill);
        DynamicObjectCollection rows = SplitFieldFillExample.afterRows(bill);
        // no category: the source card's category and values
        assertEquals(203L, rows.get(0).getLong("aft_finassetcat_id"));
        assertEquals(401L, rows.get(0).getLong("aft_depremethod_id"));
        // the source card's own category: a false depreciation flag counts as unset
        assertTrue(rows.get(1).getBoolean("aft_isdepre"));
        assertEquals(new BigDecimal("1000"), rows.get(1).getBigDecimal("aft_preusingamount"));
        // child category: the parent's policy, capitalisation date still from the source card
        DynamicObject child = rows.get(2);
        assertEquals(202L, child.getLong("aft_finassetcat_id"));
        assertEquals(502L, child.getLong("aft_adddeprerule_id"));
        assertEquals(402L, child.getLong("aft_depremethod_id"));
        assertEquals(602L, child.getLong("aft_workloadunit_id"));
        assertEquals(new BigDecimal("500"), child.getBigDecimal("aft_preusingamount"));
        assertEquals("2026-01-15", child.getString("aft_capitdate"));
        // category without policy: the source card's values
        assertEquals(204L, rows.get(3).getLong("aft_finassetcat_id"));
        assertEquals(501L, rows.get(3).getLong("aft_adddeprerule_id"));
        assertEquals(new BigDecimal("0.03"), rows.get(3).getBigDecimal("aft_netresidualvalrate"));
    }

    @Test
    void policyRateIsAPercentAtScaleSixAndOnlyEmptyFieldsAreFilled() {
        DynamicObject bill = SplitFieldFillExample.seed();
        DynamicObject entered = SplitFieldFillExample.afterRows(bill).addNew();
        entered.set("aft_assetcat", Seed.ref("fa_assetcat", 202L));
        entered.set("aft_netresidualvalrate", new BigDecimal("0.1"));
        entered.set("aft_preusingamount", BigDecimal.ZERO);
        entered.set("aft_depremethod", Seed.ref("fa_depremethod", 401L));
        FaSplitCardBillFieldFillUtils.processAftEntryFields(bill);
        // the zero rate entered on row 3 is empty: 5 % becomes 0.050000, scale kept
        assertEquals("0.050000", SplitFieldFillExample.afterRows(bill).get(2).getBigDecimal("aft_netresidualvalrate").toPlainString());
        assertEquals(new BigDecimal("0.1"), entered.getBigDecimal("aft_netresidualvalrate"));
        assertEquals(401L, entered.getLong("aft_depremethod_id"));
        assertEquals(new BigDecimal("500"), entered.getBigDecimal("aft_preusingamount"));
    }

    @Test
    void zeroPolicyAmountAndMissingPolicyFallBackToSourceCard() {
        DynamicObject bill = SplitFieldFillExample.seed();
        DynamicObject policy = Seed.ref("fa_assetpolicy", 300L);
        policy.getDynamicObjectCollection("entryentity").get(0).set("preusingamount", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[] {policy});
        FaSplitCardBillFieldFillUtils.processAftEntryFields(bill);
        DynamicObject child = SplitFieldFillExample.afterRows(bill).get(2);
        assertEquals(new BigDecimal("1000"), child.getBigDecimal("aft_preusingamount"));
        assertEquals(402L, child.getLong("aft_depremethod_id"));
    }
}
