/*
 * Queries and deletes review bills of caqm_cerexamine through one shared helper.
 */
package kd.tdc.caqm.bussiness.domain.examine.service;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ExamineDomainService {

    private static final String ENTITY = "caqm_cerexamine";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public DynamicObject[] queryByQFilters(String selectFields, QFilter[] filters) {
        return helper.query(selectFields, filters);
    }

    public void deleteExamineBills(DynamicObject[] bills) {
        // Deletes by each bill's primary key, so only the keys need to be loaded; an empty array
        // passes no keys.
        helper.delete(Arrays.stream(bills).map(DynamicObject::getPkValue).toArray());
    }
}
