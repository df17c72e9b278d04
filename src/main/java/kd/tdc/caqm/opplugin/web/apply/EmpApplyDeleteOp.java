/*
 * Deletes employee applications. It loads cerstatus and isempcer and adds the delete and HR
 * validators. A caller can cancel the operation by passing the option isopcancel = "1". Otherwise,
 * inside the transaction, it clears cerstatus on every entity and hands them all to
 * updateApplyDates.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.opplugin.validator.apply.ApplyDeleteValidator;
import kd.tdc.caqm.opplugin.validator.apply.ApplyIsHrValidator;

/**<br>
 *  人员申请单删除
 */
public class EmpApplyDeleteOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These fields are added so cerstatus is loaded and can be written in
        // beginOperationTransaction.
        fieldKeys.addAll(Lists.newArrayList("cerstatus",
                "isempcer"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ApplyDeleteValidator());
        e.addValidator(new ApplyIsHrValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 获取操作参数
        OperateOption operateOption = this.getOption();
        // 取消参数
        String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        // Only the exact string "1" cancels; if the option is missing, the null default lets the
        // delete go on.
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        DynamicObject[] dataEntitys = e.getDataEntities();
        // Every selected entity is cleared, not just the first one.
        for (DynamicObject dataEntity : dataEntitys) {
            dataEntity.set("cerstatus", "");
        }
        // This runs after the loop, so the service receives entities whose cerstatus is already
        // empty.
        APPLY_SERVICE.updateApplyDates(dataEntitys);
    }
}
