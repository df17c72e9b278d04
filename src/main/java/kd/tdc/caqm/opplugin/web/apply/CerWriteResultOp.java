/*
 * Finishes a qualification application once a result is written. Inside the transaction it takes
 * the first operated entity's id, calls generate on the record service, and loads the application
 * with a fixed field list. It then sets the approve status with the entity's modifier as approver
 * and, unless the operation key is result_takes_effect, sends a pass or fail template message.
 * After the transaction it re-reads the same application and saves it only when the content-tag
 * helper returns true.
 */
package kd.tdc.caqm.opplugin.web.apply;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionResultEnum;
import kd.tdc.caqm.bussiness.formservice.common.CommBusinessLogic;

/**
 * 资质申请回写结果
 *
 */
public class CerWriteResultOp extends HRDataBaseOp {

    private static final Log logger = LogFactory.getLog(CerWriteResultOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        RecordApplicationService RECORD_SERVICE = new RecordApplicationService();
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first entity is used, so other entities selected in the same operation are
        // ignored, and an empty array would throw here.
        long applyId = dataEntities[0].getLong("id");
        logger.info("CerWriteResultOp write result applyid = " + applyId);
        // This runs before the application query, so it still happens when the query below finds
        // nothing.
        RECORD_SERVICE.generate(applyId);
        // 申请单资质状态设置为已通过
        DynamicObject[] applyInfos = APPLY_SERVICE.querysApplyByFilter("id,person,cerresoluteresult,cerauditresult,actvstatus,cerresult,modifytime,modifier,currcerstand,currcerlevel,cerstand,cerlevel,cerplan,enabledate,cerstatus,disenabledate,companyhis,adminorghis,positionhis,isresultnotice",
            applyId);
        // If no application matches the id, stop without changing status or sending any message.
        if (HRArrayUtils.isEmpty(applyInfos)) {
            logger.info(MessageFormat.format("applyInfo is invalid, applyid = {0}", String.valueOf(applyId)));
            return;
        }
        // The approver id is taken from the operated entity's modifier, not from the current
        // request user.
        APPLY_SERVICE.setApplyApproveStatus(applyInfos[0], dataEntities[0].getLong("modifier.id"));
        // Every operation key except result_takes_effect sends a notice, so the
        // result-takes-effect path updates status silently.
        if (!"result_takes_effect".equals(operationKey)) {
            sendMessage(applyInfos[0]);
        }
    }

    private void sendMessage(DynamicObject applyInfo) {
        MessageService MESSAGE_SERVICE = new MessageService();
        Long applyId = applyInfo.getLong("id");
        Long personId = applyInfo.getDynamicObject("person").getLong("id");
//        发送通知
        String cerResoResult = applyInfo.getString("cerresoluteresult");
        // An empty resolution result is replaced by the PASS number before getFinalResult is asked
        // for the final value; for example, a null cerresoluteresult sends PASS as the default.
        cerResoResult = new RecordApplicationService().getFinalResult(applyId,HRStringUtils.isEmpty(cerResoResult)?ResolutionResultEnum.PASS.getNumber():cerResoResult);
        // Only an exact match with the PASS number selects the success template; any other
        // returned value, null included, falls to the failure template.
        if (ResolutionResultEnum.PASS.getNumber().equals(cerResoResult)) {
               MESSAGE_SERVICE.sendTemplateMessageWithPersonId(applyId, personId,
                        "caqm_cersucceedresult",
                        "caqm_result_approve");
            } else {
                MESSAGE_SERVICE.sendTemplateMessageWithPersonId(applyId, personId,
                        "caqm_cerfailresult",
                        "caqm_result_disapprove");
            }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        ApplyApplicationService applyApplicationService = new ApplyApplicationService();
        DynamicObject[] dataEntities = e.getDataEntities();
        Long applyId = dataEntities[0].getLong("id");
        // The application is read again after the transaction so the check below sees the
        // committed data.
        DynamicObject applyInfo = applyApplicationService.queryOne(applyId);
        if (HRObjectUtils.isEmpty(applyInfo)) {
            logger.info(MessageFormat.format("applyInfo is invalid", applyInfo));
            return;
        }
        // The save below happens only when the helper returns true, and updateOne writes whatever
        // the helper set on applyInfo.
        if (!CommBusinessLogic.getAndSetPcContentTag(applyInfo, "caqm_cerapplybill"))
            return;
        applyApplicationService.updateOne(applyInfo);
    }
}
