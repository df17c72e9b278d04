/*
 * Blocks an operation on appeal review bills that are no longer at EXAMINE_NO in storage.
 */
package kd.tdc.caqm.opplugin.validator.appeal.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamStatusEnum;

public class AppealExamStatusValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        AppealExamApplicationService EXAM_SERVICE = new AppealExamApplicationService();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 仅未考核的考核单可提交；考核单按单据编号重新查询，取本单据
            for (DynamicObject exam : EXAM_SERVICE.queryFromBillNoByFilter("id,appealexamstatus", bill.getString("billno"))) {
                // If no stored bill matches the id, no error is added.
                if (exam.getLong("id") == bill.getLong("id")
                        && !AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(exam.getString("appealexamstatus"))) {
                    // The error is raised for the matching bill whenever its status is any code
                    // other than "10", such as EXAMINE_DONE or EXAMINE_TERMINATE.
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "AppealExamStatusValidator_0", "tdc-caqm-opplugin", new Object[0]));
                }
            }
        }
    }
}
