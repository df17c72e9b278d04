/*
 * Submits resolution bills. After ResoStatusValidator passes, each record in the transaction
 * is marked RESOLUTION_DONE with the current user and time. Its arrangement is set to
 * ARRANGE_COMPLETE. The linked application receives the resolution result, an overdue flag reset
 * to "0", and a new modify time and modifier.
 */
package kd.tdc.caqm.opplugin.web.examine;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionStatusEnum;
import kd.tdc.caqm.opplugin.validator.examine.ResoStatusValidator;

/**
 * @className: ResolutionSubmitOp
 */
public class ResolutionSubmitOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ResoStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch ends here; otherwise each record is handled in turn.
        if(HRArrayUtils.isEmpty(dataEntities)){
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // 设置评审状态、处理人及处理时间
            dataEntity.set("resostatus", ResolutionStatusEnum.RESOLUTION_DONE.getNumber());
            dataEntity.set("handler", RequestContext.get().getCurrUserId());
            dataEntity.set("handletime", new Date());
            // 更新测评安排的审议状态为”评审结束“
            DynamicObject arrange = dataEntity.getDynamicObject("examschedule");
            // A missing examschedule yields id 0, which is still passed to queryForArrange.
            long arrangeBillId = arrange == null ? 0 : arrange.getLong("id");
            DynamicObject arrangeBill = ARRANGE_SERVICE.queryForArrange("id,examinestatus", arrangeBillId);
            arrangeBill.set("examinestatus", ExamineArrangeEnum.ARRANGE_COMPLETE.getNumber());
            ARRANGE_SERVICE.updateDate(arrangeBill);
            // 更新关联的测评申请单据中的评审意见
            String resoResult = dataEntity.getString("resoresult");
            long applyId = dataEntity.getLong("cerapply.id");
            // The application is updated only when the bill links to a nonzero id and the lookup finds
            // it. The resolution result is copied as the string read from resoresult.
            if(applyId != 0){
                DynamicObject applyInfo = APPLY_SERVICE.queryApplyById("id,cerresoluteresult,isoverdue,modifytime,modifier",
                        applyId);
                if (!HRObjectUtils.isEmpty(applyInfo)){
                    applyInfo.set("cerresoluteresult",resoResult);
                    applyInfo.set("isoverdue","0");
                    applyInfo.set("modifytime",new Date());
                    applyInfo.set("modifier",RequestContext.get().getCurrUserId());
                    APPLY_SERVICE.updateOne(applyInfo);
                }
            }
        }
    }

}
