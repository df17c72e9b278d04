/*
 * Adds examiners to one arrangement bill, using two option variables set by the caller:
 * arrangeBillId as a decimal string, and examerIds as a Base64-serialized list of ids. Inside the
 * transaction it loads that arrangement, builds examine records for those ids and saves them.
 * After the transaction step it parses the same variables again and sends the arrangement message
 * to those ids. Both steps return early if either variable is empty.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;

/**
 * 安排单添加考评人服务类
 */
public class ArrangeAddExamerOp extends HRDataBaseOp {

    private static final Log logger = LogFactory.getLog(ArrangeAddExamerOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // The entities passed to the operation are never read; the target comes only from these
        // variables.
        String arrangeBillIdStr = this.operateOption.getVariableValue("arrangeBillId");
        String examerIdsStr = this.operateOption.getVariableValue("examerIds");
        if(HRStringUtils.isEmpty(arrangeBillIdStr) || HRStringUtils.isEmpty(examerIdsStr)){
            logger.info("arrangeBillIdStr is null or examerIdsStr is null");
            return;
        }
        // A non-numeric value throws NumberFormatException and aborts the operation.
        Long arrangeId = Long.parseLong(arrangeBillIdStr);
        // The unchecked cast relies on the caller having serialized a List of Long.
        List<Long> userIds = (List<Long>) SerializationUtils.deSerializeFromBase64(examerIdsStr);
        logger.info("arrangeId value is {}, userId value is {}", arrangeId, userIds);

        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        List<String> fieldList = new ArrangeApplicationService().getFieldList();
        // The service's field list gets cerapply and cerapply.id added, then is joined into one
        // comma-separated selector.
        fieldList.addAll(Lists.newArrayList("cerapply", "cerapply.id"));
        String fields = fieldList.stream().collect(Collectors.joining(","));
        ExamineApplicationService EXAMINE_APPSERVICE = new ExamineApplicationService();
        DynamicObject[] arrangeObjs = ARRANGE_SERVICE.queryArrByIds(fields, Lists.newArrayList(arrangeId));
        for (DynamicObject arrangeObj : arrangeObjs){
            // Each arrangement gets its own collection, which is saved before the next one is
            // built; false is passed to generateDy unchanged.
            DynamicObjectCollection examInfo = EXAMINE_APPSERVICE.generateDy(arrangeObj, userIds, false);
            EXAMINE_APPSERVICE.save(examInfo);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String arrangeBillIdStr = this.operateOption.getVariableValue("arrangeBillId");
        String examerIdsStr = this.operateOption.getVariableValue("examerIds");
        if(HRStringUtils.isEmpty(arrangeBillIdStr) || HRStringUtils.isEmpty(examerIdsStr)){
            logger.info("arrangeBillIdStr is null or examerIdsStr is null");
            return;
        }
        Long arrangeId = Long.parseLong(arrangeBillIdStr);
        List<Long> userIds = (List<Long>) SerializationUtils.deSerializeFromBase64(examerIdsStr);
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        // Runs after the transaction step, so the examine records saved above already exist when
        // the message goes out.
        ARRANGE_SERVICE.sendArrangeMessageDo(arrangeId, userIds);
    }
}
