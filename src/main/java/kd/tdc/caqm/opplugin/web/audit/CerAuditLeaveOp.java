/*
 * Marks the audit as finished for the application whose id is the first entity's id. It loads only
 * id and cerauditstatus, sets cerauditstatus to DONE_AUDIT and saves the application. The activity
 * chain and actvstatus are left as they are.
 */
package kd.tdc.caqm.opplugin.web.audit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.audit.enums.CerAuditStatusEnum;

/**
 * @describe：审核流程留转岗自动生成
 */
public class CerAuditLeaveOp extends HRDataBaseOp {
    private static final Log logger = LogFactory.getLog(CerAuditLeaveOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //更新 行业报考申请,
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        DynamicObject[] dataEntities = e.getDataEntities();
        long applyId = dataEntities[0].getLong("id");
        logger.info("CerAuditLeaveOp write actvchain applyid = " + applyId);
        // Only the id and the one status field changed here are requested.
        DynamicObject applyInfo = APPLY_SERVICE.queryApplyById("id,cerauditstatus", applyId);
        applyInfo.set("cerauditstatus", CerAuditStatusEnum.DONE_AUDIT.getCode());
        APPLY_SERVICE.updateOne(applyInfo);
    }
}
