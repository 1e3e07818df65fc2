/*
 * Start of the split job, playing its caller: seeds a source real card with two financial cards,
 * fills a split bill of three after-split rows and turns it into asset cards with audit and
 * commit; then a trial run, and a bill whose third row has no number.
 */
package kd.fi.fa.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.assetsplit.FaSplitBillAndCardHelper;
import kd.fi.fa.opplugin.split.FaSplitCardBillAssetCardOp;
import kd.fi.fa.opplugin.split.FaSplitCardBillFieldFillUtils;

public class SplitCardExample {

    public static void main(String[] args) {
        seedSourceCard();
        DynamicObject bill = splitBill(1L, "A", "ZC-100", "ZC-100-1", "ZC-100-2");
        System.out.println("审核入库: " + run(bill, "audit", true));
        for (DynamicObject card : newCards(bill)) {
            System.out.println("  卡片 " + card.getPkValue() + " " + card.getString("number") + " "
                + card.getString("name") + " 状态 " + card.getString("billstatus") + "/" + card.getString("bizstatus"));
            for (DynamicObject fin : card.getDynamicObjectCollection("finentry")) {
                System.out.println("    财务 " + fin.getPkValue() + " " + fin.getString("depreuse.name")
                    + " 原值 " + fin.getBigDecimal("originalval") + " 净残值率 " + fin.getBigDecimal("netresidualvalrate"));
            }
        }
        for (DynamicObject link : QueryServiceHelper.query("botp_billtracker", "sbillid, tbillid",
            new QFilter("sbillid", QCP.equals, 1L).toArray())) {
            System.out.println("  关联 拆分单 " + link.getLong("sbillid") + " -> 卡片 " + link.getLong("tbillid"));
        }

        DynamicObject trial = splitBill(2L, "B", "ZC-100-4", "ZC-100-5", "ZC-100-6");
        System.out.println("试算（不入库）: " + run(trial, "audit", false) + "，留下卡片 " + newCards(trial).size());

        DynamicObject refused = splitBill(3L, "B", "ZC-100-7", "ZC-100-8", null);
        System.out.println("缺编码: " + run(refused, "audit", true) + "，留下卡片 " + newCards(refused).size()
            + "，关联 " + QueryServiceHelper.query("botp_billtracker", "tbillid",
                new QFilter("sbillid", QCP.equals, 3L).toArray()).size());
    }

    /** Fills the bill's rows, then runs the split job as its caller does. */
    public static String run(DynamicObject bill, String operationKey, boolean isCommit) {
        FaSplitCardBillFieldFillUtils.processAftEntryFields(bill);
        return new FaSplitCardBillAssetCardOp(operationKey, isCommit, new FaSplitBillAndCardHelper())
            .splitConvertCardProcess(bill);
    }

    /** The stored asset cards of the bill's new after-split rows. */
    public static List<DynamicObject> newCards(DynamicObject bill) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject aft : bill.getDynamicObjectCollection("assetsplitentry").get(0)
            .getDynamicObjectCollection("subassetsplitentry")) {
            if (aft.getLong("aft_realcard_id") != 0) {
                ids.add(aft.getLong("aft_realcard_id"));
            }
        }
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(ids.toArray(), "fa_asset_card").values());
    }

    /**
     * Real card 100 (org 1, asset unit 19, initial card) with financial cards 201 (main book) and 202
     * (tax book); the cards hold their references by id, as rows from the store do.
     */
    public static void seedSourceCard() {
        DynamicObject org = Seed.save("bos_org", "id", 1L, "name", "总部");
        Seed.save("bos_org", "id", 19L, "name", "资产部");
        Seed.save("fa_assetcat", "id", 11L, "number", "01", "longnumber", "01", "name", "机器设备");
        Seed.save("bd_currency", "id", 12L, "name", "人民币");
        Seed.save("fa_depremethod", "id", 13L, "name", "平均年限法", "type", "1");
        Seed.save("fa_card_real", "id", 100L, "number", "ZC-100", "name", "数控机床",
            "assetcat_id", 11L, "org_id", 1L, "assetunit_id", 19L, "initialcard", true, "bizstatus", "READY", "masterid", 100L);
        for (int i = 1; i <= 2; i++) {
            DynamicObject use = Seed.save("fa_depreuse", "id", 20L + i, "name", i == 1 ? "会计折旧" : "税务折旧",
                "istaxdepre", i == 2);
            Seed.save("fa_assetbook", "id", 30L + i, "org", org, "depreuse", use, "ismainbook", i == 1);
            Seed.save("fa_card_fin", "id", 200L + i, "realcardmasterid", 100L, "assetbook_id", 30L + i,
                "depreuse_id", 20L + i, "currency_id", 12L, "basecurrency_id", 12L, "assetcat_id", 11L, "isdepre", true,
                "netresidualvalrate", new BigDecimal("0.05"), "depremethod_id", 13L,
                "originalval", new BigDecimal(30000 * i), "accumdepre", new BigDecimal(3000 * i));
        }
    }

    /**
     * A split bill of real card 100 into one after-split row per number under each financial card;
     * unless biztype is B the first row is the source card. Each row takes a third of the values.
     */
    public static DynamicObject splitBill(long id, String bizType, String... numbers) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_assetsplitbill"));
        bill.set("id", id);
        bill.set("split_realcard", Seed.ref("fa_card_real", 100L));
        bill.set("biztype", bizType);
        bill.set("splitqty", numbers.length);
        for (long finId = 201L; finId <= 202L; finId++) {
            DynamicObject bef = bill.getDynamicObjectCollection("assetsplitentry").addNew();
            DynamicObject finCard = Seed.ref("fa_card_fin", finId);
            bef.set("bef_fincard", finCard);
            for (int k = 0; k < numbers.length; k++) {
                DynamicObject aft = bef.getDynamicObjectCollection("subassetsplitentry").addNew();
                aft.set("issourcecard", k == 0 && !"B".equals(bizType));
                aft.set("aft_number", numbers[k]);
                aft.set("aft_name", "数控机床-" + (k + 1));
                aft.set("aft_assetcat", finCard.get("assetcat"));
                aft.set("aft_originalval", finCard.getBigDecimal("originalval").divide(new BigDecimal(3)));
                aft.set("aft_accumdepre", finCard.getBigDecimal("accumdepre").divide(new BigDecimal(3)));
            }
        }
        return bill;
    }
}
