/*
 * Removes examiners from one arrangement. The caller passes arrangeBillId and, in examerIds, a
 * Base64-serialized list of ids. The examine bills whose examschedule is that arrangement and
 * whose handler is in the list are found. Their pending caqm_arrtoexamine messages are dismissed,
 * then the bills are deleted. Nothing happens when either variable is empty or no bill matches.
 */
package kd.tdc.caqm.opplugin.web.examine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.MsgMaintainApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.service.ExamineDomainService;

/**
 * 行业安排单删除考评人服务类
 */
public class ArrangeDelExamerOp extends HRDataBaseOp{

    private static final Log logger = LogFactory.getLog(ArrangeDelExamerOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String arrangeBillIdStr = this.operateOption.getVariableValue("arrangeBillId");
        String examerIdsStr = this.operateOption.getVariableValue("examerIds");
        if(HRStringUtils.isEmpty(arrangeBillIdStr) || HRStringUtils.isEmpty(examerIdsStr)){
            logger.info("arrangeBillIdStr is null or examerIdsStr is null");
            return;
        }
        // A non-numeric value throws NumberFormatException and aborts the operation.
        Long arrangeId = Long.parseLong(arrangeBillIdStr);
        List<Long> userIds = (List<Long>) SerializationUtils.deSerializeFromBase64(examerIdsStr);
        logger.info("arrangeId value is {}, userId value is {}", arrangeId, userIds);
        ExamineDomainService examineDomainService = new ExamineDomainService();

        QFilter arrangeFilter = new QFilter("examschedule", "=", arrangeId);
        // The ids are matched against the handler field, so they must be the values stored there
        // on the examine bills.
        QFilter userIdFilter = new QFilter("handler", "in", userIds);
        // Both filters apply together, so bills of other arrangements are never touched.
        DynamicObject[] dynamicObjects = examineDomainService.queryByQFilters("id", new QFilter[] {arrangeFilter,userIdFilter});
        if(HRArrayUtils.isEmpty(dynamicObjects)){
            return;
        }
        /**
         * 删除待办消息
         */
        MsgMaintainApplicationService MSG_SERVICE = new MsgMaintainApplicationService();
        // Messages are dismissed before the bills are deleted, each one looked up by examine bill
        // id under caqm_cerexamine.
        for (DynamicObject dynamicObject : dynamicObjects){
            MSG_SERVICE.dismissingMsg(dynamicObject.getLong("id"), "caqm_cerexamine", "caqm_arrtoexamine");
        }

        // Deletes all matching bills in one call, passing the objects as queried above with only
        // their ids loaded.
        examineDomainService.deleteExamineBills(dynamicObjects);
    }
}
