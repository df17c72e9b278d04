/*
 * Rejects qualification reviews back to the application stage, guarded by QualExamineBillValidator
 * and by an isopcancel option that can cancel the whole operation beforehand. Inside the transaction
 * each entity has its status and result cleared and its handler and times stamped. The reject
 * reason is set only if the caller passed qualopinion, and the caqm_qualexamine node is removed
 * from actvchain. updateApplyDates then runs over the batch. Afterwards,
 * afterExecuteOperationTransaction sends all instanceid values to batchRejectTask.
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
import kd.tdc.caqm.bussiness.actv.ActvUtils;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineBillValidator;

/**
 * 资格审核【驳回到申请】
 * 驳回暂时不维护工作流--》任务触发点
 */

public class QualRejectOp extends HRDataBaseOp {

  @Override
  public void onPreparePropertys(final PreparePropertysEventArgs e) {

    // actvchain and the other reject fields must be loaded here so that beginOperationTransaction
    // can read and write them.
    final List<String> fieldKeys = e.getFieldKeys();
    fieldKeys.addAll(Lists.newArrayList("qualhandler", "qualhandletime", "billstatus", "instanceid", "qualresult",
            "qualstatus", "qualopinion", "qualrejectreason", "billstatus", "supervisor.id", "person.id", "actvchain",
            "submiter.id", "creator.id", "auditstatus", "isoverdue", "modifytime", "modifier"));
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
    // The value is null when the option is absent; only the exact value "1" sets cancel, which
    // stops the operation before any field is written or any task is rejected.
    String isOpCancel = operateOption.getVariableValue("isopcancel", null);
    if (HRStringUtils.equals(isOpCancel, "1")) {
      e.setCancel(true);
    }
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {

    super.beginOperationTransaction(e);
    QualApplicationService QUAL_SERVICE = new QualApplicationService();

    DynamicObject[] dataEntities = e.getDataEntities();
    if (ArrayUtils.isEmpty(dataEntities)) {
      return;
    }
    // 赋值
    OperateOption operateOption = this.getOption();
    // One timestamp for the whole batch, shared by qualhandletime and modifytime.
    Date date = new Date();
    for (DynamicObject dataEntity : dataEntities) {
      dataEntity.getLong("id");
      // Without the qualopinion option, the existing qualrejectreason is kept and not overwritten.
      if (operateOption.containsVariable("qualopinion")) {
        dataEntity.set("qualrejectreason", operateOption.getVariableValue("qualopinion"));
      }
      // Cleared to empty strings rather than set to a result value.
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
      // Only a non-empty chain is passed to delNode, and its result replaces the stored chain.
      if (!HRStringUtils.isEmpty(chain)) {
        chain = ActvUtils.delNode(chain, "caqm_qualexamine");
        dataEntity.set("actvchain", chain);
      }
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
    // An empty batch returns without calling batchRejectTask.
    if (ArrayUtils.isEmpty(dataEntities)) {
      return;
    }
    // One instanceid per bill, in bill order: bills with instance ids 21 and 22 give [21, 22].
    List<Long> instanceIds = new ArrayList<>(dataEntities.length);
    for (DynamicObject dataEntity : dataEntities) {
      instanceIds.add(dataEntity.getLong("instanceid"));
    }
    ACTV_EXTSERVICE.batchRejectTask(instanceIds);

  }

}
