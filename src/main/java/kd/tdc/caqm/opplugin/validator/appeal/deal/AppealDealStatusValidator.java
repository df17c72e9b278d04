/*
 * Blocks an operation on appeal deal bills whose stored appealstatus is no longer APPEAL_IN, and
 * asks the user to reopen the page.
 */
package kd.tdc.caqm.opplugin.validator.appeal.deal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;

public class AppealDealStatusValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        AppealDealApplicationService DEAL_SERVICE = new AppealDealApplicationService();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // 仅申诉中的申诉单可驳回
            DynamicObject appeal = DEAL_SERVICE.queryAppealById("id,appealstatus", dataEntity.getDataEntity().getLong("id"));
            if (HRObjectUtils.isEmpty(appeal)) {
                // A bill with no stored row passes this check without an error.
                continue;
            }
            if (!EmpAppealStatusEnum.APPEAL_IN.getNumber().equals(appeal.getString("appealstatus"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "AppealDealStatusValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
