/*
 * Stand-in for the host platform: the result of an operation and its error messages.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final boolean success;
    private final String message;
    private final List<IOperateInfo> infos;

    public OperationResult(boolean success, String message, List<? extends IOperateInfo> infos) {
        this.success = success;
        this.message = message;
        this.infos = new ArrayList<>(infos);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }
}
