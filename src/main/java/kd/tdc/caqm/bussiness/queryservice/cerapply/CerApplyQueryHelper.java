/*
 * Counts the applications linked to a schedule through cerplan.
 */
package kd.tdc.caqm.bussiness.queryservice.cerapply;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CerApplyQueryHelper {

    private static final String ENTITY = "caqm_cerapplybill";

    public static int countApplyBySchedule(long scheduleId) {
        // Counts by loading every matching id and taking the array length, which is 0 when none
        // match.
        return new HRBaseServiceHelper(ENTITY).query("id",
            new QFilter[] {new QFilter("cerplan.id", "=", scheduleId)}).length;
    }
}
