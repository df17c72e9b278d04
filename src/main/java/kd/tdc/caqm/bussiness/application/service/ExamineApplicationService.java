/*
 * Reads caqm_cerexamine bills and creates pending ones for an arrangement. Each new bill is built
 * through ArrangeApplicationService.newBillOf with this service's helper, so it gets this entity's
 * type.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;

public class ExamineApplicationService {

    private static final String ENTITY = "caqm_cerexamine";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public DynamicObject queryOneById(String selectFields, long id) {
        return helper.queryOne(selectFields, id);
    }

    /**
     * Returns every examine bill of the single application id given.
     */
    public DynamicObject[] queryByApplyIds(String selectFields, long applyId) {
        return helper.query(selectFields, new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }

    /**
     * One pending examine bill of the arrangement per user, handled by that user; saved at once when save is true.
     */
    public DynamicObjectCollection generateDy(DynamicObject arrange, List<Long> userIds, boolean save) {
        DynamicObjectCollection bills = new DynamicObjectCollection(new DynamicObjectType(ENTITY));
        // All bills from one call share one creation time. An empty user list returns an empty
        // collection, and with save true it still calls save with an empty array.
        Date now = new Date();
        for (Long userId : userIds) {
            DynamicObject bill = ArrangeApplicationService.newBillOf(helper, arrange, userId, now);
            bill.set("examinestatus", ExamineStatusEnum.EXAMINE_NO.getNumber());
            bills.add(bill);
        }
        if (save) {
            save(bills);
        }
        return bills;
    }

    public void save(DynamicObjectCollection bills) {
        // Converts the collection to an array, the form the helper's save takes.
        helper.save(bills.toArray(new DynamicObject[0]));
    }
}
