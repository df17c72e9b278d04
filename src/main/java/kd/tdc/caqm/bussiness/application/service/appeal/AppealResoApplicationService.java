/*
 * Manages resolution bills of caqm_appealresobill for an appeal arrangement and sends their
 * handlers template messages. generateDy saves a bill at RESOLUTION_NO and sends a message at once
 * only when the arrangement is already RESO_IN. triger later writes the review results into every
 * still-unresolved bill of the arrangement, saves them, and messages only those bills that have no
 * recorded message, so a bill reached by both paths is messaged once.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoStatusEnum;

/**
 * 申诉处理（评定）单应用服务
 */
public class AppealResoApplicationService {
    private static final String ENTITY = "caqm_appealresobill";
    private static final String MESSAGE_TEMPLATE = "caqm_appealreso";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public DynamicObject queryResoByAppealId(String selectFields, long appealDealId) {
        return helper.queryOne(selectFields, new QFilter[]{new QFilter("cerappeal", "=", appealDealId)});
    }

    public DynamicObject queryResoByArrId(String selectFields, long arrangeId) {
        return helper.queryOne(selectFields, new QFilter[]{new QFilter("cerappealarr", "=", arrangeId)});
    }

    public DynamicObject[] queryDataByApplyIds(String selectFields, List<Long> applyIds) {
        return helper.query(selectFields, new QFilter[]{new QFilter("cerapply", "in", applyIds)});
    }

    public void deleteResoBill(DynamicObject bill) {
        // Deletes by the bill's id alone, so the object passed in only needs its id loaded.
        helper.delete(new Object[]{bill.getLong("id")});
    }

    /**
     * 为处理人生成申诉安排的处理单；安排已在处理阶段时同时发送待办消息，否则由 triger 在评审完成后发送
     */
    public void generateDy(long userId, DynamicObject arrange) {
        DynamicObject bill = AppealArrangeApplicationService.newBillOf(helper, arrange, userId, new Date());
        bill.set("appealresostatus", AppealResoStatusEnum.RESOLUTION_NO.getNumber());
        helper.saveOne(bill);
        // Before the arrangement reaches RESO_IN, the bill is saved without a message and triger
        // sends it later.
        if (AppealArrangeStatusEnum.RESO_IN.getNumber().equals(arrange.getString("arrangestatus"))) {
            sendMessage(bill);
        }
    }

    /**
     * 评审完成或无需评审时下发申诉安排的处理单：写入评审结果，未发过待办的发送待办消息
     */
    public void triger(DynamicObject[] examBills, long arrangeId, boolean judgesEval) {
        // Only bills still at RESOLUTION_NO are loaded, so resolved or stopped bills keep their
        // entries and their modify time.
        DynamicObject[] bills = helper.query("id,handler,modifytime,examentry", new QFilter[]{
                new QFilter("cerappealarr", "=", arrangeId),
                new QFilter("appealresostatus", "=", AppealResoStatusEnum.RESOLUTION_NO.getNumber())});
        Date now = new Date();
        for (DynamicObject bill : bills) {
            // When judgesEval is false or examBills is null, the entries are left as they are and
            // only modifytime changes.
            if (judgesEval && examBills != null) {
                DynamicObjectCollection examEntry = bill.getDynamicObjectCollection("examentry");
                // Clearing first replaces any earlier rows. With three review bills, each
                // resolution bill ends with exactly three rows, one per review bill, holding its
                // id and result.
                examEntry.clear();
                for (DynamicObject examBill : examBills) {
                    DynamicObject row = examEntry.addNew();
                    row.set("appealexam", examBill.getLong("id"));
                    row.set("appealexamresult", examBill.getString("appealexamresult"));
                }
            }
            bill.set("modifytime", now);
        }
        // The bills are saved before the message check, so a failed message still leaves the
        // results stored.
        helper.save(bills);
        MessageService messageService = new MessageService();
        for (DynamicObject bill : bills) {
            // The lookup asks whether a message already exists for this bill id, so bills already
            // messaged in generateDy are skipped.
            if (messageService.queryMessageId(Lists.newArrayList(bill.getLong("id")), ENTITY).isEmpty()) {
                sendMessage(bill);
            }
        }
    }

    public void updateData(DynamicObject[] bills) {
        helper.save(bills);
    }

    private void sendMessage(DynamicObject bill) {
        new MessageService().sendTemplateMessage(bill.getLong("id"), Lists.newArrayList(bill.getLong("handler.id")),
                ENTITY, MESSAGE_TEMPLATE);
    }
}
