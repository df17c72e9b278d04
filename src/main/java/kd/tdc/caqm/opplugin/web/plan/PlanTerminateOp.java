/*
 * Operation plugin that stops schedule records. It loads the status and run flag fields, registers
 * PlanTerminateValidator, and cancels the operation when the isopcancel variable is "1". In the
 * transaction, each record is set to the stopped status with run flag "0" and stamped with
 * modifier and modify time; unlike the start operation, no save service is called here.
 */
package kd.tdc.caqm.opplugin.web.plan;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.domain.database.enums.ScheduleStatusEnum;
import kd.tdc.caqm.opplugin.validator.plan.PlanTerminateValidator;

/**
 * PlanTerminateOp
 * 计划停用
 **/
public class PlanTerminateOp extends HRDataBaseOp {

    /**
     * 加载字段属性信息
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Only the status and run flag are added, since these are the custom fields the
        // transaction step writes.
        fieldKeys.addAll(Lists.newArrayList("scdustatus", "isrun"));
        e.setFieldKeys(fieldKeys);
    }

    /**
     * 添加操作校验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PlanTerminateValidator());
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        OperateOption operateOption = this.getOption();
        // Same cancel switch as in starting: the value "1" cancels, and anything else, including a
        // missing variable, continues.
        String isOpCancel = operateOption.getVariableValue("isopcancel",null);
        if(HRStringUtils.equals(isOpCancel,"1")){
            e.setCancel(true);
        }
    }

    /**
     * 执行操作前事务处理
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        Date date = new Date();
        // Time and user are read once, so all records in the batch share the same stamp.
        long currUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject schBill : dataEntitys) {
            // Setting the stopped code and run flag "0" together keeps the two fields consistent.
            schBill.set("scdustatus", ScheduleStatusEnum.HAS_STOP.getCode());
            schBill.set("isrun","0");
            schBill.set("modifier", currUserId);
            schBill.set("modifytime", date);
        }
    }
}
