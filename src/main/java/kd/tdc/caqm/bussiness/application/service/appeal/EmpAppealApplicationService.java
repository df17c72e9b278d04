/*
 * Reads and saves employee appeal bills. They are stored in caqm_appealdealbill, the same entity
 * AppealDealApplicationService uses, so both services work on the same rows.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;

/**
 * 员工申诉单应用服务：员工申诉单与申诉处理单是同一张单据
 */
public class EmpAppealApplicationService {
    private static final String ENTITY = "caqm_appealdealbill";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public DynamicObject queryOneById(String selectFields, long id) {
        return helper.queryOne(selectFields, id);
    }

    /**
     * Keeps only the appeals of the given applications whose appealstatus is APPEAL_IN ("20").
     * Bills at any other status, such as APPEAL_DONE, are not returned.
     */
    public DynamicObject[] queryInProcessAppealByApplyIds(String selectFields, List<Long> applyIds) {
        return helper.query(selectFields, new QFilter[]{new QFilter("cerapply", "in", applyIds),
                new QFilter("appealstatus", "=", EmpAppealStatusEnum.APPEAL_IN.getNumber())});
    }

    public void updateOne(DynamicObject bill) {
        helper.saveOne(bill);
    }

    public void updateDates(DynamicObject[] bills) {
        helper.save(bills);
    }
}
