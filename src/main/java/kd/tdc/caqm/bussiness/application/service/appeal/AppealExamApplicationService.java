/*
 * Creates, queries and saves appeal review bills of caqm_appealexam. triger turns each reviewer
 * row of an arrangement into a bill at EXAMINE_NO and saves them in one batch. sendTemplatemessage
 * later finds the bills of a bill number that are still at EXAMINE_NO and sends each handler a
 * template message, using the same string as entity key and template key.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamStatusEnum;
import kd.tdc.caqm.bussiness.formservice.examine.ArrangeService;

/**
 * 申诉评审单应用服务
 */
public class AppealExamApplicationService {
    private static final String ENTITY = "caqm_appealexam";
    private static final String MESSAGE_TEMPLATE = "caqm_appealexam";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    public DynamicObject[] queryFromBillNoByFilter(String selectFields, String billNo) {
        return helper.query(selectFields, new QFilter[]{new QFilter("billno", "=", billNo)});
    }

    public DynamicObject[] queryByCerApplyIds(String selectFields, List<Long> applyIds) {
        return helper.query(selectFields, new QFilter[]{new QFilter("cerapply", "in", applyIds)});
    }

    /**
     * 为申诉安排的每个评审人（后台用户，或评审专家对应的用户）生成一张待评审的评审单
     */
    public void triger(DynamicObject arrange, DynamicObjectCollection examers) {
        Date now = new Date();
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject examer : examers) {
            long bosUserId = examer.getLong("entityexamerbosuser");
            // A reviewer row with a non-zero user id uses that id directly. Otherwise the user is
            // looked up through the committee member in ctteeper; getMemberUserId returns 0 when
            // that member is missing, so the bill is then built with user 0.
            long userId = bosUserId != 0 ? bosUserId : ArrangeService.getMemberUserId(examer.getLong("ctteeper.id"));
            DynamicObject bill = AppealArrangeApplicationService.newBillOf(helper, arrange, userId, now);
            bill.set("appealexamstatus", AppealExamStatusEnum.EXAMINE_NO.getNumber());
            bills.add(bill);
        }
        // All bills are saved in one call after the loop, and an empty examer collection saves an
        // empty array.
        helper.save(bills.toArray(new DynamicObject[0]));
    }

    /**
     * 向单据编号下待评审的评审单处理人发送待办消息
     */
    public void sendTemplatemessage(String billNo) {
        MessageService messageService = new MessageService();
        // Only bills still at EXAMINE_NO are selected, so reviewed or terminated bills get no
        // message when this runs again.
        DynamicObject[] bills = helper.query("id,handler", new QFilter[]{new QFilter("billno", "=", billNo),
                new QFilter("appealexamstatus", "=", AppealExamStatusEnum.EXAMINE_NO.getNumber())});
        // One message is sent per bill, each addressed to that bill's handler alone.
        for (DynamicObject bill : bills) {
            messageService.sendTemplateMessage(bill.getLong("id"), Lists.newArrayList(bill.getLong("handler.id")),
                    ENTITY, MESSAGE_TEMPLATE);
        }
    }

    public void updateData(DynamicObject[] bills) {
        helper.save(bills);
    }
}
