/*
 * Changes the certification result of up to 100 application bills chosen by the user and, when the
 * new result is a pass, shuts down the appeal process tied to them. ChgResultValidator checks the
 * selection, and the before-transaction hook cancels oversized batches or runs flagged isopcancel.
 * beginOperationTransaction writes the result, reason, user and time from the operation options
 * onto the bills and their record rows. afterExecuteOperationTransaction then abandons the
 * workflows of in-process appeals, marks the appeals terminated, and terminates the matching
 * communication, arrangement, exam and resolution bills; both transaction hooks read the same
 * result option.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.exception.WFEngineException;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealCommStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerResultEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.apply.ChgResultValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 调整结果
 */
public class ApplyChgResultOp extends HRDataBaseOp {
  private static final Log LOG = LogFactory.getLog(ApplyChgResultOp.class);

  @Override
  public void onAddValidators(AddValidatorsEventArgs args) {
    super.onAddValidators(args);
    args.addValidator(new ChgResultValidator());
  }

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    List<String> fieldKeys = e.getFieldKeys();
    // These keys are loaded onto the selected entities; the result update reloads bills by id, and
    // billno is what the after-transaction step uses in its error message.
    fieldKeys.addAll(Lists.newArrayList("billno", "person", "cerresoluteresult", "chgresultuser",
        "chgresulttime", "cerresult", "chgresultreason"));
    e.setFieldKeys(fieldKeys);
  }

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
    // 限制最多可同时操作100条的数据
    int length = args.getDataEntities().length;
    // A batch of 101 or more bills is cancelled with a message before any transaction starts;
    // exactly 100 passes.
    if (length > 100) {
      args.setCancelMessage(ResManager.loadKDString("最多支持批量调整100条数据结果。",
          "ApplyChgResultOp_1", "tdc-caqm-opplugin", new Object[0]));
      args.setCancel(true);
      return;
    }

    // 处理方案异常终止
    OperateOption option = getOption();
    // An isopcancel value of "1" cancels silently with no message; a missing option (null) or any
    // other value lets the operation run.
    String isOpCancel = option.getVariableValue("isopcancel", null);
    if (HRStringUtils.equals(isOpCancel, "1")) {
      args.setCancel(true);
    }
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    // 服务
    ApplyApplicationService applyService = new ApplyApplicationService();
    RecordApplicationService recordService = new RecordApplicationService();

    // 认证申请单
    DynamicObject[] dataEntities = e.getDataEntities();
    // Only the ids are taken from the entities; the bills are queried again below so that just the
    // result fields are loaded and saved.
    List<Long> applyBillIds = Arrays.stream(dataEntities)
        .map(dy -> dy.getLong("id"))
        .collect(Collectors.toList());
    if (applyBillIds.isEmpty()) {
      return;
    }

    // 选择结果
    OperateOption option = getOption();
    String result = option.getVariableValue("result", null);
    // A blank or absent result ends the method with nothing changed, so neither bills nor records
    // are touched.
    if (HRStringUtils.isBlank(result)) {
      return;
    }
    // reason may be null and is then written as null onto chgresultreason.
    String reason = option.getVariableValue("reason", null);

    long chgResultUserId = RequestContext.get().getCurrUserId();
    // One user id and one timestamp are shared by every bill in the batch, so all bills show the
    // same change time.
    Date chgResultTime = new Date();

    // 更新认证申请单结果信息
    DynamicObject[] applyBills = applyService.queryApplyByFilters(
        "chgresultuser,chgresulttime,cerresult,chgresultreason,resulticon",
        new QFilter[] {new QFilter("id", "in", applyBillIds)});
    for (DynamicObject bill : applyBills) {
      bill.set("chgresultuser", chgResultUserId);
      bill.set("chgresulttime", chgResultTime);
      bill.set("cerresult", result);
      bill.set("chgresultreason", reason);
      // 图标改为认定结果已调整
      bill.set("resulticon", "10");
    }
    // All bills are saved in a single batch call after every field is set; ids that no longer
    // match a bill are simply not updated.
    applyService.updateApplyDates(applyBills);

    // 更新认定记录表
    DynamicObject[] records = recordService.queryRecordByApplyIds(
        "cerresult", applyBillIds);
    // Applications without records are normal; returning here is safe because the bills have
    // already been saved.
    if (HRArrayUtils.isEmpty(records)) {
      return;
    }
    for (DynamicObject record : records) {
      // Every record linked to a selected application gets the same result as its bill, keeping
      // the two in step.
      record.set("cerresult", result);
    }
    recordService.updateDates(records);
  }

  @Override
  public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    // 服务
    AppealCommApplicationService appealCommService = new AppealCommApplicationService();
    AppealResoApplicationService appResoService = new AppealResoApplicationService();
    EmpAppealApplicationService appealService = new EmpAppealApplicationService();
    AppealArrangeApplicationService appArrService =
        new AppealArrangeApplicationService();
    AppealExamApplicationService appExamService = new AppealExamApplicationService();

    OperateOption option = getOption();
    // 选择结果
    String result = option.getVariableValue("result", null);

    // 当选择不通过则不做后续操作
    if (!CerResultEnum.CER_PASS.getNumber().equals(result)) {
      // Any result other than pass, including a missing option, leaves appeals untouched; the
      // result written in the transaction still stands.
      return;
    }

    // 认证申请单
    DynamicObject[] dataEntities = e.getDataEntities();
    // Maps application id to bill number so a failed appeal can be reported by its application's
    // number; toMap would throw IllegalStateException if an id appeared twice.
    Map<Long, String> idBillNoMap = Arrays.stream(dataEntities).collect(Collectors
        .toMap(dy -> dy.getLong("id"),
            dy -> dy.getString("billno")));
    if (idBillNoMap.isEmpty()) {
      return;
    }
    List<Long> applyIds = new ArrayList<>(idBillNoMap.keySet());

    // 终止流程中的申诉单
    DynamicObject[] appealBills = appealService.queryInProcessAppealByApplyIds(
        "id,billno,cerapply,dealstatus,appealstatus,actvstatus,handler,handletime"
            + ",companyhis,adminorghis,positionhis",
        applyIds);
    // With no in-process appeal the method stops here, so the communication, arrangement, exam and
    // resolution bills of these applications are also left unchanged.
    if (HRArrayUtils.isEmpty(appealBills)) {
      return;
    }
    Date modifyTime = new Date();
    long currUserId = RequestContext.get().getCurrUserId();
    // The capacities are only sizing hints taken from the number of applications; the collections
    // grow if one application has several appeals.
    List<Long> appealBillIds = new ArrayList<>(idBillNoMap.size());
    Map<String, String> errMap = new HashMap<>(idBillNoMap.size());
    for (DynamicObject appealBill : appealBills) {
      String appealBillId = appealBill.getString("id");
      appealBillIds.add(Long.valueOf(appealBillId));
      String appealBillNo = appealBill.getString("billno");
      String appealStatus = appealBill.getString("appealstatus");
      // 终止申述流程
      try {
        // The appeal id string serves as the workflow business key, and only a workflow that is
        // still running is abandoned.
        if (WorkflowServiceHelper.inProcess(appealBillId)) {
          // 流程终止
          WorkflowServiceHelper.abandonByBusienssKey(appealBillId);
        }
      } catch (WFEngineException exception) {
        LOG.error(
            "ApplyChgResultOp abandonByBusienssKey error, appealId: {}, billno: {}",
            appealBillId, appealBillNo, exception);
        // Failures are collected instead of thrown at once, so every appeal is tried first;
        // because the map is keyed by application number, a second failing appeal of the same
        // application overwrites the first entry.
        long cerApplyId = appealBill.getLong("cerapply.id");
        String applyBillNo = idBillNoMap.get(cerApplyId);
        errMap.put(applyBillNo, appealBillNo);
      }
      // Only appeals in APPEAL_IN get the terminated status, handle time and person history, even
      // if abandoning their workflow failed.
      if (EmpAppealStatusEnum.APPEAL_IN.getNumber().equals(appealStatus)) {
        appealBill.set("appealstatus",
            EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber());
        appealBill.set("handletime", modifyTime);
        // companyhis, adminorghis and positionhis are in the appeal query's field list because
        // this call works on the bill.
        CommUtils.setPersonHisMsg(appealBill);
      }
    }
    // Any failed abandon stops the method by throwing before anything is saved, so no appeal or
    // related bill is updated. The message lists the affected application and appeal numbers
    // joined with "、".
    if (errMap.size() > 0) {
      String errorApplyBillNoStr =
          StringUtils.join(errMap.keySet(), "、");
      String errorAppealBillNoStr =
          StringUtils.join(errMap.values(), "、");
      String showMsg = ResManager.loadKDString(
          "认证申请单“{0}”存在流程中的申诉单“{1}”，终止异常，请联系管理员处理。",
          "ApplyChgResultOp_2", "tdc-caqm-opplugin",
          new Object[] {errorApplyBillNoStr, errorAppealBillNoStr});
      throw new KDBizException(showMsg);
    }
    // All queried appeals are saved, including those whose status did not change.
    appealService.updateDates(appealBills);

    // 未提交的申诉关联单据置为已废弃
    DynamicObject[] appealCommBills =
        appealCommService.queryCommByAppealIds("commstatus,billstatus,auditstatus,handler,handletime",
            appealBillIds);
    // Communication bills are found by appeal id and abandoned only while still in SUBMIT_NO; the
    // whole array is saved afterwards, changed or not.
    Arrays.stream(appealCommBills).filter(commBill -> AppealCommStatusEnum.SUBMIT_NO
        .getNumber().equals(commBill.getString("commstatus")))
        .forEach(bill -> {
          bill.set("commstatus",
              AppealCommStatusEnum.HAS_ABANDON.getNumber());
          setTerminationFields(bill, modifyTime, currUserId);
        });
    appealCommService.updateDates(appealCommBills);

    // 通过认证申请更新申诉安排 待开始/申诉考试中/申诉评定中->终止
    DynamicObject[] appArrBills =
        appArrService.queryByApplyIds("arrangestatus,handler,handletime,billstatus,auditstatus",
            applyIds);
    for (DynamicObject appArrBill : appArrBills) {
      String arrangeStatus =
          appArrBill.getString("arrangestatus");
      // Arrangements are found by application id, not appeal id; only those not yet started, in
      // exam or in resolution are terminated, and the rest keep their status but are still saved.
      if (AppealArrangeStatusEnum.START_NO.getNumber().equals(arrangeStatus)
          || AppealArrangeStatusEnum.EXAMINE_IN.getNumber().equals(arrangeStatus)
          || AppealArrangeStatusEnum.RESO_IN.getNumber().equals(arrangeStatus)) {
        appArrBill.set("arrangestatus",
            AppealArrangeStatusEnum.APPEAL_TERMINATE.getNumber());
        setTerminationFields(appArrBill, modifyTime, currUserId);
      }
    }
    appArrService.updateDates(appArrBills);

    // 申诉考试状态更新为终止
    DynamicObject[] appExamBills = appExamService
        .queryByCerApplyIds("appealexamstatus,handler,handletime,billstatus,auditstatus", applyIds);
    for (DynamicObject appExamBill : appExamBills) {
      String appealExamStatus =
          appExamBill.getString("appealexamstatus");
      // Only exams still in EXAMINE_NO are terminated; all others are saved unchanged.
      if (AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(appealExamStatus)) {
        appExamBill.set("appealexamstatus",
            AppealExamStatusEnum.EXAMINE_TERMINATE.getNumber());
        setTerminationFields(appExamBill, modifyTime, currUserId);
      }
    }
    appExamService.updateData(appExamBills);

    // 申诉评定状态更新为终止
    DynamicObject[] appResoBills = appResoService.queryDataByApplyIds(
        "appealresostatus,handler,handletime,billstatus,auditstatus",
        applyIds);
    for (DynamicObject appResoBill : appResoBills) {
      String appealResoStatus =
          appResoBill.getString("appealresostatus");
      // Only resolutions still in RESOLUTION_NO are stopped; all others are saved unchanged.
      if (AppealResoStatusEnum.RESOLUTION_NO.getNumber().equals(appealResoStatus)) {
        appResoBill.set("appealresostatus",
            AppealResoStatusEnum.RESOLUTION_STOP.getNumber());
        setTerminationFields(appResoBill, modifyTime, currUserId);
      }
    }
    appResoService.updateData(appResoBills);
  }

  /**
   * 设置申诉单据终止状态
   * 
   * @param bill 申诉单据
   * @param modifyTime 修改时间
   * @param currUserId 当前用户
   */
  private void setTerminationFields(DynamicObject bill, Date modifyTime, long currUserId) {
    // The change is made only in memory: billstatus and auditstatus get the same code, and each
    // caller saves its whole array after the loop.
    bill.set("billstatus", "B");
    bill.set("auditstatus", "B");
    bill.set("handler", currUserId);
    bill.set("handletime", modifyTime);
  }
}
