/*
 * Inside the transaction, takes the first entity's id as an application id and reloads that
 * application with only its chain and status fields. It then adds the caqm_cerauditflowbill node
 * to the activity chain, sets actvstatus to CER_RESAUDIT and cerauditstatus to TO_AUDIT, and
 * writes the application back in one updateOne call.
 */
package kd.tdc.caqm.opplugin.web.audit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.actv.ActvUtils;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.ActvStatusEnum;
import kd.tdc.caqm.bussiness.domain.audit.enums.CerAuditStatusEnum;

/**
 * @describe：审核流程自动生成
 */
public class CerAuditCreateOp extends HRDataBaseOp {
    private static final Log logger = LogFactory.getLog(CerAuditCreateOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //更新 行业报考申请, 活动链 : 更新cerauditstatus,actvstatus
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first entity is read, so a batch of several bills updates one application; an
        // empty array throws here.
        long applyId = dataEntities[0].getLong("id");
        logger.info("CerAuditCreateOp write actvchain applyid = " + applyId);
        // The selector names exactly the fields that are read or set below.
        DynamicObject applyInfo = APPLY_SERVICE.queryApplyById("id,actvchain,actvstatus,cerauditstatus", applyId);
        // addNode takes the stored chain string and returns the chain string that replaces it.
        String actvChain = ActvUtils.addNode(applyInfo.getString("actvchain"), "caqm_cerauditflowbill");
        applyInfo.set("actvchain", actvChain);
        applyInfo.set("actvstatus", ActvStatusEnum.CER_RESAUDIT.getNumber());
        applyInfo.set("cerauditstatus", CerAuditStatusEnum.TO_AUDIT.getCode());
        APPLY_SERVICE.updateOne(applyInfo);

    }
}
