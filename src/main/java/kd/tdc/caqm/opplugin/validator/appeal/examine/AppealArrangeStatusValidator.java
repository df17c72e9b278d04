/*
 * Blocks an operation on appeal arrangements whose stored arrangestatus is no longer START_NO, so
 * only arrangements waiting to start pass.
 */
package kd.tdc.caqm.opplugin.validator.appeal.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;

public class AppealArrangeStatusValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        AppealArrangeApplicationService ARRANGE_SERVICE = new AppealArrangeApplicationService();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // 仅待开始的申诉安排可启动
            DynamicObject arrange = ARRANGE_SERVICE.queryOneById("id,arrangestatus", dataEntity.getDataEntity().getLong("id"));
            if (HRObjectUtils.isEmpty(arrange)) {
                // A missing stored arrangement adds no error for that entity.
                continue;
            }
            if (!AppealArrangeStatusEnum.START_NO.getNumber().equals(arrange.getString("arrangestatus"))) {
                // One fatal error is added per stale arrangement, and the other entities of the
                // batch are still checked.
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "AppealArrangeStatusValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
