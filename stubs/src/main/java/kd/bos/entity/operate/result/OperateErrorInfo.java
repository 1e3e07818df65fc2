/*
 * Stand-in for the host platform: an error of an operation, with the index of its data object.
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private final String message;
    private final int dataEntityIndex;

    public OperateErrorInfo(String message, int dataEntityIndex) {
        this.message = message;
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
