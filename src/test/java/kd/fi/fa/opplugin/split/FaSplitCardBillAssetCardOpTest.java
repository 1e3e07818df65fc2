/*
 * Tests of the split job: FaSplitCardBillAssetCardOp turning a filled split bill into stored asset
 * cards, through the example's seeding and caller.
 */
package kd.fi.fa.opplugin.split;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.example.Seed;
import kd.fi.fa.example.SplitCardExample;

/**
 * Each test uses its own bill id and card numbers, so the link and recycle checks do not see
 * another test's rows.
 */
class FaSplitCardBillAssetCardOpTest {

    @BeforeAll
    static void seed() {
        SplitCardExample.seedSourceCard();
    }

    /**
     * Sub rows of the before-split entry at index bef; the same sub-row index across entries
     * describes one new card, with one finance row per entry.
     */
    private static DynamicObjectCollection rows(DynamicObject bill, int bef) {
        return bill.getDynamicObjectCollection("assetsplitentry").get(bef).getDynamicObjectCollection("subassetsplitentry");
    }

    private static Set<Long> trackedCards(long billId) {
        // Target ids of the tracker rows whose source is the bill.
        return QueryServiceHelper.query("botp_billtracker", "tbillid", new QFilter("sbillid", QCP.equals, billId).toArray())
            .stream().map(r -> r.getLong("tbillid")).collect(Collectors.toSet());
    }

    @Test
    void auditWithCommitStoresLinkedCards() {
        // With business type A, sub row 0 keeps the source card (its card id stays 0), so only the
        // other two sub rows become cards.
        DynamicObject bill = SplitCardExample.splitBill(1L, "A", "S-0", "S-1", "S-2");
        // run returns null on success and the refusal message otherwise.
        assertNull(SplitCardExample.run(bill, "audit", true));

        assertEquals(0L, rows(bill, 0).get(0).getLong("aft_realcard_id"));
        List<DynamicObject> cards = SplitCardExample.newCards(bill);
        assertEquals(2, cards.size());
        Set<Long> ids = cards.stream().map(c -> (Long) c.getPkValue()).collect(Collectors.toSet());
        assertEquals(ids, trackedCards(1L));
        DynamicObject card = cards.stream().filter(c -> "S-2".equals(c.getString("number"))).findFirst().get();
        // New card ids are written back to the sub rows, and each new card is its own master.
        assertEquals(rows(bill, 0).get(2).getLong("aft_realcard_id"), card.getLong("id"));
        assertEquals(card.getLong("id"), card.getLong("masterid"));
        assertEquals("C", card.getString("billstatus"));
        assertEquals("READY", card.getString("bizstatus"));
        assertEquals(11L, card.getLong("assetcat_id"));
        assertEquals(1L, card.getLong("org_id"));
        assertEquals(19L, card.getLong("assetunit_id"));
        DynamicObjectCollection fins = card.getDynamicObjectCollection("finentry");
        assertEquals(2, fins.size());
        // Finance row bef comes from entry bef: depreciation use 21+bef, book 31+bef, original
        // value 10000×(bef+1), so 10000 and then 20000. compareTo ignores scale.
        for (int bef = 0; bef < 2; bef++) {
            DynamicObject fin = fins.get(bef);
            assertEquals(rows(bill, bef).get(2).getLong("aft_fincard_id"), fin.getLong("id"));
            assertEquals(21L + bef, fin.getLong("depreuse_id"));
            assertEquals(31L + bef, fin.getLong("assetbook_id"));
            assertEquals(12L, fin.getLong("currency_id"));
            assertEquals(0, new BigDecimal(10000 * (bef + 1)).compareTo(fin.getBigDecimal("originalval")));
            assertEquals(0, new BigDecimal("0.05").compareTo(fin.getBigDecimal("netresidualvalrate")));
        }
    }

    @Test
    void bizTypeBMakesEveryRowNewKeepsGivenIdsAndSubmitOnlyDoesNotAudit() {
        // Business type B turns all three sub rows into cards; submit alone leaves billstatus B.
        DynamicObject bill = SplitCardExample.splitBill(2L, "B", "B-1", "B-2", "B-3");
        // Given ids are kept: real card 500 on both entries and finance card 501. The six distinct
        // finance ids show one per card and entry, and ids that were not given are generated at
        // 1,000,000 or above.
        rows(bill, 0).get(0).set("aft_realcard_id", 500L);
        rows(bill, 1).get(0).set("aft_realcard_id", 500L);
        rows(bill, 0).get(0).set("aft_fincard_id", 501L);
        assertNull(SplitCardExample.run(bill, "submit", true));

        List<DynamicObject> cards = SplitCardExample.newCards(bill);
        assertEquals(3, cards.size());
        Set<Long> finIds = new HashSet<>();
        for (DynamicObject card : cards) {
            assertEquals("B", card.getString("billstatus"));
            card.getDynamicObjectCollection("finentry").forEach(f -> finIds.add(f.getLong("id")));
        }
        assertTrue(trackedCards(2L).contains(500L));
        assertEquals(6, finIds.size());
        assertTrue(finIds.contains(501L));
        assertTrue(rows(bill, 1).get(0).getLong("aft_fincard_id") >= 1_000_000L);
    }

    @Test
    void trialRunLeavesNoCardAndNoLink() {
        DynamicObject bill = SplitCardExample.splitBill(3L, "A", "T-0", "T-1", "T-2");
        // Giving sub row 1 card id 600 with a share row lets the test show that a run without
        // commit removes that share row.
        rows(bill, 0).get(1).set("aft_realcard_id", 600L);
        rows(bill, 1).get(1).set("aft_realcard_id", 600L);
        Seed.save("fa_card_real_share", "id", 1L, "realcard_id", 600L);
        assertNull(SplitCardExample.run(bill, "audit", false));
        assertTrue(SplitCardExample.newCards(bill).isEmpty());
        assertTrue(trackedCards(3L).isEmpty());
        // the numbers the discarded cards took go back to the code rule, and their share rows go
        Set<String> recycled = QueryServiceHelper.query("bos_coderule_recycle", "number", null).stream()
            .map(r -> r.getString("number")).collect(Collectors.toSet());
        assertTrue(recycled.containsAll(Arrays.asList("T-1", "T-2")));
        assertNull(Seed.ref("fa_card_real_share", 1L));
    }

    @Test
    void refusedRowIsReportedByItsRowNumberAndNothingIsLeft() {
        // A null number on the third sub row is reported by its 1-based row number, and nothing is
        // stored or linked.
        DynamicObject bill = SplitCardExample.splitBill(4L, "B", "F-1", "F-2", null);
        assertEquals("拆分后卡片分录行号“3”：“资产编码”不能为空。", SplitCardExample.run(bill, "audit", true));
        assertTrue(SplitCardExample.newCards(bill).isEmpty());
        assertTrue(trackedCards(4L).isEmpty());
    }
}
