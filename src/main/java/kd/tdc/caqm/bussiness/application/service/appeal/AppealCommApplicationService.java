/*
 * Reads caqm_appealcommbill bills whose cerappeal is one of the given appeal ids, and saves
 * changed bills back in one call, both through a helper built per service instance.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 申诉沟通单应用服务
 */
public class AppealCommApplicationService {
    private static final String ENTITY = "caqm_appealcommbill";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public DynamicObject[] queryCommByAppealIds(String selectFields, List<Long> appealIds) {
        return helper.query(selectFields, new QFilter[]{new QFilter("cerappeal", "in", appealIds)});
    }

    public void updateDates(DynamicObject[] bills) {
        helper.save(bills);
    }
}
