/*
 * Submits arrangement records. The loaded fields are widened with an optional caller-supplied list
 * plus the service's field list, and ArrangeStartValidator runs on the records. Inside the
 * transaction, the whole batch is passed to cerArrangeSubmitDataDeal. After commit, each
 * arrangement notifies its examiners, and applications reported as needing no examination go
 * straight to resolution.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.opplugin.validator.examine.ArrangeStartValidator;

/**
 * @className: ArrangeStartOp
 * @description: 编辑页面提交
 */
public class ArrangeStartOp extends HRDataBaseOp {

    private static final Log logger = LogFactory.getLog(ArrangeStartOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        Map<String, String> variables = this.getOption().getVariables();
        // A caller may pass a Base64-serialized List of extra field keys under "queryFieldKey".
        // When the variables or that value are empty, only the service field list is added.
        if (HRMapUtils.isNotEmpty(variables) && !HRObjectUtils.isEmpty(variables.get("queryFieldKey"))) {
            List<String> extendFieldList = (List<String>) SerializationUtils.deSerializeFromBase64(variables.get("queryFieldKey"));
            fieldKeys.addAll(extendFieldList);
        }
        fieldKeys.addAll(new ArrangeApplicationService().getFieldList());
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ArrangeStartValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        DynamicObject[] dataEntities = e.getDataEntities();
        // All records go to the service in one call, so per-record handling is left to it.
        ARRANGE_SERVICE.cerArrangeSubmitDataDeal(dataEntities);
    }

    /**
     * 如果不需要审议，直接流转至评审
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        ResoApplicationService RESOLUTE_SERVICE = new ResoApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            long arrangeId = dataEntity.getLong("id");
            // 发送消息给审议人，返回无需审议的申请
            List<Long> noExamProcessApplyIdList = ARRANGE_SERVICE.batchSendMsgToExamer(Lists.newArrayList(arrangeId));

            if (HRCollUtil.isNotEmpty(noExamProcessApplyIdList)) {
                // Null is passed in place of examine bills, unlike the reviewer-change flow, which
                // passes the queried bills.
                noExamProcessApplyIdList.forEach(applyid -> RESOLUTE_SERVICE.trigerReso(null, applyid));
            }
        }
    }


}
