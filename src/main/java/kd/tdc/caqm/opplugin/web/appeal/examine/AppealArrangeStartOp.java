/*
 * Starts appeal arrangement bills by moving them into either the examination stage or the
 * resolution stage. Inside the transaction, appealArrangeSubmitDataDeal reads judgeseval on each
 * bill and uses it to pick the arrangement status. It also stamps the handler, audit and modify
 * fields. When evaluation is needed it creates exam bills, and when a resoer is set it calls
 * generateDy. After the transaction, sendMsg assigns the workflow task to the resoer. It then
 * either pushes the exam template message or triggers resolution directly, and writes the matching
 * activity status onto the appeal deal bill.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealActvStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealArrangeStatusValidator;

/**
 * 申诉安排-启动
 */
public class AppealArrangeStartOp extends HRDataBaseOp {
    /**
     * onPreparePropertys
     *
     * @param e e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The added keys are loaded with the bills so later steps can read and write them; the
        // entry paths such as examerentity.examemployee load the child rows that generateExam
        // passes on.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "arrangestatus", "billno", "handletime", "handler",
                "cerappeal", "cerappealarr", "person",
                "actvid", "instanceid",
                "examerentity.examemployee", "examerentity.ctteeper", "cerstand", "cerlevel",
                "empresoer", "cttresoer",
                "resoentry.resoctteeper", "resoentry.resoemployee",
                "bos_resoerf7", "judgeseval", "resocontent", "judgeseval"));
        e.setFieldKeys(fieldKeys);
    }

    /**
     * onAddValidators
     *
     * @param e e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // AppealArrangeStatusValidator runs before the transaction and decides which bills go on
        // to beginOperationTransaction.
        e.addValidator(
                new AppealArrangeStatusValidator()
        );
    }

    /**
     * beginOperationTransaction
     *
     * @param e e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        appealArrangeSubmitDataDeal(dataEntitys);
    }

    /**
     * 更新申诉安排单
     *
     * @param dataEntitys dataEntitys
     */
    public static void appealArrangeSubmitDataDeal(DynamicObject[] dataEntitys) {
        // Both services are created once per call and shared by every bill in the loop.
        AppealResoApplicationService RESO_SERVICE = new AppealResoApplicationService();
        ResoApplicationService CERRESO_SERVICE = new ResoApplicationService();
        for (DynamicObject dataEntity : dataEntitys) {
            Boolean judgesEval = dataEntity.getBoolean("judgeseval");
            // The flag picks the stage: true gives EXAMINE_IN and exam bills, false gives RESO_IN
            // and no exam bills; sendMsg branches on the same flag after the transaction.
            String arrangeStatus = judgesEval ? AppealArrangeStatusEnum.EXAMINE_IN.getNumber() :
                    AppealArrangeStatusEnum.RESO_IN.getNumber();
            dataEntity.set("arrangestatus",arrangeStatus);
            dataEntity.set("handletime",new Date());
            dataEntity.set("handler",RequestContext.get().getCurrUserId());
            dataEntity.set("billstatus","C");
            dataEntity.set("auditstatus","C");
            dataEntity.set("modifier",RequestContext.get().getCurrUserId());
            dataEntity.set("modifytime",new Date());
            //需要评估时生成考核单，否则直接执行后续处理。且需要判断是否有DY信息
            if (judgesEval) {
                generateExam(dataEntity);
            }
            // The resoer is the user in bos_resoerf7, else the cttresoer member's; a zero id counts as no resoer, so
            // generateDy is skipped in either branch.
            long userId = CERRESO_SERVICE.getUserId(dataEntity, "bos_resoerf7");
            if (userId != 0){
                RESO_SERVICE.generateDy(userId, dataEntity);
            }
        }
    }    
    
    /**
     * 生成考核单
     *
     * @param dataEntity dataEntity
     */
    private static void generateExam(DynamicObject dataEntity) {
        AppealExamApplicationService EXAMINE_SERVICE = new AppealExamApplicationService();
        // The examerentity rows are handed to triger as the examiners for the generated exam
        // bills.
        DynamicObjectCollection examers = dataEntity.getDynamicObjectCollection("examerentity");
        EXAMINE_SERVICE.triger(dataEntity, examers);
    }    
    
    /**
     * afterExecuteOperationTransaction
     *
     * @param e e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        // This runs after the transaction, so task assignment and messages happen only for bills
        // whose status changes were saved.
        sendMsg(dataEntitys);
    }

    /**
     * 模板消息下发
     *
     * @param dataEntitys dataEntitys
     */
    public static void sendMsg(DynamicObject[] dataEntitys) {
        AppealResoApplicationService RESO_SERVICE = new AppealResoApplicationService();
        AppealDealApplicationService DEAL_SERVICE = new AppealDealApplicationService();
        AppealExamApplicationService EXAMINE_SERVICE = new AppealExamApplicationService();
        for (DynamicObject dataEntity : dataEntitys) {
            String billNo = dataEntity.getString("billno");
            //将任务分派给执行人
            actvResoerDeal(dataEntity);
            Boolean judgesEval = dataEntity.getBoolean("judgeseval");
            if (judgesEval){
                //推送考核单模板消息
                EXAMINE_SERVICE.sendTemplatemessage(billNo);
            } else {
                // Without evaluation, resolution starts at once with a null exam list and the
                // false flag; AppealExamSubmitOp makes the same call with the finished exam bills
                // and true once every exam bill is done.
                RESO_SERVICE.triger(null, dataEntity.getLong("id"), judgesEval);
            }
            // Mirrors the arrangement status chosen earlier: EXAMINE_IN pairs with APPEAL_EXAMING,
            // and RESO_IN pairs with APPEAL_RESO.
            String appealActStatus = judgesEval ? AppealActvStatusEnum.APPEAL_EXAMING.getNumber() :
                    AppealActvStatusEnum.APPEAL_RESO.getNumber();
            // The first argument lists the properties written on the appeal deal bill found by
            // billno.
            DEAL_SERVICE.updateAppealDealBillActvstatusByBillNo("actvstatus,modifier,modifytime", billNo, appealActStatus);
        }
    }    
    
    /**
     * 处理执行人
     *
     * @param dataEntity dataEntity
     */
    private static void actvResoerDeal(DynamicObject dataEntity) {
        ActvGenerateExtService ACTV_SERVICE = new ActvGenerateExtService();
        ResoApplicationService CERRESO_SERVICE = new ResoApplicationService();
        // This is the same lookup as in appealArrangeSubmitDataDeal; zero means no resoer, so no
        // task is assigned.
        long userId = CERRESO_SERVICE.getUserId(dataEntity, "bos_resoerf7");
        // 需要判断是否有DY信息
        if (userId != 0){
            List<Long> handlerIdList = new ArrayList<>();
            handlerIdList.add(userId);
            // The task on the workflow instance stored in instanceid goes to a one-element handler
            // list holding the resoer.
            ACTV_SERVICE.assignTask(dataEntity.getLong("instanceid"), handlerIdList);
        }
    }
}
