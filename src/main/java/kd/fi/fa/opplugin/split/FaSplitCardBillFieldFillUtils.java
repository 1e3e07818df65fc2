/*
 * Fills accounting fields of a split bill's after-split rows in three passes. The first pass
 * defaults each row's financial asset category from its asset category. It also collects unique
 * book-and-category pairs that differ from the source financial card's category. The second pass
 * looks up the asset policy once per pair. The third pass fills each row from the source financial
 * card when the category is empty or unchanged, and otherwise from the policy with the source card
 * as fallback. Only fields judged empty are written: null, zero ID, zero amount, or a false
 * depreciation flag.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;

/**
 * 拆分单生成卡片时的字段填充工具类。
 * 为拆分后新卡片的部分会计信息字段填充数据，如：资产类别、是否计提折旧、附加折旧规则、入账日期、
 * 净残值率、折旧方法、预计使用量、工作量单位。
 */
public class FaSplitCardBillFieldFillUtils {

    /**
     * Policy residual value rates are percentages; dividing by this gives the fraction stored on
     * the row.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    private FaSplitCardBillFieldFillUtils() {
    }

    /**
     * 为拆分后新卡片的部分会计信息字段填充数据。
     * <p>使用缓存避免重复查询相同的资产账簿和资产类别组合</p>
     *
     * @param dataEntity 拆分单数据实体
     */
    public static void processAftEntryFields(DynamicObject dataEntity) {
        DynamicObjectCollection befEntry =
                dataEntity.getDynamicObjectCollection("assetsplitentry");

        // 第一步：收集所有需要查询政策的唯一组合（assetBookId + finAssetCatId）
        Map<String, long[]> policyKeys = new HashMap<>();
        for (DynamicObject bef : befEntry) {
            DynamicObject befFinCard = bef.getDynamicObject("bef_fincard");
            // Rows under an entry without a source financial card add no keys, and pass three
            // finds no policy for them.
            if (befFinCard == null) {
                continue;
            }
            long assetBookId = befFinCard.getLong("assetbook_id");
            DynamicObject srcFinAssetCat = befFinCard.getDynamicObject("assetcat");
            long srcFinCatId = srcFinAssetCat != null ? srcFinAssetCat.getLong("id") : 0L;

            DynamicObjectCollection aftEntry =
                    bef.getDynamicObjectCollection("subassetsplitentry");
            for (DynamicObject aft : aftEntry) {
                DynamicObject finAssetCat =
                        aft.getDynamicObject("aft_finassetcat");
                // A missing or zero-ID financial category is replaced by the row's asset category
                // and written back. This side effect is what pass three later reads.
                if (finAssetCat == null || finAssetCat.getLong("id") == 0L) {
                    DynamicObject assetCat =
                            aft.getDynamicObject("aft_assetcat");
                    if (assetCat != null && assetCat.getLong("id") != 0L) {
                        finAssetCat = assetCat;
                        aft.set("aft_finassetcat", assetCat);
                    }
                }
                long finCatId = finAssetCat != null ? finAssetCat.getLong("id") : 0L;
                // Rows whose category matches the source card need no policy because they are
                // filled from the source card.
                if (finCatId != 0L && finCatId != srcFinCatId) {
                    // Key example: book 10 and category 7 give "10_7". putIfAbsent ensures each
                    // pair is looked up only once however many rows share it.
                    String key = assetBookId + "_" + finCatId;
                    policyKeys.putIfAbsent(key, new long[]{assetBookId, finCatId});
                }
            }
        }

        // 第二步：批量查询政策并缓存结果
        Map<String, AssetPolicyEntryModel> policyCache = new HashMap<>(policyKeys.size());
        for (Map.Entry<String, long[]> entry : policyKeys.entrySet()) {
            long[] ids = entry.getValue();
            AssetPolicyEntryModel policy =
                    AssetPolicyHelper.getAssetPolicyEntryModelByBook(ids[0], ids[1]);
            // Pairs without a policy are not cached, so the later lookup yields null and the
            // source-card fallback applies.
            if (policy != null) {
                policyCache.put(entry.getKey(), policy);
            }
        }

        // 第三步：填充字段值
        for (DynamicObject bef : befEntry) {
            DynamicObject befFinCard = bef.getDynamicObject("bef_fincard");
            DynamicObjectCollection aftEntry =
                    bef.getDynamicObjectCollection("subassetsplitentry");

            // 提取源卡片信息用于判断
            long srcFinCatId = 0L;
            long assetBookId = 0L;
            // Without a source card, srcFinCatId and assetBookId stay 0. A row with a category
            // then gets key "0_x", which is never cached, so nothing is filled.
            if (befFinCard != null) {
                DynamicObject srcFinAssetCat = befFinCard.getDynamicObject("assetcat");
                srcFinCatId = srcFinAssetCat != null ? srcFinAssetCat.getLong("id") : 0L;
                assetBookId = befFinCard.getLong("assetbook_id");
            }

            for (DynamicObject aft : aftEntry) {
                DynamicObject finAssetCat =
                        aft.getDynamicObject("aft_finassetcat");
                long finCatId = finAssetCat != null ? finAssetCat.getLong("id") : 0L;

                // Rows with no category or the source's own category take only source values; all
                // others prefer the policy.
                if (finCatId == 0L || finCatId == srcFinCatId) {
                    fillFromSourceCard(aft, befFinCard);
                } else {
                    String key = assetBookId + "_" + finCatId;
                    // May be null when the policy lookup found nothing; the fill method then uses
                    // the source card.
                    AssetPolicyEntryModel policy = policyCache.get(key);
                    fillFromPolicyWithFallback(aft, befFinCard, policy);
                }
            }
        }
    }

    /**
     * 资产类别与源卡片不同时，优先按资产政策填充空字段，无政策时取源卡片的值
     */
    private static void fillFromPolicyWithFallback(DynamicObject aft,
            DynamicObject befFinCard, AssetPolicyEntryModel policy) {

        // Capitalization date never comes from the policy; it is copied from the source card only
        // when the row has none.
        if (aft.getDate("aft_capitdate") == null && befFinCard != null) {
            aft.set("aft_capitdate",
                    befFinCard.getDate("capitdate"));
        }

        // False counts as unset, so a row with depreciation off is overwritten: by the inverse of
        // the policy's no-depreciation flag, or by the source value.
        if (aft.get("aft_isdepre") == null
                || !aft.getBoolean("aft_isdepre")) {
            if (policy != null) {
                aft.set("aft_isdepre", !policy.getNoDepre());
            } else if (befFinCard != null) {
                aft.set("aft_isdepre",
                        befFinCard.getBoolean("isdepre"));
            }
        }

        // A missing object or a zero ID both count as unset.
        if (aft.get("aft_adddeprerule") == null
                || aft.getLong("aft_adddeprerule_id") == 0) {
            if (policy != null && policy.getAddDepreRuleId() != 0L) {
                aft.set("aft_adddeprerule", policy.getAddDepreRule());
            } else if (befFinCard != null) {
                aft.set("aft_adddeprerule",
                        befFinCard.getDynamicObject("adddeprerule"));
            }
        }

        BigDecimal currentRate = aft.getBigDecimal("aft_netresidualvalrate");
        // Zero is treated as unset. A policy rate of 5 becomes 0.050000, scale 6 with HALF_UP.
        if (currentRate == null || currentRate.compareTo(BigDecimal.ZERO) == 0) {
            if (policy != null && policy.getResidualValueRate() != null) {
                BigDecimal rate = policy.getResidualValueRate().divide(HUNDRED, 6, RoundingMode.HALF_UP);
                aft.set("aft_netresidualvalrate", rate);
            } else if (befFinCard != null) {
                aft.set("aft_netresidualvalrate",
                        befFinCard.getBigDecimal(
                                "netresidualvalrate"));
            }
        }

        if (aft.get("aft_depremethod") == null
                || aft.getLong("aft_depremethod_id") == 0) {
            // The policy method is used only when its ID is non-null and non-zero; otherwise the
            // source card's method is copied.
            if (policy != null && policy.getDepreMethodId() != null
                    && policy.getDepreMethodId() != 0L) {
                aft.set("aft_depremethod", policy.getDepreMethod());
            } else if (befFinCard != null) {
                aft.set("aft_depremethod",
                        befFinCard.getDynamicObject("depremethod"));
            }
        }

        BigDecimal currentPreUsing =
                aft.getBigDecimal("aft_preusingamount");
        if (currentPreUsing == null || currentPreUsing.compareTo(BigDecimal.ZERO) == 0) {
            // A zero policy amount is treated like no policy value, so the source card's amount is
            // taken.
            if (policy != null && policy.getPreUsingAmount() != null
                    && policy.getPreUsingAmount().compareTo(BigDecimal.ZERO) != 0) {
                aft.set("aft_preusingamount", policy.getPreUsingAmount());
            } else if (befFinCard != null) {
                aft.set("aft_preusingamount",
                        befFinCard.getBigDecimal("preusingamount"));
            }
        }

        if (aft.get("aft_workloadunit") == null
                || aft.getLong("aft_workloadunit_id") == 0) {
            // Same rule as for the depreciation method: a null or zero policy unit ID falls back
            // to the source card.
            if (policy != null && policy.getWorkloadUnitId() != null
                    && policy.getWorkloadUnitId() != 0L) {
                aft.set("aft_workloadunit", policy.getWorkloadUnit());
            } else if (befFinCard != null) {
                aft.set("aft_workloadunit",
                        befFinCard.getDynamicObject("workloadunit"));
            }
        }
    }

    /**
     * 资产类别为空或与源卡片相同时，空字段取源卡片的值
     */
    private static void fillFromSourceCard(DynamicObject aft, DynamicObject befFinCard) {
        // With no source card there is nothing to copy, so the row keeps whatever was entered.
        if (befFinCard == null) {
            return;
        }
        DynamicObject finCat = aft.getDynamicObject("aft_finassetcat");
        // Reached only when pass one could not take the asset category either; the source card's
        // category is then used.
        if (finCat == null || finCat.getLong("id") == 0) {
            aft.set("aft_finassetcat",
                    befFinCard.getDynamicObject("assetcat"));
        }
        // As in the policy path, a false flag is overwritten by the source card's value.
        if (aft.get("aft_isdepre") == null
                || !aft.getBoolean("aft_isdepre")) {
            aft.set("aft_isdepre",
                    befFinCard.getBoolean("isdepre"));
        }
        if (aft.get("aft_adddeprerule") == null
                || aft.getLong("aft_adddeprerule_id") == 0) {
            aft.set("aft_adddeprerule",
                    befFinCard.getDynamicObject("adddeprerule"));
        }
        if (aft.getDate("aft_capitdate") == null) {
            aft.set("aft_capitdate",
                    befFinCard.getDate("capitdate"));
        }
        BigDecimal rate = aft.getBigDecimal("aft_netresidualvalrate");
        // A zero rate counts as unset and is replaced by the source card's rate without any
        // percentage conversion.
        if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
            aft.set("aft_netresidualvalrate",
                    befFinCard.getBigDecimal("netresidualvalrate"));
        }
        if (aft.get("aft_depremethod") == null
                || aft.getLong("aft_depremethod_id") == 0) {
            aft.set("aft_depremethod",
                    befFinCard.getDynamicObject("depremethod"));
        }
        BigDecimal preUsing = aft.getBigDecimal("aft_preusingamount");
        // A zero expected usage counts as unset and is copied from the source card.
        if (preUsing == null || preUsing.compareTo(BigDecimal.ZERO) == 0) {
            aft.set("aft_preusingamount",
                    befFinCard.getBigDecimal("preusingamount"));
        }
        if (aft.get("aft_workloadunit") == null
                || aft.getLong("aft_workloadunit_id") == 0) {
            aft.set("aft_workloadunit",
                    befFinCard.getDynamicObject("workloadunit"));
        }
    }
}
