/*
 * Wraps two helpers, one for publicity lists and one for person results, and gives each a query
 * and a batch save. Callers choose the fields and filters.
 */
package kd.tdc.caqm.bussiness.domain.publicity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 公示清册（bBill）与公示人员结果（bResult）
 */
public class PublicityDomainService {

    private static final String BILL_ENTITY = "caqm_publicitybill";
    private static final String RESULT_ENTITY = "caqm_publicityresult";

    /**
     * bBill methods use only billHelper, and bResult methods use only resultHelper.
     */
    private final HRBaseServiceHelper billHelper = new HRBaseServiceHelper(BILL_ENTITY);
    private final HRBaseServiceHelper resultHelper = new HRBaseServiceHelper(RESULT_ENTITY);

    public DynamicObject[] bBillQuery(String selectFields, QFilter[] filters) {
        return billHelper.query(selectFields, filters);
    }

    public DynamicObject[] bResultQuery(String selectFields, QFilter[] filters) {
        return resultHelper.query(selectFields, filters);
    }

    /**
     * Returns the same array it saved, so callers can keep working with it.
     */
    public DynamicObject[] bResultUpdate(DynamicObject[] results) {
        resultHelper.save(results);
        return results;
    }

    public void bBillUpdate(DynamicObject[] bills) {
        billHelper.save(bills);
    }
}
