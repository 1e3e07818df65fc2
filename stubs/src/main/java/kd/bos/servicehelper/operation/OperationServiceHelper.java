/*
 * Stand-in for the host platform's operation pipeline. It creates the plug-ins that the entity's
 * schema registers for the operation, lets them prepare fields and add validators (on submit the
 * host adds its own check of required header fields), runs the validators and stops on any error.
 * Then, in a joined or new transaction: beginOperationTransaction, the host's own step (save
 * stores; submit sets billstatus B and stores; audit sets billstatus C and auditdate and stores)
 * and endOperationTransaction. A thrown exception marks the transaction for rollback; after it
 * closes, rollbackOperation runs and the result fails with the exception's message.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        return executeOperate(opKey, entity, BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entity)), option);
    }

    /**
     * The option argument is never read in this stub, whereas the host passes it on to the
     * operation and its plug-ins.
     */
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String className : type.getOperationPlugins(opKey)) {
            try {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugIn.setBillEntityType(type);
                plugIns.add(plugIn);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        List<String> fieldKeys = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        if ("submit".equals(opKey)) {
            validators.add(new MustInputValidator(type));
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(validators, java.util.Arrays.asList(extended));
        plugIns.forEach(p -> p.onPreparePropertys(new PreparePropertysEventArgs(fieldKeys)));
        plugIns.forEach(p -> p.onAddValidators(validatorArgs));
        List<OperateErrorInfo> errors = new ArrayList<>();
        for (AbstractValidator validator : validators) {
            validator.setDataEntities(extended);
            validator.validate();
            errors.addAll(validator.getErrors());
        }
        if (!errors.isEmpty()) {
            return new OperationResult(false, "数据校验不通过。", errors);
        }
        RuntimeException failure = null;
        try (TXHandle tx = TX.required()) {
            try {
                plugIns.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(dataEntities)));
                hostStep(opKey, dataEntities);
                plugIns.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(dataEntities)));
            } catch (RuntimeException e) {
                tx.markRollback();
                failure = e;
            }
        }
        if (failure != null) {
            plugIns.forEach(p -> p.rollbackOperation(new RollbackOperationArgs(dataEntities)));
            return new OperationResult(false, failure.getMessage(), errors);
        }
        return new OperationResult(true, null, errors);
    }

    private static void hostStep(String opKey, DynamicObject[] dataEntities) {
        if ("submit".equals(opKey) || "audit".equals(opKey)) {
            for (DynamicObject bill : dataEntities) {
                bill.set("billstatus", "submit".equals(opKey) ? "B" : "C");
                if ("audit".equals(opKey)) {
                    bill.set("auditdate", new Date());
                }
            }
        }
        // Other keys, delete among them, run the plug-in events but leave the store unchanged
        // here, unlike the host, whose delete operation removes the bills.
        if ("save".equals(opKey) || "submit".equals(opKey) || "audit".equals(opKey)) {
            SaveServiceHelper.save(dataEntities);
        }
    }

    /**
     * The host's check on submit: header fields that the schema marks must may not be empty.
     */
    private static class MustInputValidator extends AbstractValidator {

        private final MainEntityType type;

        MustInputValidator(MainEntityType type) {
            this.type = type;
        }

        @Override
        public void validate() {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                for (IDataEntityProperty field : type.getFields().values()) {
                    if (!((DynamicProperty) field).isMustInput()) {
                        continue;
                    }
                    Object value = bill.get(field.getName());
                    boolean isRef = ((DynamicProperty) field).getRefEntity() != null;
                    if (value == null || value.toString().trim().isEmpty() || isRef && bill.getLong(field.getName() + "_id") == 0L) {
                        addErrorMessage(dataEntity, String.format("“%s”不能为空。", field.getDisplayName().getLocaleValue()));
                    }
                }
            }
        }
    }
}
