/*
 * Marks the selected qualification-review bills as passed, then consents their workflow tasks. The
 * platform calls the hooks in order. onPreparePropertys loads the fields the later steps read and
 * write, and onAddValidators adds QualExamineBillValidator. beginOperationTransaction writes the
 * pass result, handler and timestamps, then calls updateApplyDates.
 * afterExecuteOperationTransaction sends every bill's instanceid to batchConsentTask.
 */
package kd.tdc.caqm.opplugin.web.qual;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.bussiness.domain.qual.QualExamResultEnum;
import kd.tdc.caqm.bussiness.domain.qual.QualExamStatusEnum;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineBillValidator;

/**
 * 资格审核【通过】
 *
 */
public class QualPassBillOp extends HRDataBaseOp {

  @Override
  public void onPreparePropertys(final PreparePropertysEventArgs e) {

    final List<String> fieldKeys = e.getFieldKeys();
    // Every field that is set or read below must be listed here; a field left out is not loaded on
    // the entities handed to the later hooks.
    fieldKeys.addAll(
        Lists.newArrayList("qualhandler", "qualhandletime", "instanceid", "qualresult", "qualstatus",
            "qualopinion", "qualrejectreason", "billstatus", "auditstatus", "isoverdue",
            "modifytime", "modifier"));
    e.setFieldKeys(fieldKeys);
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {

    super.onAddValidators(e);
    e.addValidator(new QualExamineBillValidator());
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {

    super.beginOperationTransaction(e);
    QualApplicationService QUAL_SERVICE = new QualApplicationService();

    DynamicObject[] dataEntities = e.getDataEntities();
    // 赋值
    OperateOption operateOption = this.getOption();
    // One timestamp for the whole batch, so every bill gets the same qualhandletime and
    // modifytime.
    Date date = new Date();
    // All fields are set before updateApplyDates runs after this loop, so that service sees the
    // bills already marked QUALEXAM_DONE and QUALEXAM_PASS.
    for (DynamicObject dataEntity : dataEntities) {
      // The opinion comes from the operation option the caller passed, not from the bill itself.
      dataEntity.set("qualopinion", operateOption.getVariableValue("qualopinion"));
      dataEntity.set("qualstatus", QualExamStatusEnum.QUALEXAM_DONE.getNumber());
      dataEntity.set("qualresult", QualExamResultEnum.QUALEXAM_PASS.getNumber());
      dataEntity.set("billstatus", "C");
      dataEntity.set("auditstatus", "C");
      dataEntity.set("qualhandler", RequestContext.get().getCurrUserId());
      dataEntity.set("qualhandletime", date);
      dataEntity.set("isoverdue", "0");
      dataEntity.set("modifytime", date);
      dataEntity.set("modifier", RequestContext.get().getCurrUserId());
    }

    // 更新其他已报名
    QUAL_SERVICE.updateApplyDates(dataEntities);

  }

  @Override
  public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    final ActvGenerateExtService ACTV_EXTSERVICE = new ActvGenerateExtService();
    DynamicObject[] dataEntities = e.getDataEntities();
    // With no bills there is no task to consent, so batchConsentTask is never called with an empty
    // list.
    if (ArrayUtils.isEmpty(dataEntities)) {
      return;
    }
    // One instanceid per bill, in bill order; two bills with instance ids 11 and 12 give the list
    // [11, 12].
    List<Long> instanceIds = new ArrayList<>(dataEntities.length);
    for (DynamicObject dataEntity : dataEntities) {
      instanceIds.add(dataEntity.getLong("instanceid"));
    }
    ACTV_EXTSERVICE.batchConsentTask(instanceIds);
  }
}
