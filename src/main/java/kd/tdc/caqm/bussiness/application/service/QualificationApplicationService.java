/*
 * Loads a caqm_qualification standard with its requirement rows. Each row gives a rank id, whether
 * expiry is unlimited, and the expiry amount and unit, which RecordApplicationService uses to set
 * a record's end date.
 */
package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QualificationApplicationService {

    private static final String ENTITY = "caqm_qualification";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public DynamicObject quaryQualiById(long id) {
        return helper.queryOne("id,qualirequireentity.qualirankinfoid,qualirequireentity.islimitexdate,"
            + "qualirequireentity.expirydate,qualirequireentity.expirydateunit", id);
    }
}
