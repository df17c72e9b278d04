/*
 * Lets an application operation proceed only while the stored bill is still in the SUBMIT_NO
 * status of CerStatusEnum. validateStatus reloads the first entity's record by id, reading only
 * cerstatus, and adds a fatal error for any other status. The page must then be reopened before
 * retrying.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;

public class ApplyStatusValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    // 判断流程当前状态是否变更
    private void validateStatus() {
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        DynamicObject bill = this.getDataEntities()[0].getDataEntity();
        DynamicObject dynamicObject = APPLY_SERVICE.queryApplyById("id,cerstatus",bill.getLong("id"));
        // A missing stored record skips the check and gives no message.
        if (HRObjectUtils.isEmpty(dynamicObject)) {
            return;
        }
        String cerStatus = dynamicObject.getString("cerstatus");
        // The enum number is the receiver of equals, so a null cerstatus does not throw. It simply
        // counts as a changed status and is rejected.
        if (!CerStatusEnum.SUBMIT_NO.getNumber().equals(cerStatus)) {
            this.addFatalErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ApplyStatusValidator_0", "tdc-caqm-opplugin", new Object[0]));
        }
    }
}
