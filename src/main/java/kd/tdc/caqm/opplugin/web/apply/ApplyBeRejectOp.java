/*
 * Resets certification application bills to an unsubmitted state when they are rejected.
 * onPreparePropertys makes sure every field read or written later is loaded onto the entities.
 * beginOperationTransaction then rewrites the status fields, the overdue flag, the modifier data
 * and the isempcer code on each entity in memory; this class makes no explicit save call.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;

public class ApplyBeRejectOp extends HRDataBaseOp {
    private static final Log LOGGER = LogFactory.getLog(ApplyBeRejectOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Fields missing from this list are not loaded onto the data entities, so every key that
        // beginOperationTransaction reads or sets must appear here; they are appended to the keys
        // already requested.
        fieldKeys.addAll(Lists.newArrayList("cerstatus", "isempcer", "actvstatus", "billstatus", "auditstatus", "cerplan", "isoverdue", "modifytime", "modifier"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        LOGGER.info("kd.tdc.caqm.opplugin.web.apply.ApplyBeRejectOp.beginOperationTransaction");
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        for(DynamicObject dataEntity : dataEntitys){
            //驳回清空审批状态
            dataEntity.set("cerstatus", CerStatusEnum.SUBMIT_NO.getNumber());
            // actvstatus is cleared to an empty string, not null.
            dataEntity.set("actvstatus", "");
            dataEntity.set("billstatus", "A");
            dataEntity.set("auditstatus", "A");
            dataEntity.set("isoverdue", "0");
            dataEntity.set("modifytime", new Date());
            // Each entity is stamped with the id of the user running the rejection and the current
            // server time.
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());

            //处理认证
            if("3".equals(dataEntity.get("isempcer"))){
                dataEntity.set("isempcer", "2");
            }
            // This check cannot undo the first one, because 3 becomes 2, not 1, so no value is
            // converted twice; 1 becomes 0, and any other value stays as loaded.
            if("1".equals(dataEntity.get("isempcer"))){
                dataEntity.set("isempcer", "0");
            }
        }
    }
}
