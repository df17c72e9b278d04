/*
 * Queries and deletes appeal communication bills of caqm_appealcommbill. Callers pass their own
 * filters and primary keys, and both calls go straight to one shared helper.
 */
package kd.tdc.caqm.bussiness.domain.appeal.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 申诉沟通单领域服务
 */
public class AppealCommDomainService {
    private static final String ENTITY = "caqm_appealcommbill";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public DynamicObject[] queryCommByFilters(String selectFields, QFilter[] filters) {
        return helper.query(selectFields, filters);
    }

    public void delete(Object[] ids) {
        helper.delete(ids);
    }
}
