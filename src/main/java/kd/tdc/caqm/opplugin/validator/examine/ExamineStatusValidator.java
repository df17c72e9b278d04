/*
 * Allows an examine bill operation only while its stored examinestatus equals EXAMINE_NO of
 * ExamineStatusEnum. After the base checks, each entity's record is reloaded by id through
 * ExamineApplicationService, and any other status adds a fatal error that asks the user to reopen
 * the page. A record that cannot be found passes.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;

public class ExamineStatusValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    private void validateStatus() {
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject dynamicObject = EXAMINE_SERVICE.queryOneById("id,examinestatus",bill.getLong("id"));
            // A missing stored record gives no message, so the operation is not blocked by this
            // validator.
            if (HRObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            String examineStatus = dynamicObject.getString("examinestatus");
            // Any status other than EXAMINE_NO fails, including null, because equals is called on the
            // enum number.
            if (!ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineStatus)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ExamineSaveValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
