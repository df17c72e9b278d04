/*
 * Stops a certification application from being started twice. Unless the operation variable
 * allowRepeatSubmit is "1", each entity is checked in turn. The first check asks whether an
 * application for the same person and standard is already in a workflow. The second asks whether a
 * record already holds that standard at that level. Either hit adds a fatal error that names the
 * standard, plus the level for the second case.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;

public class ApplyRepeatSubmitValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        RecordApplicationService RECORD_SERVICE = new RecordApplicationService();
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        // 是否可以重复提交
        String allowRepeatSubmit = this.getOption().getVariables().get("allowRepeatSubmit");
        // 可以重复提交则不校验
        if ("1".equals(allowRepeatSubmit)) {
            return;
        }
        // Each entity is checked on its own, so an error on one bill does not stop the others from
        // being checked.
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The ids are read through the reference fields person, cerstand and cerlevel. The
            // names only fill the {0} and {1} placeholders of the messages.
            long personId = dataEntity.getLong("person.id");
            long cerStandId = dataEntity.getLong("cerstand.id");
            String cerStandName = dataEntity.getString("cerstand.name");
            long cerLevelId = dataEntity.getLong("cerlevel.id");
            String cerLevelName = dataEntity.getString("cerlevel.name");

            if (APPLY_SERVICE.checkCreApplyIsInWorkFlow(personId, cerStandId)) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("已存在“{0}”的认证申请流程，请勿重复发起。", "ApplyRepeatSubmitValidator_0", "tdc-caqm-opplugin", new Object[]{cerStandName}));
                // continue keeps an entity that is already in a workflow to a single message, so
                // the level check below is skipped for it.
                continue;
            }
            // This check also takes the level. A person in no workflow for the standard can still
            // be rejected here when the record service reports an existing qualification for that
            // standard and level.
            if (RECORD_SERVICE.checkCreApplyIsRepeatSubmit(personId, cerStandId, cerLevelId)) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("已有“{0}{1}”的任职资格，请勿重复发起。", "ApplyRepeatSubmitValidator_1", "tdc-caqm-opplugin", new Object[]{cerStandName, cerLevelName}));
            }
        }

    }
}
