/*
 * Submits examine bills. After the status and handler validators pass, each record in the
 * transaction is marked done with the current user, time and handling duration. If it was the last
 * unexamined bill of its application, the arrangement moves to ARRANGE_DECISION and the resolution
 * bill's modify time is refreshed. The application's activity status is also set to
 * EXAMINE_RESOLUTION and its overdue state is updated.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.ActvStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.caqm.opplugin.validator.examine.ExamineHandlerValidator;
import kd.tdc.caqm.opplugin.validator.examine.ExamineStatusValidator;

/**
 * @className: ExamineSubmitOp
 */
public class ExamineSubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // examschedule.id is needed to find the arrangement, and cerapply.id is needed to query
        // the sibling examine bills.
        fieldKeys.addAll(Lists.newArrayList("instanceid", "cerapply","cerapply.id","examschedule.id","handler","handler.id","dealduration",
                "cerapply.id"));
        e.setFieldKeys(fieldKeys);
    }


    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ExamineStatusValidator());
        e.addValidator(new ExamineHandlerValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        ResoApplicationService RESOLUTE_SERVICE = new ResoApplicationService();
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        DynamicObject[] dataEntitys = e.getDataEntities();
        // An empty batch ends here. Otherwise each record is processed in turn.
        if(HRArrayUtils.isEmpty(dataEntitys)){
            return;
        }
        for (DynamicObject dataEntity : dataEntitys) {
            // 设置审议状态、处理人、处理时间及处理时长
            dataEntity.set("examinestatus",ExamineStatusEnum.EXAMINE_DONE.getNumber());
            dataEntity.set("handler", RequestContext.get().getCurrUserId());
            dataEntity.set("handletime", new Date());
            Date createTime = dataEntity.getDate("createtime");
            if(createTime != null){
                // Elapsed days are truncated and then one is added, so a bill handled the same day
                // gets 1. A bill created 30 hours ago converts to 1 day and gets 2. Without
                // createtime, dealduration is left as it was.
                long days = TimeUnit.DAYS.convert((System.currentTimeMillis() - createTime.getTime()), TimeUnit.MILLISECONDS);
                dataEntity.set("dealduration",days+1);
            }
            long applyId = dataEntity.getLong("cerapply.id");
            // The query reads stored statuses, so the current bill still counts as EXAMINE_NO here
            // despite the in-memory change above. A count of 1 therefore means this is the last open
            // bill. Example: two bills with one already done give a count of 1 and close examination,
            // while two pending bills give 2 and nothing below runs.
            DynamicObject[] examine = EXAMINE_SERVICE.queryByApplyIds("id,examinestatus,examineresult", applyId);
            // 统计该申请下未审议的单据数量
            long noExamineBills = Arrays.stream(examine)
                    .filter(examineBill -> ExamineStatusEnum.EXAMINE_NO.getNumber()
                            .equals(examineBill.getString("examinestatus"))).count();
            // 当前单据为最后一张未审议的单据
            if(noExamineBills == 1){
                // 更新测评安排的审议状态为”审议结束“
                Long arrangeId = dataEntity.getLong("examschedule.id");
                // The arrangement comes from the current bill's examschedule and is switched to
                // ARRANGE_DECISION to end the examination stage.
                DynamicObject arrangeBill = ARRANGE_SERVICE.queryForArrange("id,examinestatus", arrangeId);
                arrangeBill.set("examinestatus",ExamineArrangeEnum.ARRANGE_DECISION.getNumber());
                ARRANGE_SERVICE.updateDate(arrangeBill);
                // 评审单据时间进行更新
                DynamicObject[] resoObjs = RESOLUTE_SERVICE.queryDatasByBillNo("id,modifytime", applyId);
                // Only the first returned resolution bill gets a new modify time, though the whole
                // array is passed to updateDates.
                if(resoObjs != null && resoObjs.length != 0){
                    resoObjs[0].set("modifytime",new Date());
                    RESOLUTE_SERVICE.updateDates(resoObjs);
                }
                // 更新测评申请的活动状态
                DynamicObject applyBill = APPLY_SERVICE.queryApplyById("id,actvstatus", applyId);
                // If the application is not found, its status update is skipped, but the overdue
                // update below still runs with the same application id.
                if(!Objects.isNull(applyBill)){
                    applyBill.set("actvstatus",ActvStatusEnum.EXAMINE_RESOLUTION.getNumber());
                    APPLY_SERVICE.updateOne(applyBill);
                }
                // 超期单据状态更新
                APPLY_SERVICE.updateIsOverDue(dataEntity.getLong("cerapply.id"));
            }
        }
    }

}
