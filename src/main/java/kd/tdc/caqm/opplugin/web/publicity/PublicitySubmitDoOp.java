/*
 * Starts publicity immediately for the selected publicity bills. For each bill it loads the linked
 * publicity result records that are still waiting or waiting again. It derives bill and result
 * statuses from the bill's begin and end dates against the current time, stamps the bill and those
 * results, and saves the results. Ids of bills that end up done or in progress are serialized into
 * the operate option, which is the only state carried from beginOperationTransaction to
 * afterExecuteOperationTransaction. After the transaction, done bills are re-queried to close out
 * bill and result statuses and consent their tasks, and in-progress bills get the sendnotice
 * operation.
 */
package kd.tdc.caqm.opplugin.web.publicity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.publicity.PublicityApplicationService;
import kd.tdc.caqm.bussiness.domain.publicity.PublicityDomainService;
import kd.tdc.caqm.bussiness.domain.publicity.enums.PublicBillStatusEnum;
import kd.tdc.caqm.bussiness.domain.publicity.enums.PublicResultStatusEnum;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.publicity.PublicitySubmitCheckValidator;

/**
 * 立即开始公示
 */
public class PublicitySubmitDoOp extends HRDataBaseOp implements PublicityConstants {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registers the submit check validator so bills are checked before
        // beginOperationTransaction changes them.
        e.addValidator(new PublicitySubmitCheckValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // One timestamp serves the whole batch, so the status choice, submit time and handler time
        // agree across all bills.
        Date now = new Date();
        // Collects ids of bills whose status works out as publicity done; ingObjIds below collects
        // those in progress.
        final List<Long> doneObjIds = new ArrayList<>();
        final List<Long> ingObjIds = new ArrayList<>();
        final OperateOption option = getOption();

        for (DynamicObject dataEntity : dataEntities) {

            DynamicObjectCollection empObjs = dataEntity.getDynamicObjectCollection("empentryentity");

            // These are the result record ids referenced by each employee entry row, and they
            // drive the query below.
            List<Long> ids = empObjs.stream().map(d -> d.getLong("publicityresult.id")).collect(Collectors.toList());

            DynamicObject[] publicityObjs = new PublicityDomainService().bResultQuery("id,publicitystatus,changeresult," +
                            "publicitybillno,submiter,handlertime,begindate,enddate,pubhandler,changeresult,changedescription," +
                            "publicitystatus",
                    new QFilter[]{new QFilter("id", "in", ids)});

            // Only results in WAIT or RE_WAIT status take part; results in any other status are
            // neither updated nor counted.
            DynamicObject[] rightPubObj = Arrays.stream(publicityObjs).filter(r -> CommUtils.anyMatchStr(r.getString("publicitystatus"),
                            new String[]{PublicResultStatusEnum.WAIT.getNumber(), PublicResultStatusEnum.RE_WAIT.getNumber()}))
                    .toArray(DynamicObject[]::new);

            // Thrown for the first bill without any eligible result, which stops the loop, so
            // later bills in the batch are not processed either.
            if (HRArrayUtils.isEmpty(rightPubObj)) {
                throw new KDBizException(ResManager.loadKDString("不存在公示状态为待公示或待重新公示的数据，请退出页面，刷新后重新选择。", "PublicitySubmitDoOp_0", "tdc-caqm-opplugin", new Object[]{}));
            }

            final Map<String, String> publicityStatusMap = getPublicityStatus(dataEntity, now);

            final String billStatus = publicityStatusMap.get("bill");
            final String resultStatus = publicityStatusMap.get("result");

            dataEntity.set("publicitystatus", billStatus);
            // Counts only the eligible results. For example, five entry rows with three waiting
            // results give 3.
            dataEntity.set("publicitynum", rightPubObj.length);
            dataEntity.set("submiter", RequestContext.get().getCurrUserId());
            dataEntity.set("submittime", now);
            dataEntity.set("currentday", CommUtils.getCommonDate(now));

            // The bill number is generated before the results are stamped, because every result
            // copies it into publicitybillno below.
            if (HRStringUtils.isEmpty(dataEntity.getString("billno"))) {
                CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dataEntity.getDataEntityType().getName(), dataEntity, null);
                dataEntity.set("billno", CodeRuleServiceHelper.getNumber(codeRule, dataEntity));
            }

            // Keys the eligible results by id for the entry update; if an id appears twice, the
            // first record is kept.
            final Map<Long, DynamicObject> empEntryMap = Arrays.stream(rightPubObj).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (k1, k2) -> k1));

            final DynamicObjectCollection empEntity = dataEntity.getDynamicObjectCollection("empentryentity");

            // Receives the id-keyed map and the derived result status, so entry rows can take
            // values from their matching result.
            new PublicityApplicationService().setEmpEntityValue(empEntryMap, empEntity, resultStatus);

            // Copies the bill's number, period and handler, plus the current user and time, onto
            // each eligible result.
            Arrays.stream(rightPubObj).forEach(r -> {
                r.set("publicitystatus", resultStatus);
                r.set("publicitybillno", dataEntity.getString("billno"));
                r.set("submiter", RequestContext.get().getCurrUserId());
                r.set("handlertime", now);
                r.set("begindate", dataEntity.getDate("begindate"));
                r.set("enddate", dataEntity.getDate("enddate"));
                r.set("pubhandler", dataEntity.getLong("handler.id"));
            });

            // Saves only the eligible results; the bill itself is saved by the operation.
            new PublicityDomainService().bResultUpdate(rightPubObj);

            // Both statuses come from the same branch of getPublicityStatus, so this holds exactly
            // when the current time is after the end date.
            if (PublicBillStatusEnum.PUBLICITY_DONE.getNumber().equals(billStatus) && PublicResultStatusEnum.PUBLICITY_DONE.getNumber().equals(resultStatus)) {
                doneObjIds.add(dataEntity.getLong("id"));
            }
            // Bills whose time is not up yet, or whose status is empty, go into neither list.
            if (PublicBillStatusEnum.PUBLICITY_DOING.getNumber().equals(billStatus)) {
                ingObjIds.add(dataEntity.getLong("id"));
            }
        }

        if (HRCollUtil.isNotEmpty(doneObjIds)) {
            // The lists are serialized to Base64 strings because option variables hold strings;
            // each key is set only when its list has ids.
            option.setVariableValue("doneObjIds", SerializationUtils.serializeToBase64(doneObjIds));
        }

        if (HRCollUtil.isNotEmpty(ingObjIds)) {
            option.setVariableValue("ingObjIds", SerializationUtils.serializeToBase64(ingObjIds));
        }
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Reads the variables written in beginOperationTransaction; a missing key means no action
        // for that group.
        Map<String, String> variables = getOption().getVariables();

        String doneObjIdsStr = variables.get("doneObjIds");

        if (HRStringUtils.isNotEmpty(doneObjIdsStr)) {
            List<Long> doneObjIds = (List<Long>) SerializationUtils.deSerializeFromBase64(doneObjIdsStr);
            if (HRCollUtil.isNotEmpty(doneObjIds)) {
                final PublicityApplicationService service = new PublicityApplicationService();

                // Reloads the done bills together with their entry rows and result references for
                // the status update.
                final DynamicObject[] billObjs = new PublicityDomainService()
                        .bBillQuery("id,publicitystatus,pubdonetime,empentryentity," +
                                        "empentryentity.publicityresult," +
                                        "activityins",
                                new QFilter[]{new QFilter("id", "in", doneObjIds)});

                // Sets bill and result status to publicity done. The predicate matches records
                // whose publicitystatus already equals the done number. The returned result
                // records are saved and then passed on for task consent.
                List<DynamicObject> resultObjs = service.setEmpAndBillPublicityStatus(billObjs,
                        PublicBillStatusEnum.PUBLICITY_DONE.getNumber(),
                        PublicResultStatusEnum.PUBLICITY_DONE.getNumber(),
                        r -> CommUtils.anyMatchStr(r.getString("publicitystatus"),
                                new String[]{PublicResultStatusEnum.PUBLICITY_DONE.getNumber()}));

                // Bills are saved before results, and results are saved only when the service
                // returned some.
                new PublicityDomainService().bBillUpdate(billObjs);

                if (HRCollUtil.isNotEmpty(resultObjs)) {
                    new PublicityDomainService().bResultUpdate(resultObjs.toArray(new DynamicObject[0]));
                }
                // 同意完成工单
                service.batchConsentPublicTask(resultObjs);
            }
        }

        String ingObjIdsStr = variables.get("ingObjIds");

        if (HRStringUtils.isNotEmpty(ingObjIdsStr)) {
            List<Long> ingObjIds = (List<Long>) SerializationUtils.deSerializeFromBase64(ingObjIdsStr);

            // Runs sendnotice on the in-progress bills as a separate operation with a fresh
            // option.
            OperationServiceHelper.executeOperate("sendnotice", "caqm_publicitybill",
                    ingObjIds.toArray(), OperateOption.create());
        }
    }

    /**
     * Returns a map whose keys result and bill hold matching status numbers, chosen by comparing
     * now with the period. Example: with begin on day 1 and end on day 10, now on day 0 gives time
     * not up, day 5 gives publicity doing, and day 12 gives publicity done.
     */
    private Map<String, String> getPublicityStatus(DynamicObject dataEntity, Date now) {
        Map<String, String> map = new HashMap<>();
        Date beginDate = dataEntity.getDate("begindate");
        Date endDate = dataEntity.getDate("enddate");

        // 立即开始：现在时间早于公示开始时间
        if (now.before(beginDate)) {
            map.put("result", PublicResultStatusEnum.TIME_NOT_UP.getNumber()); // 未到时间
            map.put("bill", PublicBillStatusEnum.TIME_NOT_UP.getNumber()); // 未到时间
        }
        // 立即开始：现在时间在公示开始和公示结束之间
        else if (now.after(beginDate) && now.before(endDate)) {
            map.put("result", PublicResultStatusEnum.PUBLICITY_DOING.getNumber());
            map.put("bill", PublicBillStatusEnum.PUBLICITY_DOING.getNumber());
        }
        // 直接发起生效：现在时间在公示结束之后
        else if (now.after(endDate)) {
            map.put("result", PublicResultStatusEnum.PUBLICITY_DONE.getNumber());
            map.put("bill", PublicBillStatusEnum.PUBLICITY_DONE.getNumber());
        } else {
            map.put("result", "");
            map.put("bill", "");
        }

        return map;
    }
}
