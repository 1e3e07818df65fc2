/*
 * The change type detail of a change bill (chtypedetail): whether some field row changes a value
 * of the financial card (original value, accumulated depreciation, impairment or residual value).
 */
package kd.fi.fa.business.enums;

public enum BusyTypeDetailEnum {
    /** 价值变更 */
    VALUE_CHANGE("1"),
    /** 非价值变更 */
    NON_VALUE_CHANGE("2");

    private final String value;

    BusyTypeDetailEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
