/*
 * Loads one caqm_empselfassess bill by id with the requested fields, through a helper built when
 * the service is created.
 */
package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EmpSelfApplicationService {

    private static final String ENTITY = "caqm_empselfassess";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public DynamicObject queryById(String selectFields, long id) {
        return helper.queryOne(selectFields, id);
    }
}
