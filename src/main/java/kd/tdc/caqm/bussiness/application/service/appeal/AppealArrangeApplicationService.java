package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 申诉安排单应用服务
 */
public class AppealArrangeApplicationService {
    private static final String ENTITY = "caqm_appealarrange";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public DynamicObject queryOneById(String selectFields, long id) {
        return helper.queryOne(selectFields, id);
    }

    public DynamicObject[] queryArrByIds(String selectFields, List<Long> ids) {
        return helper.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject[] queryByApplyIds(String selectFields, List<Long> applyIds) {
        return helper.query(selectFields, new QFilter[]{new QFilter("cerapply", "in", applyIds)});
    }

    public void updateDate(DynamicObject bill) {
        helper.saveOne(bill);
    }

    public void updateDates(DynamicObject[] bills) {
        helper.save(bills);
    }
}
