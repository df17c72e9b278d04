/*
 * Refuses an operation on an employee self-assessment bill once its stored status is finished or
 * stopped. For every entity in the batch it reloads selfassstatus by id through
 * EmpSelfApplicationService. A fatal error is added when the value equals EMPSELF_DONE or
 * EMPSELF_STOP, and any other status, including null, passes.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.bussiness.domain.selfass.enums.EmpSelfStatusEnum;

public class EmpSelfAssessStatusValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        EmpSelfApplicationService empSelfAppService = new EmpSelfApplicationService();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 状态校验
            DynamicObject billInDb = empSelfAppService.queryById("selfassstatus", bill.getLong("id"));
            String selfAssStatus = billInDb.getString("selfassstatus");
            // Calling equals on the enum numbers keeps a null status from throwing; null matches
            // neither value, so it is not rejected.
            if (EmpSelfStatusEnum.EMPSELF_DONE.getNumber().equals(selfAssStatus)
                    || EmpSelfStatusEnum.EMPSELF_STOP.getNumber().equals(selfAssStatus)) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "EmpSelfAssessStatusValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
