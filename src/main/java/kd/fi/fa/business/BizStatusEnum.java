/*
 * Business status of a real card, held by its name in the card's bizstatus field.
 */
package kd.fi.fa.business;

public enum BizStatusEnum {
    /** 就绪 */
    READY,
    /** 变更中 */
    CHG,
    /** 已清理 */
    CLR
}
