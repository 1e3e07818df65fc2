/*
 * Start of the split-bill field fill: seeds an asset book with its depreciation system, an asset
 * policy for a parent category, a source financial card and a split bill whose after-split rows
 * have no category, the source card's category, a child category whose policy is found on its
 * parent, and a category without any policy. It then fills the rows as the split bill does before
 * cards are made, and prints each row. The mistake: the child-category row was entered with a
 * residual value rate of 0, which counts as empty and is filled from the policy.
 */
package kd.fi.fa.example;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.opplugin.split.FaSplitCardBillFieldFillUtils;

public class SplitFieldFillExample {

    public static void main(String[] args) {
        DynamicObject splitBill = seed();
        FaSplitCardBillFieldFillUtils.processAftEntryFields(splitBill);
        for (DynamicObject aft : afterRows(splitBill)) {
            System.out.printf("row %s: category %s, depreciate %s, rule %s, capitalised %s, residual rate %s, method %s, "
                    + "expected usage %s, unit %s%n", aft.getString("aft_number"), name(aft, "aft_finassetcat"),
                    aft.getBoolean("aft_isdepre"), name(aft, "aft_adddeprerule"), aft.getString("aft_capitdate"),
                    aft.getBigDecimal("aft_netresidualvalrate"), name(aft, "aft_depremethod"),
                    aft.getBigDecimal("aft_preusingamount"), name(aft, "aft_workloadunit"));
        }
    }

    /**
     * Seeds the data and returns the split bill, not yet filled: its after-split rows are numbered
     * 1 (no category), 2 (the source card's category, depreciation entered as off), 3 (a child
     * category whose policy is on its parent, rate entered as 0) and 4 (a category without policy).
     */
    public static DynamicObject seed() {
        DynamicObject depreSystem = Seed.save("fa_depresystem", "id", 10L, "number", "DS01");
        Seed.save("fa_assetbook", "id", 100L, "number", "BOOK01", "depresystem", depreSystem,
                "ismainbook", true, "status", "C");
        DynamicObject parentCat = Seed.save("fa_assetcat", "id", 201L, "number", "01", "name", "机器设备", "longnumber", "01");
        DynamicObject childCat = Seed.save("fa_assetcat", "id", 202L, "number", "0101", "name", "机床", "longnumber", "01.01");
        DynamicObject sourceCat = Seed.save("fa_assetcat", "id", 203L, "number", "02", "name", "电子设备", "longnumber", "02");
        DynamicObject otherCat = Seed.save("fa_assetcat", "id", 204L, "number", "03", "name", "运输工具", "longnumber", "03");
        Seed.save("fa_depremethod", "id", 401L, "name", "平均年限法", "type", "1");
        DynamicObject policyMethod = Seed.save("fa_depremethod", "id", 402L, "name", "工作量法", "type", "4");
        Seed.save("fa_adddeprerule", "id", 501L, "name", "当月增加当月计提");
        DynamicObject policyRule = Seed.save("fa_adddeprerule", "id", 502L, "name", "当月增加次月计提");
        Seed.save("bd_measureunits", "id", 601L, "name", "小时");
        DynamicObject policyUnit = Seed.save("bd_measureunits", "id", 602L, "name", "公里");

        DynamicObject policy = Seed.obj("fa_assetpolicy", "id", 300L, "depresystem", depreSystem);
        DynamicObject policyEntry = policy.getDynamicObjectCollection("entryentity").addNew();
        policyEntry.set("assetcat", parentCat);
        policyEntry.set("nodepre", false);
        policyEntry.set("adddeprerule", policyRule);
        policyEntry.set("residualvaluerate", new BigDecimal("5"));
        policyEntry.set("depremethod", policyMethod);
        policyEntry.set("preusingamount", new BigDecimal("500"));
        policyEntry.set("workloadunit", policyUnit);
        SaveServiceHelper.save(new DynamicObject[] {policy});

        // the source card holds its references by id, as rows from the store do
        Seed.save("fa_card_fin", "id", 700L, "number", "ZC-001", "assetbook_id", 100L,
                "assetcat_id", 203L, "capitdate", Seed.date("2026-01-15"), "isdepre", true, "adddeprerule_id", 501L,
                "netresidualvalrate", new BigDecimal("0.03"), "depremethod_id", 401L,
                "preusingamount", new BigDecimal("1000"), "workloadunit_id", 601L);

        DynamicObject splitBill = Seed.obj("fa_assetsplitbill", "id", 800L, "billno", "CF-001");
        DynamicObject bef = splitBill.getDynamicObjectCollection("assetsplitentry").addNew();
        bef.set("bef_fincard", Seed.ref("fa_card_fin", 700L));
        DynamicObjectCollection afts = bef.getDynamicObjectCollection("subassetsplitentry");
        afts.addNew().set("aft_number", "1");
        DynamicObject sameCat = afts.addNew();
        sameCat.set("aft_number", "2");
        sameCat.set("aft_assetcat", sourceCat);
        sameCat.set("aft_isdepre", false);
        DynamicObject child = afts.addNew();
        child.set("aft_number", "3");
        child.set("aft_assetcat", childCat);
        child.set("aft_netresidualvalrate", BigDecimal.ZERO);
        DynamicObject noPolicy = afts.addNew();
        noPolicy.set("aft_number", "4");
        noPolicy.set("aft_finassetcat", otherCat);
        return splitBill;
    }

    /**
     * The after-split rows of the bill's first before-split row.
     */
    public static DynamicObjectCollection afterRows(DynamicObject splitBill) {
        return splitBill.getDynamicObjectCollection("assetsplitentry").get(0).getDynamicObjectCollection("subassetsplitentry");
    }

    private static String name(DynamicObject row, String field) {
        DynamicObject ref = row.getDynamicObject(field);
        return ref == null ? "-" : ref.getString("name");
    }
}
