/*
 * Stand-in for the host platform: where plug-ins register the validators of an operation.
 */
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators;
    private final List<ExtendedDataEntity> dataEntities;

    public AddValidatorsEventArgs(List<AbstractValidator> validators, List<ExtendedDataEntity> dataEntities) {
        this.validators = validators;
        this.dataEntities = dataEntities;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public List<ExtendedDataEntity> getDataEntities() {
        return dataEntities;
    }
}
