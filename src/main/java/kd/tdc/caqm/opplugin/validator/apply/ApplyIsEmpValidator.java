/*
 * Rejects an operation on an application bill when the stored record shows the state has changed.
 * validate runs the base checks first, then validateStatus reloads the first data entity's record
 * by id through ApplyApplicationService and adds a fatal error when isempcer holds "2". Only the
 * first entity of the batch is examined.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;

public class ApplyIsEmpValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    // isempcer 为 "2" 时视为单据状态已发生变更
    private void validateStatus() {
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        DynamicObject bill = this.getDataEntities()[0].getDataEntity();
        // Only id and isempcer are requested, and the value is read through the service rather
        // than from the bill passed in, so the check sees what is currently stored.
        DynamicObject dynamicObject = APPLY_SERVICE.queryApplyById("id,isempcer",bill.getLong("id"));
        // When no stored record is found there is nothing to compare, so the check passes without
        // a message.
        if (HRObjectUtils.isEmpty(dynamicObject))
            return;
        String isEmpCer = dynamicObject.getString("isempcer");
        if ("2".equals(isEmpCer)) {
            this.addFatalErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ApplyIsEmpValidator_0", "tdc-caqm-opplugin", new Object[0]));
        }
    }
}
