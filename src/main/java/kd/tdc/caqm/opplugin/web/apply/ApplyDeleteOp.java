/*
 * Handles deletion of certification application bills by checking them and clearing their
 * certification status. ApplyDeleteValidator and ApplyIsSelfSubmitValidator are registered to
 * check the selection. The before-transaction hook cancels when the isopcancel option is "1".
 * beginOperationTransaction then blanks cerstatus on every entity and saves the batch through
 * ApplyApplicationService.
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
import kd.tdc.caqm.opplugin.validator.apply.ApplyIsSelfSubmitValidator;

public class ApplyDeleteOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // cerstatus must be loaded here so that it can be set and saved below.
        fieldKeys.addAll(Lists.newArrayList("cerstatus", "isempcer"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        OperateOption operateOption = getOption();
        String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        // 处理方案异常终止
        if (HRStringUtils.equals(isOpCancel, "1")) {
            // Cancels without a message; a null or any other value lets the deletion go ahead.
            e.setCancel(true);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ApplyDeleteValidator());
        e.addValidator(new ApplyIsSelfSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();

        DynamicObject[] dataEntitys = e.getDataEntities();

        for(DynamicObject dataEntity : dataEntitys){
            // An empty string, not null, is written for every entity, whatever its current status.
            dataEntity.set("cerstatus", "");
        }
        // All entities are saved in one batch call after the loop.
        APPLY_SERVICE.updateApplyDates(dataEntitys);
    }
}
