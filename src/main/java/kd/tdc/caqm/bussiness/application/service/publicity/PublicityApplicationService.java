/*
 * Closes publicity lists and the person results they list. publicityBatchDone calls
 * setEmpAndBillPublicityStatus, which sets statuses in memory on each list, its entry rows and the
 * filtered results. It then saves lists and results through PublicityDomainService and consents
 * the tasks of results that carry an instance id. Saving has to follow the in-memory step, because
 * the status setters save nothing.
 */
package kd.tdc.caqm.bussiness.application.service.publicity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.domain.publicity.PublicityDomainService;
import kd.tdc.caqm.bussiness.domain.publicity.enums.PublicBillStatusEnum;
import kd.tdc.caqm.bussiness.domain.publicity.enums.PublicResultStatusEnum;

public class PublicityApplicationService {

    private final PublicityDomainService domainService = new PublicityDomainService();

    /**
     * 批量办结：清册和符合条件的人员结果置为公示完成，保存并同意其工单
     */
    public void publicityBatchDone(DynamicObject[] bills, Predicate<DynamicObject> resultFilter) {
        // Results rejected by resultFilter keep their status and are neither saved nor consented,
        // but their lists still become PUBLICITY_DONE.
        List<DynamicObject> results = setEmpAndBillPublicityStatus(bills, PublicBillStatusEnum.PUBLICITY_DONE.getNumber(),
                PublicResultStatusEnum.PUBLICITY_DONE.getNumber(), resultFilter);
        // Lists are saved before results, and both are saved before any task consent is requested.
        domainService.bBillUpdate(bills);
        domainService.bResultUpdate(results.toArray(new DynamicObject[0]));
        batchConsentPublicTask(results);
    }

    /**
     * 分录行取对应公示结果的值
     */
    public void setEmpEntityValue(Map<Long, DynamicObject> resultsById, DynamicObjectCollection empEntry, String resultStatus) {
        for (DynamicObject row : empEntry) {
            // Rows whose result is not in the map, such as results the filter dropped, are left
            // unchanged.
            DynamicObject result = resultsById.get(row.getLong("publicityresult.id"));
            if (result != null) {
                row.set("publicitystatus", resultStatus);
                row.set("changeresult", result.get("changeresult"));
                row.set("changedescription", result.get("changedescription"));
            }
        }
    }

    /**
     * 设置清册及其分录、符合条件的人员结果的公示状态（不保存），返回这些人员结果
     */
    public List<DynamicObject> setEmpAndBillPublicityStatus(DynamicObject[] bills, String billStatus, String resultStatus,
                                                            Predicate<DynamicObject> resultFilter) {
        Date now = new Date();
        List<DynamicObject> allResults = new ArrayList<>();
        for (DynamicObject bill : bills) {
            bill.set("publicitystatus", billStatus);
            // pubdonetime is only stamped when closing, and any other status code leaves it as it
            // was.
            if (PublicBillStatusEnum.PUBLICITY_DONE.getNumber().equals(billStatus)) {
                bill.set("pubdonetime", now);
            }
            DynamicObjectCollection empEntry = bill.getDynamicObjectCollection("empentryentity");
            List<Long> ids = empEntry.stream().map(d -> d.getLong("publicityresult.id")).collect(Collectors.toList());
            // Results are fetched per list by the ids in its entry rows, selecting the fields that
            // are later written or read. A list with no rows runs the query with an empty in
            // filter.
            List<DynamicObject> results = Arrays.stream(domainService.bResultQuery(
                            "id,publicitystatus,changeresult,changedescription,instanceid",
                            new QFilter[]{new QFilter("id", "in", ids)}))
                    .filter(resultFilter).collect(Collectors.toList());
            results.forEach(r -> r.set("publicitystatus", resultStatus));
            // The merge function keeps the first of any duplicate ids, where a plain toMap would
            // throw.
            setEmpEntityValue(results.stream().collect(Collectors.toMap(r -> r.getLong("id"), r -> r, (r1, r2) -> r1)),
                    empEntry, resultStatus);
            allResults.addAll(results);
        }
        return allResults;
    }

    /**
     * 同意公示人员结果的工单
     */
    public void batchConsentPublicTask(List<DynamicObject> results) {
        // A null list is ignored, and so is a list whose results all have instance id 0.
        if (results == null) {
            return;
        }
        // Results with instanceid 0 are left out: ids 5, 0 and 7 pass on only 5 and 7.
        List<Long> instanceIds = results.stream().map(r -> r.getLong("instanceid")).filter(id -> id != 0L)
                .collect(Collectors.toList());
        if (!instanceIds.isEmpty()) {
            new ActvGenerateExtService().batchConsentTask(instanceIds);
        }
    }
}
