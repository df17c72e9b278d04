/*
 * Rejects qualification-review bills back to the application stage. beginOperationTransaction
 * clears the exam status and result, stores the caller's opinion as the reject reason and stamps
 * handler and times. It also removes the caqm_qualexamine node from actvchain and calls
 * updateIsOverDue for each bill, then calls updateApplyDates for the batch.
 * afterExecuteOperationTransaction sends every instanceid to batchRejectTask rather than
 * consenting. QualExamineBillValidator checks the bills, and onPreparePropertys loads the person,
 * supervisor, submitter and chain fields this path needs.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.actv.ActvUtils;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineBillValidator;

/**
 * 资格审核【驳回到申请】 驳回暂时不维护工作流--》任务触发点
 */
public class QualRejectBillOp extends HRDataBaseOp {
  private static final Log LOGGER = LogFactory.getLog(QualRejectBillOp.class);

  @Override
  public void onPreparePropertys(final PreparePropertysEventArgs e) {

    final List<String> fieldKeys = e.getFieldKeys();
    // actvchain must be in this list because beginOperationTransaction reads it and writes it
    // back.
    fieldKeys.addAll(Lists.newArrayList("qualhandler", "qualhandletime", "instanceid", "qualresult",
        "qualstatus", "qualopinion", "qualrejectreason", "billstatus", "auditstatus",
        "supervisor.id", "person.id", "actvchain", "submiter.id", "isoverdue", "modifytime",
        "modifier"));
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
    ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();

    LOGGER.info("kd.tdc.caqm.opplugin.web.qual.QualRejectBillOp.beginOperationTransaction");
    DynamicObject[] dataEntities = e.getDataEntities();
    // An empty batch returns before any service call, including updateApplyDates.
    if (ArrayUtils.isEmpty(dataEntities)) {
      return;
    }
    // 赋值
    OperateOption operateOption = this.getOption();
    Date date = new Date();
    for (DynamicObject dataEntity : dataEntities) {
      // The bill id is read here because updateIsOverDue is called with it once for each bill,
      // inside this same loop.
      long billId = dataEntity.getLong("id");
      // The qualopinion option is stored in qualrejectreason, and the bill's own qualopinion field
      // is not touched.
      dataEntity.set("qualrejectreason", operateOption.getVariableValue("qualopinion"));
      // Status and result are emptied rather than set to a reject value.
      dataEntity.set("qualstatus", "");
      dataEntity.set("qualresult", "");
      // 赋审核操作人
      dataEntity.set("qualhandler", RequestContext.get().getCurrUserId());
      // 业务处理时间：以操作日志为准
      dataEntity.set("qualhandletime", date);
      // 是否逾期
      dataEntity.set("isoverdue", "0");
      // 操作时间 、操作人
      dataEntity.set("modifytime", date);
      dataEntity.set("modifier", RequestContext.get().getCurrUserId());
      // 移除一节点
      String chain = dataEntity.getString("actvchain");
      // Null or empty chains are skipped; otherwise the caqm_qualexamine node is removed and the
      // shortened chain is written back.
      if (!HRStringUtils.isEmpty(chain)) {
        chain = ActvUtils.delNode(chain, "caqm_qualexamine");
        dataEntity.set("actvchain", chain);
      }
      // 更新申请单【逾期】
      APPLY_SERVICE.updateIsOverDue(billId);
    }

    // 更新其他已报名
    QUAL_SERVICE.updateApplyDates(dataEntities);

  }

  /**
   * 触发下个任务
   */
  @Override
  public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    super.afterExecuteOperationTransaction(e);
    final ActvGenerateExtService ACTV_EXTSERVICE = new ActvGenerateExtService();
    DynamicObject[] dataEntities = e.getDataEntities();
    if (ArrayUtils.isEmpty(dataEntities)) {
      return;
    }
    // One instanceid per bill, in bill order, so batchRejectTask receives exactly the tasks of
    // this batch.
    List<Long> instanceIds = new ArrayList<>(10);
    for (DynamicObject dataEntity : dataEntities) {
      instanceIds.add(dataEntity.getLong("instanceid"));
    }
    ACTV_EXTSERVICE.batchRejectTask(instanceIds);

  }

}
