/*
 * Stand-in for the host platform: the base of operation validators. The host hands in the batch's
 * data objects, runs validate() and collects the messages that it adds.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new OperateErrorInfo(message, dataEntity.getDataEntityIndex()));
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    public abstract void validate();
}
