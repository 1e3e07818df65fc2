/*
 * Stand-in for the host platform: the definition of a table, of which only the id is used.
 */
package kd.bos.entity;

public class TableDefine {

    private final Long tableId;

    public TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    public Long getTableId() {
        return tableId;
    }
}
