/*
 * Checks each exam arrangement bill before it is started. Four independent tests run in order.
 * examinestatus must equal ARRANGE_START. Examiners are required when judgeseval is set, unless
 * the config parameter cerarrange_not_need_examer is "true". reviewbegintime must lie after the
 * current time. reviewduration must be within 0 to 1000. No test returns early, so one entity can
 * collect several messages.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;
import kd.tdc.tdcs.bussiness.domain.cfgparam.CommCfgParamDomainService;

public class ArrangeStartValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        // The time is captured once before the loop, so every entity is compared against the same
        // instant.
        Date currentDate = new Date();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 状态校验
            String examineStatus = bill.getString("examinestatus");
            if (!ExamineArrangeEnum.ARRANGE_START.getNumber().equals(examineStatus)) {
                // Only the status test uses addFatalErrorMessage; the later tests use
                // addErrorMessage.
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("启动失败。单据未完成信息录入，或流程状态已发生变更。", "ArrangeStartValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
            // 评委为空校验,（必须有一个评委）
            boolean needExamer = bill.getBoolean("judgeseval");
            DynamicObjectCollection examers = bill.getDynamicObjectCollection("examerentity");
            CommCfgParamDomainService commCfgParamDomainService = new CommCfgParamDomainService();
            // The parameter is read inside the loop, once per entity. Only the exact string "true"
            // waives the examiner requirement, and null or any other value leaves it in force.
            String notNeedExamer = commCfgParamDomainService.getConfigParamByNumber("cerarrange_not_need_examer");
            // Example: with judgeseval true and no rows in examerentity, a parameter of "false" or
            // null adds the error, while "true" lets the bill pass.
            if (needExamer && HRCollUtil.isEmpty(examers) && !"true".equals(notNeedExamer)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“考核评委”。", "ArrangeStartValidator_2", "tdc-caqm-opplugin", new Object[0]));
            }
            // 评价开始时间校验
            Date reviewbegintime = bill.getDate("reviewbegintime");
            // A null start time skips this test. A start time equal to the captured instant is not
            // before it, so it passes.
            if (reviewbegintime != null && reviewbegintime.before(currentDate)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请确保“评价开始时间”大于当前时间。", "ArrangeStartValidator_6", "tdc-caqm-opplugin", new Object[0]));
            }
            // 评价时长校验 0 ~ 1000
            int duration = bill.getInt("reviewduration");
            // Both bounds are inclusive: 0 and 1000 pass, while -1 and 1001 add the error.
            if (duration < 0 || duration > 1000) {
                addErrorMessage(dataEntity, ResManager.loadKDString("“评价时长”须在[0,1000]之间。", "ArrangeStartValidator_7", "tdc-caqm-opplugin", new Object[0]));
            }

        }
    }
}
