/*
 * Tests of the lease push job through the host operation pushchangebill, on the example's seeding:
 * the job end to end, then its branches (dropped items, groups and adjust flag, change type,
 * partial termination, each refusal, the rollback).
 */
package kd.fi.fa.opplugin.lease;

import static kd.fi.fa.example.LeaseChangePushExample.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.example.Seed;

/**
 * Each test seeds its own contract and lease bill under distinct ids on top of seedBase, so the
 * tests share the base data but not their rows.
 */
class FaLeaseChangeBillPushOpTest {

    @BeforeAll
    static void seed() {
        seedBase();
    }

    /** Change bills of a lease bill by change type number. */
    private static Map<String, DynamicObject> byType(long leaseBillId) {
        // Keyed by change type number, so two bills of one type would overwrite each other; the
        // size checks count distinct types.
        Map<String, DynamicObject> bills = new HashMap<>();
        changeBills(leaseBillId).forEach(b -> bills.put(b.getString("changetype.number"), b));
        return bills;
    }

    private static Map<String, String> rows(DynamicObject bill) {
        // Maps each field to its after value; if a field appears on two rows, the later row wins.
        Map<String, String> rows = new HashMap<>();
        bill.getDynamicObjectCollection("fieldentry").forEach(r -> rows.put(r.getString("field"), r.getString("aftervalue")));
        return rows;
    }

    private static DynamicObject fin(DynamicObject bill) {
        // Reads the first finance row of the first real row, so it assumes one card per bill.
        return bill.getDynamicObjectCollection("realentry").get(0).getDynamicObjectCollection("finentry").get(0);
    }

    private static String messages(OperationResult result) {
        // String.valueOf turns a null message into the text "null" rather than failing; infos are
        // appended without separators, which is enough for contains checks.
        StringBuilder sb = new StringBuilder(String.valueOf(result.getMessage()));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(info.getMessage());
        }
        return sb.toString();
    }

    @Test
    void pushBuildsSubmitsAndAuditsOneChangeBillPerGroup() {
        seedContract(1000, 1100, 36, "1");
        // Changing payment rules, lease end date and using department yields two change bills of
        // types 0002 and 0005.
        leaseBill(CHANGE, 100, 1000, "payruleentryentity", "leaseenddate", "usedept");
        assertTrue(push(CHANGE, 100L).isSuccess());

        Map<String, DynamicObject> bills = byType(100);
        DynamicObject value = bills.get("0002");
        DynamicObject dept = bills.get("0005");
        assertEquals(2, bills.size());
        assertEquals("C", value.getString("billstatus"));
        assertEquals("C", dept.getString("billstatus"));
        assertEquals("4", value.getString("sourcetype"));
        assertEquals(Seed.date("2026-12-15"), value.getDate("changedate"));
        // leasedebtorigin is unchanged (1200) and the lease end date item keeps 36 months: no rows
        Map<String, String> valueRows = rows(value);
        // Only three rows remain on the value bill, among them originalval 1100 and
        // noconfirmfincost 250.
        assertEquals(3, valueRows.size());
        assertEquals("1100", valueRows.get("fa_card_fin.originalval"));
        assertEquals("250", valueRows.get("fa_card_fin.noconfirmfincost"));
        assertEquals("104", rows(dept).get("fa_card_real.headusedept"));
        // The adjust flag is 1 on the value bill and 0 on the department bill.
        assertEquals("1", fin(value).getString("isadjustdepre"));
        assertEquals("0", fin(dept).getString("isadjustdepre"));
        // The value bill's audit time is at least 1000 ms after the department bill's.
        assertTrue(value.getDate("auditdate").getTime() - dept.getDate("auditdate").getTime() >= 1000L);
        // After a successful push the lease bill's pushstatus is C, there are two link rows, and
        // real card 1003 is in CHG.
        assertEquals("C", Seed.ref(CHANGE, 100L).getString("pushstatus"));
        assertEquals(2, links(100));
        assertEquals("CHG", Seed.ref("fa_card_real", 1003L).getString("bizstatus"));
    }

    @Test
    void depreciationGroupWithoutOriginalValueTakesTheTypeHoldingItsItemsAndDowngradesOnInitialDate() {
        seedContract(1100, 1000, 48, "1");
        leaseBill(CHANGE, 110, 1100, "payruleentryentity", "leaseenddate");
        // With this effective date the single bill is of type 0007, carries preusingamount 48 (the
        // contract's months), and has its adjust flag lowered to 0.
        update(CHANGE, 110, "effectivedate", Seed.date("2026-01-01"));
        assertTrue(push(CHANGE, 110L).isSuccess());

        Map<String, DynamicObject> bills = byType(110);
        assertEquals(1, bills.size());
        DynamicObject changeBill = bills.get("0007");
        assertEquals("48", rows(changeBill).get("fa_card_fin.preusingamount"));
        assertEquals("0", fin(changeBill).getString("isadjustdepre"));
    }

    @Test
    void partialTerminationAddsValueItemsAndMapsFields() {
        seedContract(1200, 1000, 36, "51");
        // Partial termination gives one bill of type 0002 with sourcetype 8, the lease bill's
        // number as billno, two rows, and every business date one day after the effective date.
        leaseBill(PART_TER, 120, 1200);
        update(PART_TER, 120, "effectivedate", Seed.date("2026-01-01"));
        assertTrue(push(PART_TER, 120L).isSuccess());

        Map<String, DynamicObject> bills = byType(120);
        DynamicObject changeBill = bills.get("0002");
        assertEquals(1, bills.size());
        assertEquals("8", changeBill.getString("sourcetype"));
        assertEquals("部分终止转入", changeBill.getString("remark"));
        assertEquals("LC-120", changeBill.getString("billno"));
        assertEquals(Seed.date("2026-12-15"), changeBill.getDate("changedate"));
        assertEquals(2, rows(changeBill).size());
        assertEquals("1", fin(changeBill).getString("isadjustdepre"));
        assertEquals(Seed.date("2026-01-02"), fin(changeBill).getDate("bizdate"));
        changeBill.getDynamicObjectCollection("fieldentry").forEach(r -> assertEquals(Seed.date("2026-01-02"), r.getDate("bizdate1")));
    }

    /**
     * Seeds a contract with the given months and a lease bill whose id is the contract id divided
     * by 10 (2000 gives 200). It breaks one precondition through prepare, then expects a failed
     * push, the message fragment, and no change bill left behind.
     */
    private static void refused(long contract, int aftMonths, Runnable prepare, String message, String... items) {
        seedContract(contract, 1100, aftMonths, "1");
        long billId = contract / 10;
        leaseBill(CHANGE, billId, contract, items);
        prepare.run();
        OperationResult result = push(CHANGE, billId);
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains(message), messages(result));
        assertTrue(changeBills(billId).isEmpty());
    }

    @Test
    void refusals() {
        // Extra lease items 60 to 64 and two mappings, used only by the discountrate,
        // leasestartdate and leaseterm refusals below.
        item(60, "discountrate", "fa_lease_contract");
        item(61, "leasestartdate", "fa_lease_contract");
        item(62, "finaccountdate", "fa_card_fin");
        item(63, "leaseterm", "fa_lease_contract");
        item(64, "capitdate", "fa_card_fin");
        map("leasestartdate", "finaccountdate");
        map("leaseterm", "capitdate");
        // In order: an unaudited lease bill, a repeated push, an unchanged value, an unmapped
        // item, and a mapped field that is not on the change bill.
        refused(2000, 36, () -> update(CHANGE, 200, "billstatus", "A"), "编号“LC-200”未审核", "payruleentryentity");
        refused(2100, 36, () -> update(CHANGE, 210, "pushstatus", "C"), "不能重复下推", "payruleentryentity");
        refused(2200, 36, () -> { }, "变更前后的值未发生变化", "leaseenddate");
        refused(2300, 36, () -> { }, "租赁变更项对应的资产变更项不存在", "discountrate");
        refused(2400, 36, () -> { }, "资产变更单上不存在“财务入账日期”", "leasestartdate");
        // Removing the tracker rows whose source is contract 2500 leaves the push without a real
        // card.
        refused(2500, 36, () -> DeleteServiceHelper.delete("botp_billtracker", new QFilter[] {new QFilter("sbillid", QCP.equals, 2500L)}),
                "实物卡片不存在", "payruleentryentity");
        // A card already in CHG, a second finance card under the same real card master, and an
        // unaudited finance card each stop the push.
        refused(2600, 36, () -> update("fa_card_real", 2603, "bizstatus", "CHG"), "不是就绪状态", "payruleentryentity");
        refused(2700, 36, () -> Seed.save("fa_card_fin", "id", 2705L, "realcardmasterid", 2703L, "endperiod", 99999999999L, "billstatus", "C"),
                "财务卡片不唯一", "payruleentryentity");
        refused(2800, 36, () -> update("fa_card_fin", 2804, "billstatus", "A"), "未审核，不需要下推", "payruleentryentity");
        refused(2900, 36, () -> { }, "租赁变更项目在资产变更类型中不存在", "leaseterm");
        // A months value of -1 lets the bill be built but makes its submit fail, and the empty
        // check shows the built bill is not kept.
        refused(3000, -1, () -> { }, "提交资产变更单失败。", "leaseenddate");
    }

    @Test
    void failedBatchRollsBackChangeBillsAndLinkRows() {
        seedContract(4000, 1100, 36, "1");
        seedContract(4100, 1100, 36, "1");
        // Only the second contract's finance card is made unaudited, so the first lease bill's
        // work must be undone when the batch fails.
        update("fa_card_fin", 4104, "billstatus", "A");
        leaseBill(CHANGE, 400, 4000, "payruleentryentity");
        leaseBill(CHANGE, 410, 4100, "payruleentryentity");

        assertFalse(push(CHANGE, 400L, 410L).isSuccess());
        // The first bill leaves no change bills, no links, a READY card and a pushstatus other
        // than C.
        assertTrue(changeBills(400).isEmpty());
        assertEquals(0, links(400));
        assertEquals("READY", Seed.ref("fa_card_real", 4003L).getString("bizstatus"));
        assertNotEquals("C", Seed.ref(CHANGE, 400L).getString("pushstatus"));
    }
}
