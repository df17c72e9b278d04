/*
 * Checks each publicity bill before it is submitted; a bill that fails or passes a check does not
 * end the check of the next bill. The begin and end dates must be in order. Every
 * employee row must still point to a stored publicity result, and each result must still be in
 * WAIT or RE_WAIT status. Results are queried again by the ids held on the entry rows, so the
 * check sees stored state rather than what the page shows. Status failures are reported as fatal
 * errors that name the affected persons, and the message also carries a count when more than five
 * are affected.
 */
package kd.tdc.caqm.opplugin.validator.publicity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.domain.publicity.PublicityDomainService;
import kd.tdc.caqm.bussiness.domain.publicity.enums.PublicResultStatusEnum;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.utils.CommUtils;

public class PublicitySubmitCheckValidator extends HRDataBaseValidator implements PublicityConstants {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            Date beginDate = bill.getDate("begindate");
            Date endDate = bill.getDate("enddate");
            // The dates are compared only when both are set. Equal dates pass because after() is
            // strict, so a begin and end on the same day is accepted.
            if (beginDate != null && endDate != null && beginDate.after(endDate)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("公示开始日期需小于/等于公示结束日期。",
                        "PublicitySubmitCheckValidator_0", "tdc-caqm-opplugin", new Object[0]));
                continue;
            }

            DynamicObjectCollection empEntry = bill.getDynamicObjectCollection("empentryentity");
            // Takes the publicity result id from each employee row. An empty entry gives an empty
            // id list, so the query below finds nothing.
            List<Long> resultIds = empEntry.stream().map(r -> r.getLong("publicityresult.id")).collect(Collectors.toList());
            DynamicObject[] publicityResults = new PublicityDomainService().bResultQuery(
                    "id,publicitystatus,person,changeresult,changedescription,org,cerapply,cerstand,cerlevel",
                    new QFilter[]{ new QFilter("id", "in", resultIds) });

            // This covers both an empty employee entry and rows whose results no longer exist at
            // all.
            if (HRArrayUtils.isEmpty(publicityResults)) {

                this.addErrorMessage(dataEntity, ResManager.loadKDString("公示员工信息不能为空，请录入至少一行数据。",
                        "PublicitySubmitCheckValidator_5", "tdc-caqm-opplugin", new Object[0]));
                continue;
            }

            // Each row must match exactly one stored result, so 4 rows with only 3 results found
            // fails here. Two rows carrying the same id also fail, because the in-filter returns
            // each record only once.
            if (resultIds.size() != publicityResults.length) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前页面员工存在删除的情况，请退出页面，刷新后重新选择。",
                        "PublicitySubmitCheckValidator_1", "tdc-caqm-opplugin", new Object[0]));
                continue;
            }
            // The results still allowed to proceed are those whose stored status is WAIT or
            // RE_WAIT; the others are collected here. When none are collected, the bill passes and
            // the next bill is checked.
            List<DynamicObject> errorPubObj = Arrays.stream(publicityResults).filter(
                            r -> CommUtils.noneMatchStr(r.getString("publicitystatus"),
                                    PublicResultStatusEnum.WAIT.getNumber(), PublicResultStatusEnum.RE_WAIT.getNumber()))
                    .collect(Collectors.toList());
            if (HRCollUtil.isEmpty(errorPubObj)) {
                continue;
            }

            // When every result has changed, no names are listed and only a general prompt is
            // shown.
            if (errorPubObj.size() == publicityResults.length) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("当前页面员工的单据状态已变更，请重新选择。",
                                "PublicitySubmitCheckValidator_3", "tdc-caqm-opplugin", new Object[0]));
                continue;
            }
            String nameStr = errorPubObj.stream().map(r -> r.getString("person.name")).collect(Collectors.joining("、"));
            // With more than five changed persons the message also carries the total. For example,
            // 7 changed persons give the joined names passed through getSubString with a limit of
            // 5, plus the number 7. Otherwise only the names are shown.
            if (errorPubObj.size() > 5) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}等{1}人的单据状态已变更，请重新选择。",
                        "PublicitySubmitCheckValidator_2", "tdc-caqm-opplugin", new Object[]{CommUtils.getSubString(nameStr, "、", 5), errorPubObj.size()}));
            } else {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}的单据状态已变更，请重新选择。", "PublicitySubmitCheckValidator_4", "tdc-caqm-opplugin", new Object[]{CommUtils.getSubString(nameStr, "、", 5)}));
            }
        }
    }

}
