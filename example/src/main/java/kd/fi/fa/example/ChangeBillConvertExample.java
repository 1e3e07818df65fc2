/*
 * The conversion job as the host runs it: a change apply converted into an asset change bill by
 * BizBillToChangeBillConvertPlugin. Seeds books, periods (February closed), cards, a change type
 * and a policy; builds the mapped bill, calls the three hooks in the host's order and prints the
 * change date, field rows, real and fin entries; then a transfer whose row changes nothing.
 */
package kd.fi.fa.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.opplugin.botp.BizBillToChangeBillConvertPlugin;

/**
 * All members are static and work on the host store that Seed writes to. seed must run before bill
 * and convert, because bill fetches the org, change type, departments and real card with Seed.ref,
 * and an id that was never saved comes back as null.
 */
public class ChangeBillConvertExample {

    public static void main(String[] args) {
        // The current period 203 is March 2026 and the closed period 202 is February, since
        // monthlyPeriods2026 numbers the months 201 to 212. With one other book the loop makes
        // books 10 and 11 and financial cards 110 and 111, all under real card 101.
        seed(1L, 203L, 202L, 1);
        System.out.println("== change apply audited 2026-01-15: original value 10000 -> 12000, dept 901 -> 902");
        // The seeded card holds original value 10000 and department 901, so both after values here
        // differ from the card.
        print(convert("fa_change_apply", bill(1L, Seed.date("2026-01-15"), "12000", 902L), rule()));
        System.out.println("== transfer whose row changes nothing");
        // A null audit date leaves the single source object without a date. 10000 and 901 equal
        // the seeded values, so neither after column changes anything.
        print(convert("fa_asset_transfer", bill(1L, null, "10000", 901L), rule()));
    }

    /**
     * Seeds org o: a main book (use 1; its policy dates changes in the current period) and
     * otherBooks other books, in curPeriod, closedPeriod closed (0: none); real card o*100+1 with a
     * financial card per book (original value 10000).
     */
    public static void seed(long o, long curPeriod, long closedPeriod, int otherBooks) {
        // Only period ids 201 to 212 exist after this, so any other curPeriod or closedPeriod
        // resolves to a null period on the books.
        DynamicObject periodType = Seed.monthlyPeriods2026();
        // The cards get category 2 (long number 01.01). By long number it lies under category 1
        // (01), which is the category the policy row names.
        DynamicObject cat = Seed.save("fa_assetcat", "id", 2L, "longnumber", "01.01");
        // The policy is kept unsaved until its row is filled and is then saved once. Depreciation
        // system 1 is the one given only to the main book (k == 0); other books get system 2.
        DynamicObject policy = Seed.obj("fa_assetpolicy", "id", 1L, "depresystem", Seed.save("fa_depresystem", "id", 1L));
        DynamicObject policyRow = policy.getDynamicObjectCollection("entryentity").addNew();
        policyRow.set("assetcat", Seed.save("fa_assetcat", "id", 1L, "longnumber", "01"));
        policyRow.set("depreeffect", "CUR");
        SaveServiceHelper.save(new DynamicObject[]{policy});
        DynamicObject type = Seed.obj("fa_change_type", "id", 1L);
        // Change type 1, which bill() refers to, lists an item on the financial card (originalval)
        // and one on the real card (headusedept).
        type.getDynamicObjectCollection("changetypeentry").addNew().set("changeitem", Seed.save("fa_change_item", "id", 1L,
                "number", "originalval", "topic", "fa_card_fin"));
        type.getDynamicObjectCollection("changetypeentry").addNew().set("changeitem", Seed.save("fa_change_item", "id", 2L,
                "number", "headusedept", "topic", "fa_card_real"));
        SaveServiceHelper.save(new DynamicObject[]{type});
        DynamicObject currency = Seed.save("bd_currency", "id", 1L);
        DynamicObject org = Seed.save("bos_org", "id", o, "number", "ORG" + o);
        Seed.save("bos_org", "id", 901L, "number", "行政部");
        Seed.save("bos_org", "id", 902L, "number", "财务部");
        // For o = 1 this is card 101. masterid equals id, and each financial card refers back to
        // it through realcardmasterid.
        DynamicObject real = Seed.save("fa_card_real", "id", o * 100 + 1, "masterid", o * 100 + 1, "number", "FA-" + o,
                "name", "办公楼", "org", org, "assetcat", cat, "headusedept", Seed.ref("bos_org", 901L), "bizstatus", "READY");
        // The bound is inclusive, so otherBooks + 1 books are made, and k = 0 is the main book.
        for (int k = 0; k <= otherBooks; k++) {
            DynamicObject use = Seed.save("fa_depreuse", "id", k + 1L, "name", k == 0 ? "会计" : "管理" + k, "istaxdepre", false);
            // Book ids are o*10+k. closedPeriod 0 stores a null mxcloseperiod instead of looking
            // up a period.
            DynamicObject book = Seed.save("fa_assetbook", "id", o * 10 + k, "org", org, "depreuse", use, "ismainbook", k == 0,
                    "status", "C", "periodtype", periodType, "curperiod", Seed.ref("bd_period", curPeriod),
                    "mxcloseperiod", closedPeriod == 0 ? null : Seed.ref("bd_period", closedPeriod),
                    "depresystem", Seed.save("fa_depresystem", "id", k == 0 ? 1L : 2L));
            // Financial card ids are o*100+10+k, one per book. Each gets original value 10000,
            // accumulated depreciation 2000 and an end period far beyond every period id.
            Seed.save("fa_card_fin", "id", o * 100 + 10 + k, "number", "FA-" + o, "org", org, "realcardmasterid", real.getPkValue(),
                    "assetbook", book, "depreuse", use, "currency", currency, "basecurrency", currency, "assetcat", cat,
                    "originalval", new BigDecimal("10000"), "accumdepre", new BigDecimal("2000"), "endperiod", 99999999999L);
        }
    }

    /** The bill that the field mapping gives: a main and an other row for org o's card, and the source row. */
    public static DynamicObject bill(long o, Date auditDate, String originalVal, long deptId) {
        // Built with Seed.obj, so the bill is never saved. Its hooks and print see only this
        // in-memory object.
        DynamicObject bill = Seed.obj("fa_change_dept", "org", Seed.ref("bos_org", o), "changetype", Seed.ref("fa_change_type", 1L));
        DynamicObject card = Seed.ref("fa_card_real", o * 100 + 1);
        DynamicObject main = bill.getDynamicObjectCollection("main_changebillentry").addNew();
        main.set("m_realcard", card);
        main.set("m_aft_originalval", new BigDecimal(originalVal));
        main.set("m_aft_headusedept", Seed.ref("bos_org", deptId));
        // The other-book row gets only the original value, matching the rule's single o_ key.
        // Department is a real-card item and is set on the main row alone.
        DynamicObject other = bill.getDynamicObjectCollection("other_changebillentry").addNew();
        other.set("o_realcard", card);
        other.set("o_aft_originalval", new BigDecimal(originalVal));
        bill.set("ConvertSource", Collections.singletonList(Seed.obj("fa_change_apply", "auditdate", auditDate)));
        return bill;
    }

    /** A rule that validly maps the after columns, with the given items added or replacing them. */
    public static ConvertRuleElement rule(FieldMapItem... items) {
        // The map is keyed by target field and keeps insertion order. A passed item with a default
        // key replaces that default in place, and any new key is appended after the three
        // defaults.
        Map<String, FieldMapItem> maps = new LinkedHashMap<>();
        for (String key : new String[]{"m_aft_originalval", "m_aft_headusedept", "o_aft_originalval"}) {
            maps.put(key, new FieldMapItem(key, true));
        }
        for (FieldMapItem item : items) {
            maps.put(item.getTargetFieldKey(), item);
        }
        return new ConvertRuleElement(new ArrayList<>(maps.values()));
    }

    /** The host's part: initialize, afterBuildQueryParemeter, (field mapping done), afterFieldMapping, afterConvert. */
    public static DynamicObject convert(String srcEntity, DynamicObject bill, ConvertRuleElement rule) {
        // A new plugin is made for each call, so nothing carries over between the two conversions
        // in main.
        BizBillToChangeBillConvertPlugin plugin = new BizBillToChangeBillConvertPlugin();
        // initialize gets the source entity type and the rule before any hook is called.
        plugin.initialize(EntityMetadataCache.getDataEntityType(srcEntity), rule);
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        plugin.afterBuildQueryParemeter(query);
        Map<String, DynamicProperty> srcFields = new HashMap<>();
        // Each source field name the plugin asked for becomes a DynamicProperty of that name. This
        // is the map afterFieldMapping receives.
        query.getSrcFields().forEach(f -> srcFields.put(f, new DynamicProperty(f)));
        ExtendedDataEntitySet target = new ExtendedDataEntitySet();
        // The bill is the target's only entity, at index 0. The hooks change it in place, which is
        // why the same object is returned.
        target.add("fa_change_dept", new ExtendedDataEntity(bill, 0));
        plugin.afterFieldMapping(new AfterFieldMappingEventArgs(target, srcFields));
        plugin.afterConvert(new AfterConvertEventArgs(target));
        return bill;
    }

    private static void print(DynamicObject bill) {
        // bill() fills none of changedate, fieldentry or realentry, so everything printed here was
        // set by the hooks.
        System.out.println("change date: " + bill.getString("changedate"));
        for (DynamicObject row : bill.getDynamicObjectCollection("fieldentry")) {
            System.out.printf("  field row %d: %s %s -> %s, use %s, effective %s%n", row.getInt("seq"), row.getString("field"),
                    row.get("beforevalue"), row.get("aftervalue"), row.getString("depreuse1.name"), row.getString("bizdate1"));
        }
        for (DynamicObject real : bill.getDynamicObjectCollection("realentry")) {
            System.out.println("  real entry " + real.getString("realcard.number"));
            for (DynamicObject fin : real.getDynamicObjectCollection("finentry")) {
                System.out.println("    fin entry: card " + fin.getString("fincard.id") + ", use " + fin.getString("depreuse.name")
                        + ", effective " + fin.getString("bizdate"));
            }
        }
    }
}
