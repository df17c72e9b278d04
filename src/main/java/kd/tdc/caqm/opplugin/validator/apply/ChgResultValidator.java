/*
 * Allows a result change only for applications whose freshly queried cerstatus equals CER_DONE.
 * Each entity is re-read by its id, and an entity whose row is missing is skipped.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;

public class ChgResultValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // 仅认证已完成的申请单可调整结果
            DynamicObject apply = APPLY_SERVICE.queryApplyById("id,cerstatus", dataEntity.getDataEntity().getLong("id"));
            if (HRObjectUtils.isEmpty(apply)) {
                continue;
            }
            // Any other status adds a fatal error for this entity, including one another user
            // changed after the page was opened. The loop then goes on to check the remaining
            // entities.
            if (!CerStatusEnum.CER_DONE.getNumber().equals(apply.getString("cerstatus"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ChgResultValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
