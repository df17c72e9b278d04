/*
 * Rejects publicity bills. Each bill is set to the rejected status with rejecter, reject time, the
 * description from the details variable and bill status "F". The publicity results linked from the
 * bill's employee entries are loaded; those in PUBLICITY_DOING or TIME_NOT_UP are reset to RE_WAIT
 * with their period, handler and submitter cleared, and saved per bill. All bills are then saved
 * together once the loop ends.
 */
package kd.tdc.caqm.opplugin.web.publicity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.domain.publicity.PublicityDomainService;
import kd.tdc.caqm.bussiness.domain.publicity.enums.PublicBillStatusEnum;
import kd.tdc.caqm.bussiness.domain.publicity.enums.PublicResultStatusEnum;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.publicity.PublicityManageStatusCheckValidator;

/**
 * <p>
 * 公示清册驳回
 * </p>
 */
public class PublicityRejectDoOp extends HRDataBaseOp implements PublicityConstants {

    /**
     * 添加操作校验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 公示管理校验
        e.addValidator(new PublicityManageStatusCheckValidator(
                PublicBillStatusEnum.PUBLICITY_DOING.getNumber(),
                PublicBillStatusEnum.TIME_NOT_UP.getNumber()))
        ;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        DynamicObject[] dataEntities = e.getDataEntities();
        // One timestamp is shared by every bill rejected in this batch.
        Date now = new Date();
        Map<String, String> variables = this.getOption().getVariables();
        for (DynamicObject dataEntity : dataEntities) {
            //获取公示结果
            DynamicObjectCollection empObjs = dataEntity.getDynamicObjectCollection("empentryentity");
            // Collects the linked result id of each employee entry row; a bill with no rows gives
            // an empty id list for the query.
            List<Long> ids = empObjs.stream().map(d -> d.getLong("publicityresult.id")).collect(Collectors.toList());

            dataEntity.set("publicitystatus", PublicBillStatusEnum.REJECTION.getNumber());
            dataEntity.set("rejecter", RequestContext.get().getCurrUserId());
            dataEntity.set("rejecttime", now);
            // A missing details variable leaves the reject description null.
            dataEntity.set("rejectdesc", variables.get("details"));
            dataEntity.set("billstatus", "F");
            // 同步公示人员结果状态为驳回状态
            DynamicObject[] publicityObjs = new PublicityDomainService().bResultQuery("id,publicitystatus,changeresult" +
                            ",publicitybillno,submiter,handlertime,begindate,enddate,pubhandler",
                    new QFilter[]{new QFilter("id", "in",ids)});

            // Only results still in publicity or with their period not yet reached are reset;
            // results in any other status keep it.
            DynamicObject[] rightPubObj = Arrays.stream(publicityObjs).filter(r -> CommUtils.anyMatchStr(r.getString("publicitystatus"), new String[]{PublicResultStatusEnum.PUBLICITY_DOING.getNumber(), PublicResultStatusEnum.TIME_NOT_UP.getNumber()}))
                    .toArray(DynamicObject[]::new);
            if (!HRArrayUtils.isEmpty(rightPubObj)) {
                // Each selected result gets RE_WAIT, and its begin date, end date, handler,
                // submitter and handling time are set to null.
                Arrays.stream(rightPubObj).forEach(r->{r.set("publicitystatus",PublicResultStatusEnum.RE_WAIT.getNumber());
                    r.set("begindate",null);
                    r.set("enddate",null);
                    r.set("pubhandler",null);
                    r.set("submiter",null);
                    r.set("handlertime",null);});
                // Results are saved inside the loop, one domain call per bill, while the bills
                // themselves are saved once after the loop.
                new PublicityDomainService().bResultUpdate(rightPubObj);
            }

        }
        // 批量驳回
        new PublicityDomainService().bBillUpdate(dataEntities);
    }
}
