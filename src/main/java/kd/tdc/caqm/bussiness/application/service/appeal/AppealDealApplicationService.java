/*
 * Reads and saves appeal deal bills of caqm_appealdealbill through one shared HRBaseServiceHelper.
 * It can also set the activity status of every bill that carries a given bill number, stamping the
 * current user as modifier and one common modify time.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 申诉处理单应用服务
 */
public class AppealDealApplicationService {
    private static final String ENTITY = "caqm_appealdealbill";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public DynamicObject queryAppealById(String selectFields, long id) {
        return helper.queryOne(selectFields, id);
    }

    public DynamicObject queryOne(long id) {
        return helper.queryOne("id", id);
    }

    public void updateOne(DynamicObject bill) {
        helper.saveOne(bill);
    }

    /**
     * 按单据编号更新申诉处理单的活动状态
     */
    public void updateAppealDealBillActvstatusByBillNo(String updateFields, String billNo, String actvStatus) {
        // The id is always prepended so the saved objects keep their keys. A bill number that
        // matches several bills updates all of them, and one that matches none saves an empty
        // array.
        DynamicObject[] bills = helper.query("id," + updateFields, new QFilter[]{new QFilter("billno", "=", billNo)});
        // One timestamp is taken before the loop, so every bill of the batch gets the same modify
        // time.
        Date now = new Date();
        for (DynamicObject bill : bills) {
            bill.set("actvstatus", actvStatus);
            bill.set("modifier", RequestContext.get().getCurrUserId());
            bill.set("modifytime", now);
        }
        helper.save(bills);
    }
}
