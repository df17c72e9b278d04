/*
 * Rejects appeal-deal bills and sends them back to draft. After the status validator has passed,
 * each bill gets the rejection reason, the current user and one shared timestamp. Its bill, audit
 * and workflow statuses are reset, and its appeal, activity and deal statuses are cleared. The
 * comm records that share the bill's billno then have their messages dismissed and are deleted,
 * all inside the operation transaction.
 */
package kd.tdc.caqm.opplugin.web.appeal.deal;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.MsgMaintainApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.service.AppealCommDomainService;
import kd.tdc.caqm.opplugin.validator.appeal.deal.AppealDealStatusValidator;

/**
 * @Desc 申诉处理-驳回
 */
public class AppealDealRejectOp extends HRDataBaseOp {

    /**
     * Adds "commers" to the fields the operation loads, so it is present on the entities passed to
     * the later stages.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("commers"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Calling super first keeps whatever validators the base class registers; the status
        // validator is added after them.
        super.onAddValidators(e);
        e.addValidator(new AppealDealStatusValidator());//提交/驳回状态校验器
    }

    /**
     * @Desc 开启事务时写操作
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption operateOption = this.getOption();
        // The caller must put the reason into the operation option under "details" before running
        // the operation; the same text is written to every bill in the batch.
        String rejectStr = operateOption.getVariableValue("details");//获取驳回原因txt内容
        DynamicObject[] dataEntities = e.getDataEntities();
        // A single Date is created before the loop, so every bill rejected in one batch gets
        // exactly the same handle time.
        Date date = new Date();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("rejectopinion", rejectStr);//被驳意见
            dataEntity.set("handler", RequestContext.get().getCurrUserId());//处理人
            dataEntity.set("handletime", date);//处理时间
            dataEntity.set("billstatus", "A");//单据状态：暂存
            dataEntity.set("auditstatus", "A");//审核状态：暂存
            dataEntity.set("isexistsworkflow", "0");//工作流字段：否
            dataEntity.set("appealstatus", EmpAppealStatusEnum.SUBMIT_NO.getNumber());//申发转态：未申发
            dataEntity.set("appealtime", null);//申发时间
            dataEntity.set("actvstatus", "");//活动状态
            dataEntity.set("dealstatus", "");//处理状态
            //-------撤回消息-----------------------------------
            Set<Long> delCommPersonIds = new HashSet<>();
            MsgMaintainApplicationService MSG_SERVICE = new MsgMaintainApplicationService();
            String billno = dataEntity.getString("billno");//单据编号
            AppealCommDomainService commService = new AppealCommDomainService();
            // Comm records are linked to the bill by its billno string rather than by id, so only
            // records with exactly the same bill number are found.
            DynamicObject[] commObjs = commService.queryCommByFilters("id,billstatus,person,commstatus", new QFilter[]{new QFilter("billno", "=", billno)});
            if (HRArrayUtils.isNotEmpty(commObjs)) {
                // peek only runs because toArray consumes the stream; each row's message is
                // dismissed here, before any row is deleted below.
                DynamicObject[] updateCommObjs = Arrays.stream(commObjs).peek(row -> {
                    delCommPersonIds.add(row.getLong("person.id"));
                    MSG_SERVICE.dismissingMsg(row.getLong("id"), "caqm_appealcommbill", "caqm_appealcomm");
                }).toArray(DynamicObject[]::new);
                // updateCommObjs always has the same length as commObjs, so this check repeats the
                // one above.
                if (HRArrayUtils.isNotEmpty(updateCommObjs)) {
                    Object[] ids = Arrays.stream(updateCommObjs).map(row -> row.getLong("id")).toArray();
                    commService.delete(ids);//删除
                }
            }
        }
    }

}
