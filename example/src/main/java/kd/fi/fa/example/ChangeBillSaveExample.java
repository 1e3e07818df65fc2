/*
 * The change-bill save job as the host runs it: executeOperate("save", "fa_change_dept", ...) with
 * FaChangeBillSaveOp registered in the schema. Seeds org 1 with a main book (use 1) and an other
 * book (use 2) in March 2026 of depreciation system 1, org 2 without books, the 2026 periods, real
 * card 101 (financial cards 111 and 112, and 110, the January version of 111) and real card 102
 * (financial card 121), change items and the org's parameters. Saves a bill whose rows change the
 * original value and the name on both books and prints the book entries with their time points and
 * the card status; then saves a bill whose accumulated depreciation exceeds the original value and
 * prints the messages.
 */
package kd.fi.fa.example;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.opplugin.changebill.FaChangeBillSaveOp;

public class ChangeBillSaveExample {

    /** The change items: number and card form, ids 1 to 9 in this order. */
    static final String[][] ITEMS = {{"originalval", "fa_card_fin"}, {"accumdepre", "fa_card_fin"}, {"name", "fa_card_real"},
            {"preusingamount", "fa_card_fin"}, {"depremethod", "fa_card_fin"}, {"leasedebtorigin", "fa_card_fin"},
            {"assetunit", "fa_card_real"}, {"assetcat", "fa_card_real"}, {"capitdate", "fa_card_fin"}};

    public static void main(String[] args) {
        seed();
        DynamicObject bill = bill(1L, "2026-03-10", 1L, 3L);
        row(bill, 111L, "originalval", "12000", "15000", false, "2026-03-20");
        row(bill, 112L, "originalval", "12000", "15000", true, "2026-04-01");
        row(bill, 111L, "name", "办公楼", "综合楼", false, "2026-03-20");
        row(bill, 112L, "name", "办公楼", "综合楼", false, "2026-03-20");
        OperationResult result = save("save", bill);
        System.out.println("== save: " + result.isSuccess() + ", bill status " + bill.getString("billstatus")
                + ", change type detail " + bill.getString("chtypedetail"));
        for (String prefix : new String[]{"m_", "o_"}) {
            for (DynamicObject r : bill.getDynamicObjectCollection(prefix.equals("m_") ? "main_changebillentry" : "other_changebillentry")) {
                System.out.printf("%s book row: fin card %s, use %s, effective %s, original value %s -> %s, time point original"
                        + " value %s, accumulated depreciation %s, impairment %s%n", prefix.equals("m_") ? "main" : "other",
                        r.getString(prefix + "fincard.id"), r.getString(prefix + "depreuse.name"), r.getString(prefix + "bizdate"),
                        r.get(prefix + "bef_originalval"), r.get(prefix + "aft_originalval"), r.get(prefix + "originalval_tp"),
                        r.get(prefix + "accumdepre_tp"), r.get(prefix + "decval_tp"));
            }
        }
        DynamicObject main = bill.getDynamicObjectCollection("main_changebillentry").get(0);
        System.out.println("main book row name: " + main.get("m_bef_name") + " -> " + main.get("m_aft_name"));
        System.out.println("real card 101 status: " + Seed.ref("fa_card_real", 101L).getString("bizstatus"));

        System.out.println("== accumulated depreciation 20000 on a card of original value 12000");
        DynamicObject wrong = bill(1L, "2026-03-10", 2L);
        row(wrong, 121L, "accumdepre", "1200", "20000", false, "2026-03-10");
        result = save("save", wrong);
        System.out.println("save: " + result.isSuccess());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("  " + info.getMessage());
        }
    }

    public static void seed() {
        DynamicObject periodType = Seed.monthlyPeriods2026();
        DynamicObject org = Seed.save("bos_org", "id", 1L, "number", "ORG1", "name", "总部");
        Seed.save("bos_org", "id", 2L, "number", "ORG2", "name", "分部");
        DynamicObject currency = Seed.save("bd_currency", "id", 1L, "number", "CNY");
        DynamicObject cat = Seed.save("fa_assetcat", "id", 1L, "number", "01", "longnumber", "01", "name", "房屋");
        Seed.save("fa_assetcat", "id", 2L, "number", "02", "longnumber", "02", "name", "设备");
        DynamicObject method = Seed.save("fa_depremethod", "id", 1L, "name", "平均年限法", "type", "1");
        Seed.save("fa_depremethod", "id", 2L, "name", "工作量法", "type", "4");
        for (long u = 1; u <= 3; u++) {
            Seed.save("fa_depreuse", "id", u, "name", u == 1 ? "会计" : u == 2 ? "管理" : "税务", "istaxdepre", u == 3);
        }
        DynamicObject depreSystem = Seed.save("fa_depresystem", "id", 1L);
        for (long u = 1; u <= 2; u++) {
            Seed.save("fa_assetbook", "id", 10 + u, "org", org, "depreuse", Seed.ref("fa_depreuse", u), "ismainbook", u == 1,
                    "status", "C", "periodtype", periodType, "curperiod", Seed.ref("bd_period", 203L), "depresystem", depreSystem);
        }
        for (int i = 0; i < ITEMS.length; i++) {
            Seed.save("fa_change_item", "id", i + 1L, "number", ITEMS[i][0], "topic", ITEMS[i][1], "name", ITEMS[i][0]);
        }
        // the financial category item, which a save lists on bills whose real category change it follows
        Seed.save("fa_change_item", "id", 10L, "number", "assetcat", "topic", "fa_card_fin", "name", "assetcat");
        Seed.save("fa_sysparam", "id", 1L, "org", org, "paramkey", "changeEmpty", "paramvalue", "true");
        Seed.save("fa_sysparam", "id", 2L, "org", org, "paramkey", "allowAssetCatDifferent", "paramvalue", "false");
        for (long real = 101; real <= 102; real++) {
            Seed.save("fa_card_real", "id", real, "masterid", real, "number", "FA-" + real, "name", "办公楼", "org", org,
                    "assetunit", org, "assetcat", cat, "bizstatus", "READY", "isbak", false);
        }
        // id, real card, use, effective period, end period, original value, accumulated depreciation
        long[][] fins = {{110, 101, 1, 201, 203, 10000, 1000}, {111, 101, 1, 203, 99999999999L, 12000, 1200},
                {112, 101, 2, 201, 99999999999L, 12000, 900}, {121, 102, 1, 201, 99999999999L, 12000, 1200}};
        for (long[] f : fins) {
            Seed.save("fa_card_fin", "id", f[0], "number", "FA-" + f[1], "org", org, "realcardmasterid", f[1],
                    "assetbook", Seed.ref("fa_assetbook", 10 + f[2]), "depreuse", Seed.ref("fa_depreuse", f[2]),
                    "currency", currency, "basecurrency", currency, "assetcat", cat, "depremethod", method,
                    "bizperiod", Seed.ref("bd_period", f[3]), "endperiod", f[4], "originalval", BigDecimal.valueOf(f[5]),
                    "accumdepre", BigDecimal.valueOf(f[6]), "monthdepre", BigDecimal.valueOf(100), "decval", BigDecimal.ZERO,
                    "preusingamount", BigDecimal.ZERO, "finaccountdate", Seed.date("2026-01-01"));
        }
    }

    /**
     * A new bill (status A, a new bill's default) of the org on that change date, listing the change
     * items of those ids.
     */
    public static DynamicObject bill(long orgId, String changeDate, long... itemIds) {
        DynamicObject bill = Seed.obj("fa_change_dept", "org", Seed.ref("bos_org", orgId), "changedate", Seed.date(changeDate),
                "billstatus", "A");
        for (long itemId : itemIds) {
            bill.getDynamicObjectCollection("changeitem").addNew().set("fbasedataid", Seed.ref("fa_change_item", itemId));
        }
        return bill;
    }

    /** Adds a field row changing the item of the financial card (or of its real card) as the form does. */
    public static DynamicObject row(DynamicObject bill, long finCardId, String item, String before, String after,
            boolean adjust, String bizDate) {
        DynamicObject fin = Seed.ref("fa_card_fin", finCardId);
        DynamicObject real = Seed.ref("fa_card_real", fin.getLong("realcardmasterid"));
        String form = "fa_card_fin";
        for (String[] i : ITEMS) {
            form = i[0].equals(item) ? i[1] : form;
        }
        Object[] values = {"realcard1", real, "fincard1", fin,
                "depreuse1", fin.get("depreuse"), "currency1", fin.get("currency"), "basecurrency1", fin.get("basecurrency"),
                "field", form + "." + item, "beforevalue", before, "aftervalue", after, "isadjustdepre1", adjust ? "1" : "0",
                "bizdate1", Seed.date(bizDate), "reason", "改造", "assetnumber", real.getString("number")};
        DynamicObject row = bill.getDynamicObjectCollection("fieldentry").addNew();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    /** Rebuilds the bill's real and financial entries from its field rows, then runs the operation. */
    public static OperationResult save(String opKey, DynamicObject bill) {
        bill.getDynamicObjectCollection("realentry").clear();
        new FaChangeBillSaveOp().setChangeCardDetail(bill);
        return OperationServiceHelper.executeOperate(opKey, "fa_change_dept", new DynamicObject[]{bill}, OperateOption.create());
    }
}
