/*
 * The values of one asset policy entry row that the split-bill field fill reads.
 */
package kd.fi.fa.business.finbd.policy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.common.util.Fa;

/**
 * Gives read-only access to one asset policy entry row; each getter reads the wrapped row when
 * called, so later changes to the row show through.
 */
public class AssetPolicyEntryModel {

    private final DynamicObject entry;

    /**
     * The row is kept as given, not copied; AssetPolicyHelper passes the entry it found for the
     * category or its nearest parent.
     */
    public AssetPolicyEntryModel(DynamicObject entry) {
        this.entry = entry;
    }

    public boolean getNoDepre() {
        return entry.getBoolean("nodepre");
    }

    /**
     * Each reference has an id getter, which reads the key Fa.id builds from the field name, and
     * an object getter, which reads the referenced object.
     */
    public long getAddDepreRuleId() {
        return entry.getLong(Fa.id("adddeprerule"));
    }

    public DynamicObject getAddDepreRule() {
        return entry.getDynamicObject("adddeprerule");
    }

    /**
     * A percentage: 5 means 5%.
     */
    public BigDecimal getResidualValueRate() {
        return entry.getBigDecimal("residualvaluerate");
    }

    public Long getDepreMethodId() {
        return entry.getLong(Fa.id("depremethod"));
    }

    public DynamicObject getDepreMethod() {
        return entry.getDynamicObject("depremethod");
    }

    public BigDecimal getPreUsingAmount() {
        return entry.getBigDecimal("preusingamount");
    }

    public Long getWorkloadUnitId() {
        return entry.getLong(Fa.id("workloadunit"));
    }

    public DynamicObject getWorkloadUnit() {
        return entry.getDynamicObject("workloadunit");
    }
}
