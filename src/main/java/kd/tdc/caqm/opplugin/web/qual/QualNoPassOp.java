/*
 * Applies the not-pass decision to qualification exams. An isopcancel option value of "1" cancels
 * the operation before the transaction. Otherwise each bill is marked exam done with a no-pass
 * result and a terminated certificate status, stamped with the current user and time, and its
 * history and overdue flag are updated, followed by an apply date update for the batch. After the
 * transaction the person and any supervisor are messaged, and the workflow tasks named by each
 * bill's instanceid are terminated together.
 */
package kd.tdc.caqm.opplugin.web.qual;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.bussiness.domain.qual.QualExamResultEnum;
import kd.tdc.caqm.bussiness.domain.qual.QualExamStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineBillValidator;

public class QualNoPassOp extends HRDataBaseOp {

    /**
     * 将数据包编辑页字段添加进插件
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields read or written here, including the company, admin org and position
        // history fields, so they are loaded onto the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("qualhandler", "terreason", "cerstatus",
                "billstatus", "qualhandletime", "cerstatus", "instanceid",
                "qualresult", "qualstatus", "qualopinion", "qualrejectreason",
                "person.id", "supervisor.id", "terminater", "terminatetime",
                "companyhis", "adminorghis", "positionhis", "billstatus", "auditstatus","actvchain","submiter.id"
        ));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // QualExamineBillValidator checks the bills before any change is made.
        e.addValidator(new QualExamineBillValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        OperateOption operateOption = this.getOption();
        // The default is null, so the cancel flag is set only when the caller passed isopcancel as
        // exactly "1"; any other value lets the operation go on.
        String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        QualApplicationService QUAL_SERVICE = new QualApplicationService();
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        DynamicObject[] dataEntities = e.getDataEntities();
        OperateOption operateOption = this.getOption();
        // One shared timestamp, so handle time and terminate time match on every bill.
        Date date = new Date();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("billstatus","A");
            //终止原因
            dataEntity.set("terreason", operateOption.getVariableValue("qualopinion"));
            dataEntity.set("cerstatus", CerStatusEnum.CER_TERMINATE.getNumber());
            dataEntity.set("qualopinion", operateOption.getVariableValue("qualopinion"));
            dataEntity.set("qualstatus", QualExamStatusEnum.QUALEXAM_DONE.getNumber());
            dataEntity.set("qualresult", QualExamResultEnum.QUALEXAM_NOPASS.getNumber());
            // The current user is recorded both as exam handler and as terminater.
            dataEntity.set("qualhandler",RequestContext.get().getCurrUserId());
            dataEntity.set("qualhandletime", date);
            dataEntity.set("billstatus","C");
            dataEntity.set("auditstatus","C");
            dataEntity.set("terminater", RequestContext.get().getCurrUserId());
            dataEntity.set("terminatetime", date);
            // Called per bill after its status fields are set.
            CommUtils.setPersonHisMsg(dataEntity);
            //更新申请记录是否过期字段
            APPLY_SERVICE.updateIsOverDue(dataEntity.getLong("id"));
        }
        //更新人员资质对应阶段的申请时间
        QUAL_SERVICE.updateApplyDates(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final MessageService MESSAGE_SERVICE = new MessageService();
        final HrpiService HRPI_SERVICE = new HrpiService();
        final ActvGenerateExtService ACTV_EXTSERVICE = new ActvGenerateExtService();
        DynamicObject[] dataEntities = e.getDataEntities();
        // With no bills, no messages are sent and no tasks are terminated.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        //发送消息，提交不通过，获取人
        for (DynamicObject dataEntity : dataEntities) {
            long pkId = dataEntity.getLong("id");
            //发送提示--业务更新人
            long personId = dataEntity.getLong("person.id");
            // The person id is resolved to user ids, which receive the template message tied to
            // this bill's primary key.
            List<Long> userIds = HRPI_SERVICE.getUserIdFromPersonId(personId, "person");
            MESSAGE_SERVICE.sendTemplateMessage(pkId, userIds, "caqm_empapplybill", "caqm_qualexamine_empdisapprove");

            //上级管理者不同意评估
            Map<String, Object> supervisorMap = HRPI_SERVICE.getSupervisor(personId);
            // An empty map means no supervisor, so only the person is notified; otherwise the map
            // must hold the supervisor's person id as a Long under person.id.
            if (!supervisorMap.isEmpty()) {
                long superiorPersonId = (Long) supervisorMap.get("person.id");
                // The supervisor's person id is resolved to user ids like the employee's, and they
                // receive the no-button message.
                List<Long> superiorIds = HRPI_SERVICE.getUserIdFromPersonId(superiorPersonId, "person");
                //上级领导查看评估结果通知配置的模板
                MESSAGE_SERVICE.sendTemplateMessageNoBtn(pkId, superiorIds, "caqm_qualexamine", "caqm_qualexamine_leaddisapprove");
            }
        }
        // A second pass gathers one instance id per bill, in bill order, for the single
        // termination call below.
        List<Long> instanceIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            instanceIds.add(dataEntity.getLong("instanceid"));
        }
        //批量终止工单
        ACTV_EXTSERVICE.batchTerminateTask(instanceIds);
    }
}
