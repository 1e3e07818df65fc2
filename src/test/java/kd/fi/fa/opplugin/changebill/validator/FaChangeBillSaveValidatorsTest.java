/*
 * Tests of the fifteen validators that the change-bill save job registers, each refusing one case,
 * through executeOperate with the example's seeding; one bill per validator family.
 */
package kd.fi.fa.opplugin.changebill.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.example.ChangeBillSaveExample;
import kd.fi.fa.example.Seed;

class FaChangeBillSaveValidatorsTest {

    private static final long[] ALL_ITEMS = {1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L};

    @BeforeAll
    static void seed() {
        ChangeBillSaveExample.seed();
        Seed.save("fa_card_real", "id", 109L, "masterid", 109L, "number", "FA-109", "bizstatus", "CLR");
    }

    private static DynamicObject row(DynamicObject bill, long finCardId, String item, String before, String after) {
        return ChangeBillSaveExample.row(bill, finCardId, item, before, after, false, "2026-03-10");
    }

    /** Saves the bill and checks that it is refused with a message holding each fragment. */
    private static void assertRefused(DynamicObject bill, String... fragments) {
        OperationResult result = ChangeBillSaveExample.save("save", bill);
        assertFalse(result.isSuccess());
        List<String> messages = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
        for (String fragment : fragments) {
            assertTrue(messages.stream().anyMatch(m -> m.contains(fragment)), fragment + " not in " + messages);
        }
    }

    @Test
    void billRules() {
        DynamicObject bill = ChangeBillSaveExample.bill(2L, "2026-03-10", ALL_ITEMS);
        bill.set("billstatus", "C");
        row(bill, 111L, "originalval", "12000", "13000");
        assertRefused(bill, "组织“分部”没有可用的资产账簿。", "只有暂存状态的资产变更单才能保存或提交。");
    }

    @Test
    void cardStateRules() {
        DynamicObject bill = ChangeBillSaveExample.bill(1L, "2026-03-10", ALL_ITEMS);
        row(bill, 111L, "originalval", "12000", "13000").set("realcard1", Seed.ref("fa_card_real", 109L));
        row(bill, 112L, "originalval", "999", "13000");
        row(bill, 111L, "assetcat", "1", "2");
        row(bill, 111L, "assetunit", "1", "2");
        assertRefused(bill, "资产编码“FA-109”的实物卡片已清理，不能变更。",
                "变更字段第2行：变更字段“fa_card_fin.originalval”的变更前值与卡片当前值不一致",
                "资产类别与资产类别（财务）必须保持一致", "变更字段第4行：变更后的资产组织没有可用的资产账簿。");
    }

    @Test
    void valueRules() {
        DynamicObject bill = ChangeBillSaveExample.bill(1L, "2026-03-10", ALL_ITEMS);
        row(bill, 111L, "preusingamount", "0", "-5");
        row(bill, 111L, "depremethod", "1", "2");
        row(bill, 121L, "accumdepre", "1200", "20000");
        row(bill, 111L, "capitdate", "", "2026-05-01");
        row(bill, 111L, "originalval", "12000", "");
        FaChangeBillUtil.addField2ChangeEntry(bill, Seed.ref("fa_assetbook", 11L));
        assertRefused(bill, "变更字段第1行：变更后的预计使用工作量不能小于0。",
                "变更字段第2行：折旧方法变更为工作量法时，预计使用工作量必须大于0且工作量单位不能为空。",
                "变更字段第3行：变更后的累计折旧20000不能大于原值12000。",
                "变更后的资本化日期“2026-05-01”必须早于财务入账日期“2026-01-01”。",
                "“主账簿”存在必录字段“originalval”变更为空，所在行号：1。");
    }

    @Test
    void fieldRules() {
        DynamicObject bill = ChangeBillSaveExample.bill(1L, "2026-03-10", 1L, 3L, 6L);
        row(bill, 111L, "decval", "0", "5");
        row(bill, 111L, "leasedebtorigin", "", "100");
        row(bill, 111L, "name", "办公楼", "A");
        row(bill, 112L, "name", "办公楼", "B");
        row(bill, 111L, "originalval", "12000", "13000").set("depreuse1", Seed.ref("fa_depreuse", 3L));
        assertRefused(bill, "变更字段第1行：变更字段“fa_card_fin.decval”不在单据的变更项目中。",
                "变更字段第2行：租赁负债及未确认融资费用只能由租赁变更生成的资产变更单变更。",
                "资产编码“FA-101”的变更字段“fa_card_real.name”在各折旧用途下的变更后值必须一致。",
                "变更字段第5行：折旧用途“税务”为税务折旧用途，不能在资产变更单中变更。");
    }
}
