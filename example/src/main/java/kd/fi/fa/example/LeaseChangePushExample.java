/*
 * Example of the lease push job (operation pushchangebill). It seeds an org with its main book and
 * periods, lease and asset change items with their maps and change types, the LC01 field mapping,
 * and lease contracts (before and after the change) whose real and financial cards are linked to
 * them. It pushes a lease change bill (a value group and a department group: two change bills),
 * then a partial termination, then a batch whose second bill's financial card is not audited: that
 * push fails and leaves no change bill and no link row behind.
 */
package kd.fi.fa.example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * seedBase must run first, because item() fills ITEMS and leaseBill, map and changeType look ids
 * up there. An unknown number yields null, which throws a NullPointerException when unboxed for
 * Seed.ref.
 */
public class LeaseChangePushExample {
    /**
     * These entity names are passed both to leaseBill, to create the bill, and to push, to run the
     * operation on it.
     */
    public static final String CHANGE = "fa_lease_change_bill";
    public static final String PART_TER = "fa_lease_part_ter";
    /** Change item ids by number. */
    public static final Map<String, Long> ITEMS = new HashMap<>();

    public static void main(String[] args) {
        seedBase();
        // Each contract uses ids id to id + 4, so the steps of 20 keep them apart. 36 equals the
        // before version's months, so the months never change. Contract 720 keeps lease assets
        // 1000, as before, and gets depreciation method 106 through type "51".
        seedContract(700, 1100, 36, "1");
        seedContract(720, 1000, 36, "51");
        seedContract(740, 1100, 36, "1");
        seedContract(760, 1100, 36, "1");
        // 764 is contract 760's financial card (760 + 4). seedContract saved it with status C;
        // this sets it back to A.
        update("fa_card_fin", 764, "billstatus", "A");

        // payruleentryentity maps to the four value items in type 31, and usedept maps to
        // headusedept in type 32. leaseenddate maps to preusingamount in type 33.
        leaseBill(CHANGE, 1, 700, "payruleentryentity", "leaseenddate", "usedept");
        System.out.println("lease change bill 1 (payment, same depreciation months, department): " + message(push(CHANGE, 1L)));
        print(1);
        // A partial termination with no change items at all; the varargs array is empty.
        leaseBill(PART_TER, 2, 720);
        System.out.println("partial termination 2: " + message(push(PART_TER, 2L)));
        print(2);
        // Bills 3 and 4 are saved separately but pushed in one call, so they run as one operation.
        leaseBill(CHANGE, 3, 740, "payruleentryentity");
        leaseBill(CHANGE, 4, 760, "payruleentryentity");
        System.out.println("batch 3, 4 (card of 4 not audited): " + message(push(CHANGE, 3L, 4L)));
        // Bill 3's own card is audited, so anything it left behind would come from the failed
        // batch.
        System.out.println("change bills left from bill 3: " + changeBills(3).size() + ", link rows left: " + links(3));
    }

    /** Org, currency, departments, periods (Nov 2026 to Jan 2027), main book, items, maps, types, LC01. */
    public static void seedBase() {
        DynamicObject org = Seed.save("bos_org", "id", 100L, "number", "ORG1", "name", "租赁公司");
        DynamicObject use = Seed.save("fa_depreuse", "id", 101L, "name", "会计折旧", "istaxdepre", false);
        Seed.save("bd_currency", "id", 102L, "number", "CNY");
        Seed.save("bos_org", "id", 103L, "number", "D1", "name", "行政部");
        Seed.save("bos_org", "id", 104L, "number", "D2", "name", "财务部");
        Seed.save("fa_depremethod", "id", 105L, "type", "1");
        Seed.save("fa_depremethod", "id", 106L, "type", "51");
        // This period type (110) is separate from the one in Seed.monthlyPeriods2026, so these
        // periods get their own ids.
        DynamicObject periodType = Seed.save("bd_periodtype", "id", 110L, "number", "PT01");
        for (int m = 0; m < 3; m++) {
            // m = 0, 1 and 2 give periods 1011 (2026-11), 1012 (2026-12) and 1013 (2027-01). The
            // end date is the next month's first day minus one, for example 2026-11-30.
            LocalDate begin = LocalDate.of(2026, 11, 1).plusMonths(m);
            Seed.save("bd_period", "id", 1011L + m, "number", begin.toString().substring(0, 7), "periodtype", periodType,
                    "begindate", Seed.date(begin.toString()), "enddate", Seed.date(begin.plusMonths(1).minusDays(1).toString()), "isadjustperiod", false);
        }
        // The current period 1012 is December 2026. It holds the effective date (12-10) and
        // amortization date (12-15) that leaseBill sets.
        Seed.save("fa_assetbook", "id", 120L, "org", org, "depreuse", use, "ismainbook", true, "status", "C",
                "curperiod", Seed.ref("bd_period", 1012L), "periodtype", periodType);
        String[] items = {"payruleentryentity", "leaseenddate", "usedept", "originalval", "leasedebtorigin",
                "leasedebtpresent", "noconfirmfincost", "preusingamount", "headusedept"};
        // Ids 11 to 19 in array order. Indexes 0 to 2 are lease-contract items, 3 to 7 are
        // financial-card items and 8 (headusedept) is the real-card item, so for example
        // originalval gets id 14.
        for (int i = 0; i < items.length; i++) {
            item(11 + i, items[i], i < 3 ? "fa_lease_contract" : i < 8 ? "fa_card_fin" : "fa_card_real");
        }
        // Saves one fa_change_map row per pair, linking the lease item to each card item listed.
        map("payruleentryentity", "originalval", "leasedebtorigin", "leasedebtpresent", "noconfirmfincost");
        map("leaseenddate", "preusingamount");
        map("usedept", "headusedept");
        // Only type 31 (0002) is marked as a system type. Each card item appears in exactly one of
        // the three types.
        changeType(31, "0002", true, "originalval", "leasedebtorigin", "leasedebtpresent", "noconfirmfincost");
        changeType(32, "0005", false, "headusedept");
        changeType(33, "0007", false, "preusingamount");
        DynamicObject mapping = Seed.save("fa_billfieldmapping", "id", 41L, "number", "LC01");
        // Two column rows of LC01, one with select type "1" and one with "0". The mapping is saved
        // once, after both rows are added.
        mapRow(mapping, "1", "部分终止转入", "remark");
        mapRow(mapping, "0", "billno", "billno");
        SaveServiceHelper.save(new DynamicObject[] {mapping});
    }

    /**
     * A lease contract (id), its versions before (id + 1) and after (id + 2) the change, its real
     * card (id + 3, READY) and audited current financial card (id + 4), and the link row from the
     * contract to the real card. Before: lease assets 1000, depreciation months 36, department D1;
     * after: the given assets and months, department D2.
     */
    public static void seedContract(long id, int aftAssets, int aftMonths, String methodType) {
        // The contract head has no fields of its own; the versions at id + 1 and id + 2 carry the
        // values.
        Seed.save("fa_lease_contract", "id", id);
        contract(id + 1, 1000, 1000, 36, 103);
        // Besides the given assets and months, the after version has liability 950 (before: 1000)
        // and department 104 (D2).
        contract(id + 2, aftAssets, 950, aftMonths, 104);
        Seed.save("fa_card_real", "id", id + 3, "number", "ZC-" + id, "name", "租入设备", "masterid", id + 3,
                "org", Seed.ref("bos_org", 100L), "headusedept", Seed.ref("bos_org", 103L), "bizstatus", "READY");
        Seed.save("fa_card_fin", "id", id + 4, "realcardmasterid", id + 3, "org", Seed.ref("bos_org", 100L),
                "assetbook", Seed.ref("fa_assetbook", 120L), "depreuse", Seed.ref("fa_depreuse", 101L),
                "currency", Seed.ref("bd_currency", 102L), "basecurrency", Seed.ref("bd_currency", 102L),
                "depremethod", Seed.ref("fa_depremethod", "51".equals(methodType) ? 106L : 105L),
                "originalval", new BigDecimal(1000), "accumdepre", new BigDecimal(100), "monthdepre", new BigDecimal(10),
                "decval", BigDecimal.ZERO, "leasedebtorigin", new BigDecimal(1200), "leasedebtpresent", new BigDecimal(1000),
                "noconfirmfincost", new BigDecimal(200), "preusingamount", new BigDecimal(36),
                "bizperiod", Seed.ref("bd_period", 1011L), "endperiod", 99999999999L, "billstatus", "C");
        // This row links the contract to its real card. Its target table is the real card's, so
        // links(), which filters on the change bill's table, never counts it.
        Seed.save("botp_billtracker", "sbillid", id, "stableid", tableId("fa_lease_contract"), "tbillid", id + 3,
                "ttableid", tableId("fa_card_real"));
    }

    /** An audited, not yet pushed lease bill on that contract with those lease change items. */
    public static DynamicObject leaseBill(String entity, long id, long contract, String... items) {
        // The bill is built directly so that id and fields can be set one by one before a single
        // save.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        bill.set("id", id);
        bill.set("billno", "LC-" + id);
        bill.set("billstatus", "C");
        bill.set("remark", "租赁变更");
        bill.set("leasecontract", Seed.ref("fa_lease_contract", contract));
        // The before and after versions are always contract + 1 and contract + 2, as seedContract
        // lays them out.
        bill.set("befcontract", Seed.ref("fa_lease_contract", contract + 1));
        bill.set("aftcontract", Seed.ref("fa_lease_contract", contract + 2));
        bill.set("effectivedate", Seed.date("2026-12-10"));
        bill.set("amortizationdate", Seed.date("2026-12-15"));
        for (String item : items) {
            bill.getDynamicObjectCollection("changeitems").addNew().set("fbasedataid", Seed.ref("fa_change_item", ITEMS.get(item)));
        }
        // Saving the bill lets push refer to it by id alone.
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /** Sets one value on a stored row. */
    public static void update(String entity, long id, String key, Object value) {
        // Loads the stored row, changes one key, and saves the whole row back.
        DynamicObject row = Seed.ref(entity, id);
        row.set(key, value);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    public static OperationResult push(String entity, Object... ids) {
        // All ids go into one executeOperate call, so a batch is a single operation with a single
        // result.
        return OperationServiceHelper.executeOperate("pushchangebill", entity, ids, OperateOption.create());
    }

    public static Collection<DynamicObject> changeBills(long leaseBillId) {
        // Finds change bills whose sourceid is the lease bill's id.
        return BusinessDataServiceHelper.loadFromCache("fa_change_dept", new QFilter[] {new QFilter("sourceid", QCP.equals, leaseBillId)}).values();
    }

    public static int links(long leaseBillId) {
        // Counts only tracker rows from this lease bill to the change bill table.
        return QueryServiceHelper.query("botp_billtracker", "tbillid", new QFilter[] {new QFilter("sbillid", QCP.equals, leaseBillId),
                new QFilter("ttableid", QCP.equals, tableId("fa_change_dept"))}).size();
    }

    private static void print(long leaseBillId) {
        for (DynamicObject bill : changeBills(leaseBillId)) {
            // Takes the first financial entry of the first real entry. A bill with either entry
            // empty throws IndexOutOfBoundsException here.
            DynamicObject fin = bill.getDynamicObjectCollection("realentry").get(0).getDynamicObjectCollection("finentry").get(0);
            // %tT prints only the audit time of day, and %tF prints the change date as yyyy-MM-dd.
            System.out.printf("  change bill %d: type %s, source type %s, status %s, audited %tT, change date %tF, adjust %s, remark %s%n",
                    bill.getPkValue(), bill.getString("changetype.number"), bill.getString("sourcetype"), bill.getString("billstatus"),
                    bill.getDate("auditdate"), bill.getDate("changedate"), fin.getString("isadjustdepre"), bill.getString("remark"));
            for (DynamicObject row : bill.getDynamicObjectCollection("fieldentry")) {
                System.out.printf("    %s: %s -> %s from %tF%n", row.getString("field"), row.getString("beforevalue"),
                        row.getString("aftervalue"), row.getDate("bizdate1"));
            }
        }
        System.out.println("  link rows: " + links(leaseBillId));
    }

    private static String message(OperationResult result) {
        return result.isSuccess() ? "pushed" : "failed: " + result.getMessage();
    }

    private static void contract(long id, int assets, int liab, int months, long dept) {
        // Every version gets the same original liability 1200 and starts on 2026-01-01.
        Seed.save("fa_lease_contract", "id", id, "org", Seed.ref("bos_org", 100L), "leaseassets", new BigDecimal(assets),
                "leaseliabori", new BigDecimal(1200), "leaseliab", new BigDecimal(liab), "depremonths", months,
                "usedept", Seed.ref("bos_org", dept), "initconfirmdate", Seed.date("2026-01-01"), "leasetermstartdate", Seed.date("2026-01-01"));
    }

    public static void item(long id, String number, String topic) {
        // The id is read back from the saved object. A repeated number overwrites the earlier
        // entry.
        ITEMS.put(number, Seed.save("fa_change_item", "id", id, "number", number, "topic", topic, "name", number).getLong("id"));
    }

    public static void map(String leaseItem, String... assetItems) {
        for (String item : assetItems) {
            // No id is given, so each pair is saved as a row of its own.
            Seed.save("fa_change_map", "leasechgitem", Seed.ref("fa_change_item", ITEMS.get(leaseItem)),
                    "cardchgitem", Seed.ref("fa_change_item", ITEMS.get(item)));
        }
    }

    private static void changeType(long id, String number, boolean system, String... items) {
        // The type is saved once bare and then again after its item rows are added.
        DynamicObject type = Seed.save("fa_change_type", "id", id, "number", number, "issystem", system);
        for (String item : items) {
            type.getDynamicObjectCollection("changetypeentry").addNew().set("changeitem", Seed.ref("fa_change_item", ITEMS.get(item)));
        }
        SaveServiceHelper.save(new DynamicObject[] {type});
    }

    private static void mapRow(DynamicObject mapping, String selectType, String source, String target) {
        DynamicObject row = mapping.getDynamicObjectCollection("colsmap").addNew();
        row.set("selecttype", selectType);
        row.set("sourcebillcol", source);
        row.set("targetobjcol", target);
    }

    private static long tableId(String entity) {
        // The physical table id that tracker rows store in stableid and ttableid.
        return EntityMetadataCache.loadTableDefine(entity, entity).getTableId();
    }
}
