/*
 * Submits an employee application. It loads the fields it writes and runs the status, HR and
 * repeat-submit validators. Inside the transaction it stamps the first entity: cerstatus becomes
 * CER_IN, the submitter is the current user with the current time, and a caqm_empapplybill node is
 * added to actvchain. It also sets isempcer to "3", resets isoverdue to "0" and updates the modify
 * time and modifier.
 */
package kd.tdc.caqm.opplugin.web.apply.emp;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.actv.ActvUtils;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.opplugin.validator.apply.ApplyIsHrValidator;
import kd.tdc.caqm.opplugin.validator.apply.ApplyRepeatSubmitValidator;
import kd.tdc.caqm.opplugin.validator.apply.ApplyStatusValidator;

/**
 * 员工申请单提交
 */
public class EmpApplySubmitOp extends HRDataBaseOp {

    /**
     * 服务处理
     * 查询以及操作过程中所使用到的数据字段，配合具体业务需要进行调整。
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Every field set in beginOperationTransaction must be listed here; person, cerplan,
        // cerstand and cerlevel are loaded too, although this class does not write them.
        fieldKeys.addAll(Lists.newArrayList(
                "cerstatus",
                "isempcer",
                "submiter",
                "submittime",
                "actvchain",
                "cerplan",
                "isoverdue",
                "modifytime",
                "modifier",
                "person",
                "cerstand",
                "cerlevel"
        ));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 申请单状态校验器
        e.addValidator(new ApplyStatusValidator());
        e.addValidator(new ApplyIsHrValidator());
        // 新提交校验
        e.addValidator(new ApplyRepeatSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        if (HRArrayUtils.isEmpty(dataEntitys))
            return;
        // Only the first entity is stamped; any others in the batch keep their values.
        DynamicObject dataEntity = dataEntitys[0];
        dataEntity.set("cerstatus",
                CerStatusEnum.CER_IN.getNumber());
        // The submitter and the modifier are both the current user, but submittime and modifytime
        // come from separate new Date() calls, so they can differ slightly.
        dataEntity.set("submiter",
                RequestContext.get().getCurrUserId());
        dataEntity.set("submittime", new Date());
        // The existing chain string is passed in and the returned value replaces it, so each
        // submit adds one more caqm_empapplybill node.
        String actvChain = ActvUtils.addNode(dataEntity.getString("actvchain"),
                "caqm_empapplybill");
        dataEntity.set("actvchain", actvChain);
        dataEntity.set("isempcer","3");
        // Every submit clears the overdue flag, whatever it held before.
        dataEntity.set("isoverdue", "0");
        dataEntity.set("modifytime", new Date());
        dataEntity.set("modifier",
                RequestContext.get().getCurrUserId());
    }
}
