/*
 * Lets the operation run only while the stored application status equals CER_IN of CerStatusEnum.
 * validate runs the base checks, then validateStatus reloads the first entity's record by id with
 * only cerstatus and adds a fatal error on any other value. A stored record that cannot be found
 * passes.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;

public class TerminateProcessBillValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    private void validateStatus() {
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        DynamicObject bill = this.getDataEntities()[0].getDataEntity();
        // The status is taken from the stored record, not from the bill on the page, so a change
        // made after the page was opened is caught.
        DynamicObject dynamicObject = APPLY_SERVICE.queryApplyById("id,cerstatus",bill.getLong("id"));
        if (HRObjectUtils.isEmpty(dynamicObject)) {
            return;
        }
        String cerStatus = dynamicObject.getString("cerstatus");
        // Calling equals on the enum number makes a null cerstatus fail the check instead of
        // raising an exception.
        if (!CerStatusEnum.CER_IN.getNumber().equals(cerStatus)) {
            this.addFatalErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "TerminateProcessBillValidator_0", "tdc-caqm-opplugin", new Object[0]));
        }
    }
}
