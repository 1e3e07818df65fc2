/*
 * Copies header fields from a source bill to a target bill by a field mapping (fa_billfieldmapping):
 * each colsmap row writes into targetobjcol either the source field named in sourcebillcol
 * (selecttype "0") or the text of sourcebillcol as a constant (selecttype "1").
 */
package kd.fi.fa.business.billmapping;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class BillFieldMappingConvertHelper {
    private final DynamicObject mapping;

    public BillFieldMappingConvertHelper(DynamicObject mapping) {
        this.mapping = mapping;
    }

    /**
     * @param keepTargetValue a target field that already holds a value is left as it is
     * @param skipNullValue   a null source value is not written
     * @param excludeFields   target fields never written
     */
    public void convert(DynamicObject source, DynamicObject target, boolean keepTargetValue, boolean skipNullValue, Set<String> excludeFields) {
        for (DynamicObject row : mapping.getDynamicObjectCollection("colsmap")) {
            String targetField = row.getString("targetobjcol");
            String sourceField = row.getString("sourcebillcol");
            if (targetField == null || excludeFields.contains(targetField) || (keepTargetValue && target.get(targetField) != null)) {
                continue;
            }
            Object value;
            if ("0".equals(row.getString("selecttype"))) {
                value = sourceField == null ? null : source.get(sourceField);
            } else if ("1".equals(row.getString("selecttype"))) {
                value = sourceField;
            } else {
                continue;
            }
            if (value != null || !skipNullValue) {
                target.set(targetField, value);
            }
        }
    }
}
