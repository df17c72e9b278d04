/*
 * Allows stopping a caqm_cerplan plan only when its stored scdustatus equals the HAS_START code,
 * re-reading each plan by id. A plan whose row cannot be loaded is skipped.
 */
package kd.tdc.caqm.opplugin.validator.plan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.domain.database.enums.ScheduleStatusEnum;

public class PlanTerminateValidator extends HRDataBaseValidator {

    private static final String ENTITY = "caqm_cerplan";

    @Override
    public void validate() {
        super.validate();
        HRBaseServiceHelper planHelper = new HRBaseServiceHelper(ENTITY);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // 仅已启动的计划可停用
            DynamicObject plan = planHelper.queryOne("id,scdustatus", dataEntity.getDataEntity().getLong("id"));
            if (HRObjectUtils.isEmpty(plan)) {
                continue;
            }
            // The test is the reverse of PlanStartValidator's, so a plan that was never started or
            // has an empty status gets the fatal error.
            if (!ScheduleStatusEnum.HAS_START.getCode().equals(plan.getString("scdustatus"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "PlanTerminateValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
