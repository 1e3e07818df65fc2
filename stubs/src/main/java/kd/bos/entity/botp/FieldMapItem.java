/*
 * Stand-in for the host platform: one field mapping of a conversion rule.
 */
package kd.bos.entity.botp;

public class FieldMapItem {

    private final String targetFieldKey;
    private final boolean valid;

    public FieldMapItem(String targetFieldKey, boolean valid) {
        this.targetFieldKey = targetFieldKey;
        this.valid = valid;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public boolean isValid() {
        return valid;
    }
}
