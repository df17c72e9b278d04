/*
 * Marks qualification reviews as passed, guarded by QualExamineBillValidator and by a cancel check.
 * beforeExecuteOperationTransaction stops the whole operation when the caller sets the isopcancel
 * option to "1". Otherwise beginOperationTransaction stamps each entity with QUALEXAM_DONE, a
 * QUALEXAM_PASS result, the current user and the time, then calls updateApplyDates.
 * afterExecuteOperationTransaction hands all instanceid values to batchConsentTask.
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
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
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
public class QualPassOp extends HRDataBaseOp {

  @Override
  public void onPreparePropertys(final PreparePropertysEventArgs e) {

    final List<String> fieldKeys = e.getFieldKeys();
    // Every field that is set or read in the later hooks must be listed here, or it is not loaded
    // on the entities those hooks receive.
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
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

    super.beforeExecuteOperationTransaction(e);
    OperateOption operateOption = this.getOption();
    // The default is null, so a missing option leaves the operation running; only the exact string
    // "1" cancels it.
    String isOpCancel = operateOption.getVariableValue("isopcancel", null);
    if (HRStringUtils.equals(isOpCancel, "1")) {
      // The cancel is set before the transaction begins, so no field is written, no apply date is
      // updated and no task is consented.
      e.setCancel(true);
    }
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {

    super.beginOperationTransaction(e);
    QualApplicationService QUAL_SERVICE = new QualApplicationService();

    DynamicObject[] dataEntities = e.getDataEntities();
    // 赋值
    OperateOption operateOption = this.getOption();
    // Shared timestamp for qualhandletime across the batch; modifytime below takes a fresh new
    // Date() per entity, so it can be a few milliseconds later.
    Date date = new Date();
    // updateApplyDates runs only after this loop, so it sees every entity with its pass values
    // already set.
    for (DynamicObject dataEntity : dataEntities) {
      dataEntity.set("qualopinion", operateOption.getVariableValue("qualopinion"));
      dataEntity.set("qualresult", QualExamResultEnum.QUALEXAM_PASS.getNumber());
      dataEntity.set("qualstatus", QualExamStatusEnum.QUALEXAM_DONE.getNumber());
      // 赋审核操作人
      dataEntity.set("qualhandler", RequestContext.get().getCurrUserId());
      // 执行状态
      dataEntity.set("billstatus", "C");
      dataEntity.set("auditstatus", "C");
      // 业务处理时间：以操作日志为准
      dataEntity.set("qualhandletime", date);
      // 是否逾期
      dataEntity.set("isoverdue", "0");
      // 操作时间 、操作人
      dataEntity.set("modifytime", new Date());
      dataEntity.set("modifier", RequestContext.get().getCurrUserId());
    }

    // 更新其他已报名
    QUAL_SERVICE.updateApplyDates(dataEntities);

  }

  @Override
  public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    final ActvGenerateExtService ACTV_EXTSERVICE = new ActvGenerateExtService();
    DynamicObject[] dataEntities = e.getDataEntities();
    // With an empty batch there is nothing to consent, so the method returns before building the
    // list.
    if (ArrayUtils.isEmpty(dataEntities)) {
      return;
    }
    List<Long> instanceIds = new ArrayList<>(dataEntities.length);
    for (DynamicObject dataEntity : dataEntities) {
      instanceIds.add(dataEntity.getLong("instanceid"));
    }
    ACTV_EXTSERVICE.batchConsentTask(instanceIds);
  }

}
