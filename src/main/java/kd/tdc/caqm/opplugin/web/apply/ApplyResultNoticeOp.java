/*
 * Sends result notifications for certification application bills and flags them as notified. After
 * ResultNoticeValidator runs and the isopcancel check passes, beginOperationTransaction sets
 * isresultnotice to "1" on the chosen bills, and afterExecuteOperationTransaction sends the
 * messages through ApplyApplicationService.batchSendMessages. The radiosend option steers both
 * steps the same way: "10" covers every selected bill, and any other value covers only bills not
 * yet notified.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.opplugin.validator.apply.ResultNoticeValidator;

/** 结果通知服务
 * 
 */
public class ApplyResultNoticeOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new ResultNoticeValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(
            Lists.newArrayList("cerresult", "isresultnotice",
                "person", "cerresoluteresult"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // 处理方案异常终止
        OperateOption option = getOption();
        String isOpCancel = option.getVariableValue("isopcancel", null);
        // Cancels silently when isopcancel is "1", as in the other apply operations.
        if (HRStringUtils.equals(isOpCancel, "1")) {
            args.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 服务
        ApplyApplicationService applyService = new ApplyApplicationService();

        // 认证申请单
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> ids = Arrays.stream(dataEntities)
            .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        if (ids.isEmpty()) {
            return;
        }

        // 是否单/批通知
        OperateOption option = getOption();
        // radiosend may be null; only the exact value "10" selects every bill, so a missing option
        // behaves like the not-yet-notified mode.
        String radioSend = option.getVariableValue("radiosend", null);

        // 更新结果通知标记为是，非全部发送时仅更新未通知的单据
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter[] qFilters = {idFilter};
        // Example: with radiosend other than "10" and three selected bills of which one has
        // isresultnotice "0", only that one bill is reloaded and flagged.
        if (!"10".equals(radioSend)) {
            QFilter notSentFilter = new QFilter("isresultnotice", "=", "0");
            qFilters = new QFilter[] {idFilter, notSentFilter};
        }
        DynamicObject[] applyBills = applyService.queryApplyByFilters("isresultnotice", qFilters);
        for (DynamicObject bill : applyBills) {
            // Only isresultnotice is loaded on these reloaded bills, so the save touches just this
            // flag.
            bill.set("isresultnotice", "1");
        }
        applyService.updateApplyDates(applyBills);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 服务
        ApplyApplicationService applyService = new ApplyApplicationService();

        // 申请数据
        DynamicObject[] dataEntities = e.getDataEntities();

        // 是否单/批通知
        OperateOption option = getOption();
        String radioSend = option.getVariableValue("radiosend", null);
        // The entities here are not the reloaded bills changed in the transaction, so their
        // isresultnotice still shows whether each bill had been notified before this run.
        if ("10".equals(radioSend)) {
            applyService.batchSendMessages(dataEntities);
        } else {
            // Bills already notified are skipped, matching the filter used in the transaction; if
            // none remain, an empty array is passed on.
            List<DynamicObject> dys =
                Arrays.stream(dataEntities)
                    .filter(dy -> !dy.getBoolean("isresultnotice"))
                    .collect(Collectors.toList());
            applyService.batchSendMessages(dys.toArray(new DynamicObject[0]));
        }
    }
}
