/*
 * Tests of the change-bill save job through executeOperate with the example's seeding: the job
 * with its time points and business-date reset, save then submit, the card status on re-save, and
 * the grouping of financial cards by real card.
 */
package kd.fi.fa.opplugin.changebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.example.ChangeBillSaveExample;
import kd.fi.fa.example.Seed;

/**
 * The seed runs once for the class, so every test works on the same stored cards and books. The
 * policy and fin card saved in one test, and the card statuses set by each save, stay in the store
 * for the others.
 */
class FaChangeBillSaveOpTest {

    @BeforeAll
    static void seed() {
        ChangeBillSaveExample.seed();
    }

    /**
     * Builds a bill of org 1 with one original value row per fin card, 12000 to 15000, dated
     * 2026-04-01. The boolean is true only for 112, which the save test treats as the adjusting
     * row whose date is kept.
     */
    private static DynamicObject bill(String changeDate, long... finCardIds) {
        DynamicObject bill = ChangeBillSaveExample.bill(1L, changeDate, 1L);
        for (long finCardId : finCardIds) {
            ChangeBillSaveExample.row(bill, finCardId, "originalval", "12000", "15000", finCardId == 112L, "2026-04-01");
        }
        return bill;
    }

    /**
     * Reloads from the store by primary key, so assertions see what the save persisted and not the
     * bill in memory.
     */
    private static DynamicObject stored(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle("fa_change_dept", new QFilter("id", "=", bill.getPkValue()).toArray());
    }

    /**
     * Reads the real card's bizstatus, which save and submit change.
     */
    private static String status(long realCardId) {
        return Seed.ref("fa_card_real", realCardId).getString("bizstatus");
    }

    @Test
    void saveBuildsEntriesAndMarksCards() {
        DynamicObject bill = bill("2026-03-10", 111L, 112L);
        // A cleared status is filled with A by the save.
        bill.set("billstatus", null);
        OperationResult result = ChangeBillSaveExample.save("save", bill);

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("A", bill.getString("billstatus"));
        // A change of original value gives the value-change detail type.
        assertEquals(BusyTypeDetailEnum.VALUE_CHANGE.getValue(), bill.getString("chtypedetail"));
        DynamicObject stored = stored(bill);
        DynamicObject main = stored.getDynamicObjectCollection("main_changebillentry").get(0);
        DynamicObject other = stored.getDynamicObjectCollection("other_changebillentry").get(0);
        // Card 111 goes to the main entry and 112 to the other entry.
        assertEquals(111L, main.getLong("m_fincard_id"));
        assertEquals(0, main.getBigDecimal("m_aft_originalval").compareTo(new BigDecimal("15000")));
        assertEquals(112L, other.getLong("o_fincard_id"));
        // 111 took effect in the current period: its month's depreciation is taken off; 112 did not.
        assertEquals(1100, main.getInt("m_accumdepre_tp"));
        assertEquals(900, other.getInt("o_accumdepre_tp"));
        // the non-adjusting row moves to the current period's begin, the adjusting one keeps its date
        List<String> rowDates = bill.getDynamicObjectCollection("fieldentry").stream()
                .map(r -> r.getString("bizdate1")).collect(Collectors.toList());
        assertEquals(Arrays.asList("2026-03-01", "2026-04-01"), rowDates);
        assertEquals("2026-03-01", main.getString("m_bizdate"));
        assertEquals("2026-04-01", other.getString("o_bizdate"));
        // The stored field row carries the master id of real card 101.
        assertEquals(101L, stored.getDynamicObjectCollection("fieldentry").get(0).getLong("realcardmasterid"));
        // Both fin cards belong to real card 101, so they are grouped into a single real entry.
        assertEquals(1, stored.getDynamicObjectCollection("realentry").size());
        // Saving marks the changed real card CHG.
        assertEquals("CHG", status(101L));
    }

    @Test
    void timePointsFollowTheCardValidInTheChangeDatePeriod() {
        // A January change date uses the values of the card valid in that period: 10000 for the
        // original value and 1000 for the accumulated depreciation.
        DynamicObject january = bill("2026-01-15", 111L);
        assertTrue(ChangeBillSaveExample.save("save", january).isSuccess());
        DynamicObject main = january.getDynamicObjectCollection("main_changebillentry").get(0);
        assertEquals(10000, main.getInt("m_originalval_tp"));
        assertEquals(1000, main.getInt("m_accumdepre_tp"));

        // A change date outside every seeded period fails the save with the period lookup message.
        OperationResult noPeriod = ChangeBillSaveExample.save("save", bill("2025-06-01", 111L));
        assertFalse(noPeriod.isSuccess());
        assertEquals("期间类型(M)根据记账日期(2025-06-01)找不到期间。", noPeriod.getMessage());

        // Org 3 is given only a book with ismainbook false, so its save fails for lack of a main
        // book.
        Seed.save("bos_org", "id", 3L, "number", "ORG3", "name", "三部");
        Seed.save("fa_assetbook", "id", 31L, "org", Seed.ref("bos_org", 3L), "depreuse", Seed.ref("fa_depreuse", 2L),
                "ismainbook", false, "status", "C", "periodtype", Seed.ref("bd_periodtype", 1L), "curperiod", Seed.ref("bd_period", 203L));
        DynamicObject noMainBook = ChangeBillSaveExample.bill(3L, "2026-03-10", 1L);
        ChangeBillSaveExample.row(noMainBook, 112L, "originalval", "12000", "15000", false, "2026-03-10");
        assertEquals("组织“ORG3”找不到主账簿信息。", ChangeBillSaveExample.save("save", noMainBook).getMessage());
    }

    @Test
    void cardsChangingDifferentFieldsSaveAndSubmit() {
        // category 01 depreciates under the books' system; financial card 111 has an expected usage
        DynamicObject policy = Seed.obj("fa_assetpolicy", "id", 1L, "depresystem", Seed.ref("fa_depresystem", 1L));
        policy.getDynamicObjectCollection("entryentity").addNew().set("assetcat", Seed.ref("fa_assetcat", 1L));
        // Stores 100 as fin card 111's expected usage, which later shows up as its after value.
        DynamicObject fin = Seed.ref("fa_card_fin", 111L);
        fin.set("preusingamount", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[]{policy, fin});
        DynamicObject bill = ChangeBillSaveExample.bill(1L, "2026-03-10", 3L, 4L);
        // Card 111 changes only its name and card 121 only its expected usage, so each main row
        // must be completed from the other card's values.
        ChangeBillSaveExample.row(bill, 111L, "name", "办公楼", "综合楼", false, "2026-03-10");
        ChangeBillSaveExample.row(bill, 121L, "preusingamount", "0", "500", false, "2026-03-10");
        assertTrue(ChangeBillSaveExample.save("save", bill).isSuccess());

        OperationResult submit = ChangeBillSaveExample.save("submit", bill);
        assertTrue(submit.isSuccess(), submit.getMessage());
        // Submit moves the stored bill to status B.
        assertEquals("B", stored(bill).getString("billstatus"));
        DynamicObject row101 = bill.getDynamicObjectCollection("main_changebillentry").get(0);
        DynamicObject row102 = bill.getDynamicObjectCollection("main_changebillentry").get(1);
        // Each main row holds its own change next to its card's unchanged value: 101 gets the new
        // name and its stored 100, and 102 keeps its name and gets 500.
        assertEquals(Arrays.asList("综合楼", "100", "办公楼", "500"), Arrays.asList(row101.getString("m_aft_name"),
                row101.getString("m_aft_preusingamount"), row102.getString("m_aft_name"), row102.getString("m_aft_preusingamount")));
    }

    @Test
    void realCategoryChangeAddsTheFinancialCategoryRows() {
        DynamicObject bill = ChangeBillSaveExample.bill(1L, "2026-03-10", 8L);
        // Changing the category on real card 101's row leads the save to add fin category rows for
        // both of its fin cards, 111 and 112.
        ChangeBillSaveExample.row(bill, 111L, "assetcat", "1", "2", false, "2026-03-10");
        assertTrue(ChangeBillSaveExample.save("save", bill).isSuccess());

        List<String> finRows = bill.getDynamicObjectCollection("fieldentry").stream().filter(r -> r.getString("field").startsWith("fa_card_fin"))
                .map(r -> r.getLong("fincard1_id") + ":" + r.getString("beforevalue") + "->" + r.getString("aftervalue")).collect(Collectors.toList());
        assertEquals(Arrays.asList("111:1->2", "112:1->2"), finRows);
        assertEquals(2L, bill.getDynamicObjectCollection("other_changebillentry").get(0).getLong("o_aft_assetcat_id"));
        // the bill now lists the financial category item, so its rows pass submit
        assertEquals(10L, bill.getDynamicObjectCollection("changeitem").get(1).getLong("fbasedataid_id"));
        OperationResult submit = ChangeBillSaveExample.save("submit", bill);
        assertTrue(submit.isSuccess(), submit.getMessage());
    }

    @Test
    void taxBatchIsStoredWithoutBuildingEntries() {
        DynamicObject bill = bill("2026-03-10", 111L);
        // Switching the row to use 3 makes the bill a tax batch. The save stores it without
        // building main entries and leaves the row's date at 2026-04-01, where the non-tax save
        // above moved 111 to 2026-03-01.
        bill.getDynamicObjectCollection("fieldentry").get(0).set("depreuse1", Seed.ref("fa_depreuse", 3L));
        assertTrue(ChangeBillSaveExample.save("save", bill).isSuccess());
        assertTrue(stored(bill).getDynamicObjectCollection("main_changebillentry").isEmpty());
        assertEquals("2026-04-01", bill.getDynamicObjectCollection("fieldentry").get(0).getString("bizdate1"));
    }

    @Test
    void resavedBillGivesDroppedCardsBackReady() {
        DynamicObject bill = bill("2026-03-10", 111L, 121L);
        assertTrue(ChangeBillSaveExample.save("save", bill).isSuccess());
        assertEquals("CHG", status(101L));
        assertEquals("CHG", status(102L));

        // Dropping card 111's row before the submit sets real card 101 back to READY. Card 102,
        // still on the bill, stays CHG.
        bill.getDynamicObjectCollection("fieldentry").removeIf(r -> r.getLong("fincard1_id") == 111L);
        assertTrue(ChangeBillSaveExample.save("submit", bill).isSuccess());
        assertEquals("READY", status(101L));
        assertEquals("CHG", status(102L));
        assertEquals("B", stored(bill).getString("billstatus"));
    }

    @Test
    void real2FinCardMapGroupsEachFinCardOnceUnderItsFirstRealCard() {
        // The rows hold 111, 112, 111 again and 121. The third row is moved to real card 102, and
        // a fifth row carries real card 102 with no fin card.
        DynamicObject bill = bill("2026-03-10", 111L, 112L, 111L, 121L);
        bill.getDynamicObjectCollection("fieldentry").get(2).set("realcard1", Seed.ref("fa_card_real", 102L));
        bill.getDynamicObjectCollection("fieldentry").addNew().set("realcard1", Seed.ref("fa_card_real", 102L));

        // Calls the method directly on a new instance, without any save.
        Map<Long, List<DynamicObject>> map = new FaChangeBillSaveOp().getReal2FinCardMap(bill);
        // 111 stays only under 101, the first real card it appeared with, so the moved duplicate
        // adds nothing to 102. The row without a fin card adds nothing either, which leaves two
        // keys.
        assertEquals(Arrays.asList(111L, 112L), map.get(101L).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals(Arrays.asList(121L), map.get(102L).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals(2, map.size());
    }
}
