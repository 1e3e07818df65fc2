/*
 * Tests of the conversion job: BizBillToChangeBillConvertPlugin run through the host's hooks as
 * ChangeBillConvertExample plays them. The job, then its branches: the change date moved into an
 * open period, the business date from the policy, the sources recorded without a change, the rule's
 * mappings, the change-empty parameter, the error for an other-book row without a use, and a book
 * that holds no fin card of the card.
 */
package kd.fi.fa.opplugin.botp;

import static java.util.stream.Collectors.toList;
import static kd.fi.fa.example.ChangeBillConvertExample.bill;
import static kd.fi.fa.example.ChangeBillConvertExample.convert;
import static kd.fi.fa.example.ChangeBillConvertExample.rule;
import static kd.fi.fa.example.ChangeBillConvertExample.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.example.Seed;

/**
 * Each test seeds its own org (1 to 11) so that seeded data of one test does not reach another.
 * The rows helper writes each field row as one string, so a whole conversion result can be
 * compared in one assertion.
 */
class BizBillToChangeBillConvertPluginTest {

    @Test
    void convertsChangeApplyIntoChangeBill() {
        seed(1L, 203L, 202L, 1);
        // The source bill's audit date is 2026-01-15, its after original value is 12000 and its
        // after department is 902. The seeded card holds 10000 and 901.
        DynamicObject bill = convert("fa_change_apply", bill(1L, Seed.date("2026-01-15"), "12000", 902L), rule());
        // The January date lies before the open period and is moved to that period's begin.
        assertEquals("2026-03-01", bill.getString("changedate"));
        assertEquals(2, bill.getDynamicObjectCollection("changeitem").size());
        // The real card's department row appears once, under use 1. The original value is recorded
        // per book: use 1 dated 2026-03-01 and use 2 dated 2026-04-01.
        assertEquals(Arrays.asList("fa_card_fin.originalval 10000 12000 1 2026-03-01", "fa_card_real.headusedept 901 902 1 2026-03-01",
                "fa_card_fin.originalval 10000 12000 2 2026-04-01"), rows(bill));
        // The fin card ids are sorted before the comparison, so the order within finentry is not
        // part of what is tested. Real card 101 carries both of its fin cards, 110 and 111.
        assertEquals(Arrays.asList("101 [110, 111]"), bill.getDynamicObjectCollection("realentry").stream()
                .map(r -> r.getLong("realcard_id") + " " + r.getDynamicObjectCollection("finentry").stream()
                        .map(f -> f.getLong("fincard_id")).sorted().collect(toList())).collect(toList()));
    }

    @Test
    void changeDateMovesIntoAnOpenPeriod() {
        seed(2L, 203L, 202L, 1);
        // A date before the open period is raised to 2026-03-01. A date inside it, 2026-03-20, is
        // kept.
        assertEquals("2026-03-01", changeDate("fa_change_apply", 2L, Seed.date("2026-02-28")));
        assertEquals("2026-03-20", changeDate("fa_change_apply", 2L, Seed.date("2026-03-20")));
        // Without an audit date, the transfer bill still ends on 2026-03-01 under this seed.
        assertEquals("2026-03-01", changeDate("fa_asset_transfer", 2L, null));
        // The same periods seeded with 0L in place of 202L. Here a later date, 2026-05-20, is
        // kept, and an absent date gives the period end.
        seed(3L, 203L, 0L, 1);
        assertEquals("2026-03-01", changeDate("fa_change_apply", 3L, Seed.date("2026-01-15")));
        assertEquals("2026-05-20", changeDate("fa_change_apply", 3L, Seed.date("2026-05-20")));
        // no date: today, here after the current period, is clamped to its end
        assertEquals("2026-03-31", changeDate("fa_asset_transfer", 3L, null));
        // a bill without a change type is left as mapped
        DynamicObject untyped = bill(3L, Seed.date("2026-01-15"), "12000", 902L);
        // With no change type the mapped date 2026-01-15 stays and no field rows are built.
        untyped.set("changetype", null);
        assertEquals("2026-01-15", convert("fa_change_apply", untyped, rule()).getString("changedate"));
        assertTrue(untyped.getDynamicObjectCollection("fieldentry").isEmpty());
    }

    @Test
    void businessDateFollowsPolicyUnlessGiven() {
        seed(4L, 212L, 0L, 1);
        // no next period: the other book (no policy) takes the current period's begin
        assertEquals(Arrays.asList("fa_card_fin.originalval 10000 12000 1 2026-12-01", "fa_card_fin.originalval 10000 12000 2 2026-12-01"),
                rows(convert("fa_change_apply", bill(4L, Seed.date("2026-12-05"), "12000", 901L), rule())));
        // Setting m_bizdate on the main entry overrides only the main row's date, 2026-03-15. The
        // other book's row keeps 2026-04-01.
        seed(5L, 203L, 0L, 1);
        DynamicObject bill = bill(5L, Seed.date("2026-03-05"), "12000", 901L);
        bill.getDynamicObjectCollection("main_changebillentry").get(0).set("m_bizdate", Seed.date("2026-03-15"));
        assertEquals(Arrays.asList("fa_card_fin.originalval 10000 12000 1 2026-03-15", "fa_card_fin.originalval 10000 12000 2 2026-04-01"),
                rows(convert("fa_change_apply", bill, rule())));
    }

    @Test
    void unchangedBooksAreRecordedOnlyForDrawbackTransferAndRequisition() {
        seed(6L, 203L, 0L, 1);
        // The after values equal the card's own (10000 and 901), so an apply bill records neither
        // field rows nor real entries.
        DynamicObject apply = convert("fa_change_apply", bill(6L, Seed.date("2026-03-02"), "10000", 901L), rule());
        assertTrue(apply.getDynamicObjectCollection("fieldentry").isEmpty());
        assertTrue(apply.getDynamicObjectCollection("realentry").isEmpty());
        // The same unchanged values on a requisition still give three rows.
        assertEquals(3, rows(convert("fa_asset_requisition", bill(6L, null, "10000", 901L), rule())).size());
        // a book with a change records only that change; a book without records its items
        DynamicObject drawback = convert("fa_asset_drawback", bill(6L, null, "10000", 902L), rule());
        // The drawback changes only the department. The main book records just that change, while
        // the other book records its original value unchanged, 10000 to 10000.
        assertEquals(Arrays.asList("fa_card_real.headusedept 901 902 1 2026-03-01", "fa_card_fin.originalval 10000 10000 2 2026-04-01"),
                rows(drawback));
        assertEquals(1, drawback.getDynamicObjectCollection("realentry").size());
    }

    @Test
    void ruleMappingDecidesItemsAndBeforeValues() {
        seed(7L, 203L, 0L, 1);
        // an invalid mapping of the after column drops the item in that entry
        assertEquals(Arrays.asList("fa_card_real.headusedept 901 902 1 2026-03-01", "fa_card_fin.originalval 10000 12000 2 2026-04-01"),
                rows(convert("fa_change_apply", bill(7L, Seed.date("2026-03-02"), "12000", 902L), rule(new FieldMapItem("m_aft_originalval", false)))));
        // a valid mapping of the before column takes the mapped value; else the card's is written in
        DynamicObject bill = bill(7L, Seed.date("2026-03-02"), "12000", 901L);
        // Before value 11000 is given in the main entry, while the card holds 10000.
        bill.getDynamicObjectCollection("main_changebillentry").get(0).set("m_bef_originalval", new BigDecimal("11000"));
        convert("fa_change_apply", bill, rule(new FieldMapItem("m_bef_originalval", true)));
        // With a valid before mapping the main row takes 11000. The other book's row keeps the
        // card's 10000.
        assertEquals(Arrays.asList("fa_card_fin.originalval 11000 12000 1 2026-03-01", "fa_card_fin.originalval 10000 12000 2 2026-04-01"),
                rows(bill));
        // compareTo is used so a different scale of 10000 still counts as equal.
        assertEquals(0, new BigDecimal("10000").compareTo(bill.getDynamicObjectCollection("other_changebillentry").get(0)
                .getBigDecimal("o_bef_originalval")));
    }

    @Test
    void emptiedValueIsAChangeOnlyWithChangeEmptyParameter() {
        seed(9L, 203L, 0L, 1);
        seed(10L, 203L, 0L, 1);
        // changeEmpty is stored only for org 9, so org 10 serves as the case without the
        // parameter.
        Seed.save("fa_sysparam", "id", 9L, "org", Seed.ref("bos_org", 9L), "paramkey", "changeEmpty", "paramvalue", "true");
        // Passing 0L as department leaves the after value null. With the parameter, clearing 901
        // is a change. Without it, org 10 records no rows.
        assertEquals(Arrays.asList("fa_card_real.headusedept 901 null 1 2026-03-01"),
                rows(convert("fa_change_apply", bill(9L, Seed.date("2026-03-02"), "10000", 0L), rule())));
        assertTrue(rows(convert("fa_change_apply", bill(10L, Seed.date("2026-03-02"), "10000", 0L), rule())).isEmpty());
    }

    @Test
    void otherRowNeedsItsUseWhenOrgHasSeveralOtherBooks() {
        // The last seed argument is 2 here, giving the case the test name and the expected message
        // describe.
        seed(8L, 203L, 0L, 2);
        KDBizException e = assertThrows(KDBizException.class,
                () -> convert("fa_change_apply", bill(8L, Seed.date("2026-03-02"), "12000", 901L), rule()));
        assertEquals("当前组织存在多个副账簿，但资产变更单变更详细-副账簿分录缺少折旧用途字段，无法转换。", e.getMessage());
        DynamicObject bill = bill(8L, Seed.date("2026-03-02"), "12000", 901L);
        // Naming use 3 on the other entry lets the conversion go on, and the other book's row is
        // recorded under use 3.
        bill.getDynamicObjectCollection("other_changebillentry").get(0).set("o_depreuse", Seed.ref("fa_depreuse", 3L));
        assertEquals(Arrays.asList("fa_card_fin.originalval 10000 12000 1 2026-03-01", "fa_card_fin.originalval 10000 12000 3 2026-04-01"),
                rows(convert("fa_change_apply", bill, rule())));
    }

    @Test
    void bookWithoutTheCardsFinCardIsSkipped() {
        seed(11L, 203L, 0L, 1);
        // Removing fin card 1111 leaves one book without a fin card of the real card. That book's
        // row and its finentry are then skipped rather than failing.
        DeleteServiceHelper.delete("fa_card_fin", new QFilter("id", "=", 1111L).toArray());
        DynamicObject bill = convert("fa_change_apply", bill(11L, Seed.date("2026-03-02"), "12000", 901L), rule());
        assertEquals(Arrays.asList("fa_card_fin.originalval 10000 12000 1 2026-03-01"), rows(bill));
        assertEquals(1, bill.getDynamicObjectCollection("realentry").get(0).getDynamicObjectCollection("finentry").size());
    }

    /**
     * Converts a bill from the given source for the org, with after values 12000 and 901, and
     * returns only the resulting change date.
     */
    private static String changeDate(String source, long org, Date auditDate) {
        return convert(source, bill(org, auditDate, "12000", 901L), rule()).getString("changedate");
    }

    /** Each field row as "field before after use-id business-date". */
    private static List<String> rows(DynamicObject bill) {
        // A null value prints as "null", which lets the emptied-value test assert a cleared after
        // value.
        return bill.getDynamicObjectCollection("fieldentry").stream().map(r -> r.getString("field") + " " + r.get("beforevalue") + " "
                + r.get("aftervalue") + " " + r.getLong("depreuse1_id") + " " + r.getString("bizdate1")).collect(toList());
    }
}
