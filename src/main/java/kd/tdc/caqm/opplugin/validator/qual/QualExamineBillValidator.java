/*
 * Blocks an operation on a qualification examine bill unless its stored qualstatus is still
 * QUALEXAM_NO. The status is read fresh by bill id, so a change made after the page loaded is
 * caught.
 */
package kd.tdc.caqm.opplugin.validator.qual;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.qual.QualExamStatusEnum;

public class QualExamineBillValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        // 校验资格考核状态是否已变更
        validateQual();
    }

    private  void validateQual(){
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        for(ExtendedDataEntity dataEntity : this.getDataEntities()){
            DynamicObject bill = dataEntity.getDataEntity();
            // One service instance is reused for every entity, and only id and qualstatus are
            // loaded.
            DynamicObject qualBill = APPLY_SERVICE.queryApplyById("id,qualstatus",bill.getLong("id"));
            String qualStatus = qualBill.getString("qualstatus");
            // Any other status, including a missing one, gives a fatal error. The loop then goes
            // on, so every entity is checked.
            if(!QualExamStatusEnum.QUALEXAM_NO.getNumber().equals(qualStatus)){
                this.addFatalErrorMessage(dataEntity,ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。","QualExamineBillValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }

    }
}
