/*
 * Blocks the operation for each bill whose resolution bill, looked up by the bill's
 * cerappealarr.id, no longer holds the RESOLUTION_NO status. The status is re-read through the
 * application service rather than taken from the loaded form data, and a bill whose arrangement
 * has no resolution row passes.
 */
package kd.tdc.caqm.opplugin.validator.appeal.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoStatusEnum;

public class AppealResoStatusValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        // One service instance is built per validate call and reused for every entity in the
        // batch.
        AppealResoApplicationService RESO_SERVICE = new AppealResoApplicationService();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // 仅未执行的执行单可提交；执行单按所属申诉安排重新查询
            DynamicObject reso = RESO_SERVICE.queryResoByArrId("id,appealresostatus", dataEntity.getDataEntity().getLong("cerappealarr.id"));
            if (HRObjectUtils.isEmpty(reso)) {
                continue;
            }
            // A mismatch adds a fatal message for this entity only, asking the user to reopen the
            // page; the loop goes on to the remaining entities.
            if (!AppealResoStatusEnum.RESOLUTION_NO.getNumber().equals(reso.getString("appealresostatus"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "AppealResoStatusValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
