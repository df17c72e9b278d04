/*
 * Clears the submission data from rejected application bills and saves each bill straight away.
 * onPreparePropertys loads the chain, submitter, time and modifier fields.
 * beginOperationTransaction splits each bill's actvchain text into step names, clears submiter and
 * submittime, resets isoverdue, stamps the modifier and time, and writes the bill through
 * ApplyApplicationService.updateOne.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;

public class ApplyBeRejectSendMsgOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // person.id and submiter are loaded so the submitter id can be read and then cleared;
        // fields not listed are absent from the entities.
        fieldKeys.addAll(Lists.newArrayList("actvchain", "person.id","submiter","submittime", "isoverdue","modifytime", "modifier"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        DynamicObject[] dataEntitys = e.getDataEntities();
        for(DynamicObject dataEntity : dataEntitys){
            String actvChain = dataEntity.getString("actvchain");
            // Example: "caqm_cerapplybill->caqm_empapplybill" splits into two step names, and a
            // chain with no "->" yields a one-element list.
            String[] splitChain = actvChain.split("->");
            List<String> chainList = Arrays.asList(splitChain);
            if(chainList.contains("caqm_cerapplybill")){
            }
            if(chainList.contains("caqm_empapplybill")){
            }

            //驳回清空提交人及提交时间
            dataEntity.set("submiter", null);
            dataEntity.set("submittime", null);
            dataEntity.set("isoverdue", "0");
            dataEntity.set("modifytime", new Date());
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            // One save call is made per bill inside the loop, so n selected bills cause n separate
            // updates.
            APPLY_SERVICE.updateOne(dataEntity);
        }
    }
}
