package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The qualification examine is the application bill at its qualification stage.
 */
public class QualApplicationService {

    private static final String ENTITY = "caqm_cerapplybill";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public void updateApplyDates(DynamicObject[] bills) {
        helper.save(bills);
    }
}
