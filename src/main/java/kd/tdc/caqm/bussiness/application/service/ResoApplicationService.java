/*
 * Creates, queries, deletes and notifies caqm_cerresolution bills. A submitted arrangement gets
 * one pending bill, built by ArrangeApplicationService.newBillOf, for the handler that getUserId
 * resolves. trigerReso later sends each still-pending bill of an application to its handler with
 * the caqm_arrtoresolution template.
 */
package kd.tdc.caqm.bussiness.application.service;

import com.google.common.collect.Lists;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionStatusEnum;
import kd.tdc.caqm.bussiness.formservice.examine.ArrangeService;

public class ResoApplicationService {

    private static final String ENTITY = "caqm_cerresolution";

    private static final String TEMPLATE = "caqm_arrtoresolution";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public DynamicObject queryOne(String selectFields, Object id) {
        return helper.queryOne(selectFields, id);
    }

    /**
     * A "bos_" field holds the user itself and wins when set; otherwise, and for a member field (resoer,
     * resoerf7), the handler is the committee member in cttresoer, whose user is taken.
     */
    public long getUserId(DynamicObject bill, String userFieldKey) {
        // For example, "bos_resoer" reads bos_resoer.id, and a 0 there falls back to cttresoer
        // just as a non-bos_ key does.
        long userId = userFieldKey.startsWith("bos_") ? bill.getLong(userFieldKey + ".id") : 0L;
        return userId != 0 ? userId : ArrangeService.getMemberUserId(bill.getLong("cttresoer.id"));
    }

    public DynamicObject generateDy(long resoerUserId, DynamicObject arrange) {
        // A user of 0 means no handler was found, so no bill is built and the caller saves
        // nothing.
        if (resoerUserId == 0) {
            return null;
        }
        DynamicObject bill = ArrangeApplicationService.newBillOf(helper, arrange, resoerUserId, new Date());
        bill.set("resostatus", ResolutionStatusEnum.RESOLUTION_NO.getNumber());
        return bill;
    }

    public void saveOne(DynamicObject bill) {
        helper.saveOne(bill);
    }

    /**
     * Sends the application's open resolution bills to their handlers as to-do messages.
     */
    public void trigerReso(DynamicObject[] examineBills, long applyId) {
        MessageService messageService = new MessageService();
        // Only bills still at RESOLUTION_NO are sent, so a repeated call re-sends only to handlers
        // who have not resolved yet.
        for (DynamicObject bill : helper.query("id,handler", new QFilter[]{new QFilter("cerapply.id", "=", applyId),
                new QFilter("resostatus", "=", ResolutionStatusEnum.RESOLUTION_NO.getNumber())})) {
            messageService.sendTemplateMessage(bill.getLong("id"), Lists.newArrayList(bill.getLong("handler.id")), ENTITY, TEMPLATE);
        }
    }

    public DynamicObject queryResoluteInfo(String selectFields, long arrangeId) {
        // Finds the arrangement's bill through examschedule, which newBillOf sets to the
        // arrangement id.
        return helper.queryOne(selectFields, new QFilter[]{new QFilter("examschedule.id", "=", arrangeId)});
    }

    public void deleteResoBill(DynamicObject bill) {
        // Deletes by the bill's primary key value.
        helper.delete(new Object[]{bill.getPkValue()});
    }

    public DynamicObject[] queryDatasByBillNo(String selectFields, long applyId) {
        // Filters by application id and returns all of its resolution bills.
        return helper.query(selectFields, new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }

    public void updateDates(DynamicObject[] bills) {
        helper.save(bills);
    }
}
