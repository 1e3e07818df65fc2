/*
 * Stand-in for the host platform: a conversion rule, of which only its field mappings are used.
 */
package kd.bos.entity.botp;

import java.util.List;

public class ConvertRuleElement {

    private final FieldMapPolicy fieldMapPolicy;

    public ConvertRuleElement(List<FieldMapItem> fieldMaps) {
        this.fieldMapPolicy = new FieldMapPolicy(fieldMaps);
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }
}
