/*
 * Reads and saves caqm_appealarrange bills, looking them up by id or by application. newBillOf
 * builds new bills of any entity linked to an arrangement.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.Date;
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
        // Compares cerapply itself with the given ids.
        return helper.query(selectFields, new QFilter[]{new QFilter("cerapply", "in", applyIds)});
    }

    /**
     * A new bill of the arrangement for the user, carrying the appeal's billno and the arrangement's links.
     */
    static DynamicObject newBillOf(HRBaseServiceHelper billHelper, DynamicObject arrange, long userId, Date now) {
        // The bill type comes from the helper passed in, and cerappealarr points back to this
        // arrangement.
        DynamicObject bill = billHelper.generateEmptyDynamicObject();
        bill.set("billno", arrange.getString("billno"));
        bill.set("cerappealarr", arrange.getLong("id"));
        // The five references are copied from the arrangement object as loaded, so the new bill
        // carries the same appeal, application, person, standard and level.
        for (String key : new String[]{"cerappeal", "cerapply", "person", "cerstand", "cerlevel"}) {
            bill.set(key, arrange.get(key));
        }
        // Status fields are left for the caller to set.
        bill.set("handler", userId);
        bill.set("createtime", now);
        return bill;
    }

    public void updateDate(DynamicObject bill) {
        helper.saveOne(bill);
    }

    public void updateDates(DynamicObject[] bills) {
        helper.save(bills);
    }
}
