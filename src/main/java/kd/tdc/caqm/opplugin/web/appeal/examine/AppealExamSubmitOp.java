/*
 * Completes an examination bill on submit, and when it is the last pending one for its billno,
 * moves the appeal into resolution. beginOperationTransaction marks each bill EXAMINE_DONE,
 * stamps the handler and modify fields, and computes dealduration in days from createtime.
 * endOperationTransaction then loads every exam bill sharing the billno. When none is still
 * EXAMINE_NO, it triggers resolution with those bills, sets the linked arrangement to RESO_IN and
 * sets the appeal deal bill's activity status to APPEAL_RESO.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealResoApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealActvStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealExamStatusValidator;

/**
 * 考核单-提交
 */
public class AppealExamSubmitOp extends HRDataBaseOp {

    /**
     * onPreparePropertys
     *
     * @param e e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "appealexamstatus","cerappealarr","cerappeal"));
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

        // 校验考核单状态
        e.addValidator(
                new AppealExamStatusValidator()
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

        for (DynamicObject dataEntity : e.getDataEntities()) {
            Date currDate = new Date();
            // This status is set before endOperationTransaction queries the exam bills, so this bill
            // is not counted as pending there.
            dataEntity.set("appealexamstatus", AppealExamStatusEnum.EXAMINE_DONE.getNumber());
            dataEntity.set("handletime", new Date());
            //申诉处理时长
            Date createTime = dataEntity.getDate("createtime");
            if (createTime != null) {
                // convert truncates to whole days and the +1 counts the starting day: a bill created
                // 36 hours earlier gives 1 + 1 = 2, and one created the same hour gives 0 + 1 = 1; a
                // missing createtime leaves dealduration unset.
                long days = TimeUnit.DAYS.convert(currDate.getTime() - createTime.getTime(), TimeUnit.MILLISECONDS);
                dataEntity.set("dealduration",days + 1L);
            }
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            dataEntity.set("modifytime", currDate);
            dataEntity.set("handler", RequestContext.get().getCurrUserId());
        }
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        AppealResoApplicationService RESO_SERVICE = new AppealResoApplicationService();
        AppealDealApplicationService DEAL_SERVICE = new AppealDealApplicationService();
        AppealExamApplicationService EXAMINE_SERVICE = new AppealExamApplicationService();
        AppealArrangeApplicationService ARRANGE_SERVICE = new AppealArrangeApplicationService();
        DynamicObject[] dataEntitys = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntitys) {
            String billNo = dataEntity.getString("billno");
            // The status and result of every exam bill sharing this billno are loaded, and the
            // same array is handed to triger below.
            DynamicObject[] examine = EXAMINE_SERVICE.queryFromBillNoByFilter("id,appealexamstatus,appealexamresult", billNo);
            //判断是否都考核完成
            long noExamineBills = Arrays.stream(examine)
                    .filter(examineBill -> AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(examineBill.getString("appealexamstatus")))
                    .count();
            if (noExamineBills == 0){
                //全部考核完成：触发执行，申诉安排单状态置为执行中
                DynamicObject arrange = dataEntity.getDynamicObject("cerappealarr");
                if (arrange == null) {
                    // Only this entity is skipped; later entities in the batch are still processed.
                    continue;
                }
                // The true flag and the finished exam bills are passed here, whereas
                // AppealArrangeStartOp passes null and false when no evaluation is needed.
                RESO_SERVICE.triger(examine, arrange.getLong("id"), true);
                // The arrangement is reloaded with only id and arrangestatus, so updateDate writes
                // the new status from this fresh copy.
                DynamicObject arrangeBill = ARRANGE_SERVICE.queryOneById("id,arrangestatus", dataEntity.getLong("cerappealarr.id"));
                arrangeBill.set("arrangestatus", AppealArrangeStatusEnum.RESO_IN.getNumber());
                ARRANGE_SERVICE.updateDate(arrangeBill);
                //回写申诉单-执行
                DEAL_SERVICE.updateAppealDealBillActvstatusByBillNo("actvstatus,modifier,modifytime",billNo, AppealActvStatusEnum.APPEAL_RESO.getNumber());
            }
        }
    }

}
