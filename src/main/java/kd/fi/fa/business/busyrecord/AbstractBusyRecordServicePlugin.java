/*
 * Base of the business-record operation plug-ins: notes, when the validators are added, whether the
 * batch is a tax-depreciation batch.
 */
package kd.fi.fa.business.busyrecord;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;

public abstract class AbstractBusyRecordServicePlugin extends AbstractOperationServicePlugIn {

    protected boolean isTaxDepre;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(e.getDataEntities().toArray(new ExtendedDataEntity[0]));
    }
}
