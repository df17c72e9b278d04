/*
 * Drives caqm_cerarrange bills from submission to examiner notification. On submit, each
 * arrangement gets its status, handler and times, plus one pending examine bill per distinct
 * examiner user and a resolution bill for its resolution handler. newBillOf builds both kinds of
 * bill with the same links. Messages then go to the handlers of pending examine bills, and
 * arrangements that have none are reported back by their application ids.
 */
package kd.tdc.caqm.bussiness.application.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.service.ExamineDomainService;
import kd.tdc.caqm.bussiness.formservice.examine.ArrangeService;

public class ArrangeApplicationService {

    private static final String ENTITY = "caqm_cerarrange";

    private static final String EXAMINE_ENTITY = "caqm_cerexamine";

    private static final String EXAMINE_TEMPLATE = "caqm_arrtoexamine";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    /**
     * Field keys covering what cerArrangeSubmitDataDeal and newBillOf read from an arrangement.
     */
    public List<String> getFieldList() {
        return Lists.newArrayList("id", "billno", "examinestatus", "cerapply", "person", "judgeseval", "examerentity",
                "examerentity.ctteeper", "examerentity.entityexamerbosuser", "resoer", "cttresoer", "bos_resoer",
                "reviewbegintime", "reviewduration", "handler", "handletime", "modifier", "modifytime");
    }

    public DynamicObject[] queryArrByIds(String selectFields, List<Long> ids) {
        return helper.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject queryByApplyId(String selectFields, long applyId) {
        return helper.queryOne(selectFields, new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }

    public DynamicObject queryForArrange(String selectFields, long arrangeId) {
        return helper.queryOne(selectFields, arrangeId);
    }

    public boolean queryJudgesevalByApplyId(long applyId) {
        DynamicObject arrange = queryByApplyId("id,judgeseval", applyId);
        return arrange != null && arrange.getBoolean("judgeseval");
    }

    /**
     * Starts the arrangements: with examiners to judge they go to examination and get an examine bill per
     * examiner, otherwise straight to decision; each gets the resolution bill of its resolution handler.
     */
    public void cerArrangeSubmitDataDeal(DynamicObject[] arranges) {
        // A null array does nothing; an empty one loops zero times.
        if (arranges == null) {
            return;
        }
        ExamineApplicationService examineService = new ExamineApplicationService();
        ResoApplicationService resoService = new ResoApplicationService();
        // All arrangements in one call share the current user and one timestamp as handler and
        // modifier.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject arrange : arranges) {
            // With judgeseval off, or with no examiner resolving to a user, the list is empty. The
            // status then becomes ARRANGE_DECISION instead of ARRANGE_EXAMINE, and generateDy
            // creates no examine bills.
            List<Long> examerIds = arrange.getBoolean("judgeseval") ? getExamerUserIds(arrange) : new ArrayList<>();
            arrange.set("examinestatus", examerIds.isEmpty() ? ExamineArrangeEnum.ARRANGE_DECISION.getNumber()
                    : ExamineArrangeEnum.ARRANGE_EXAMINE.getNumber());
            arrange.set("handler", userId);
            arrange.set("handletime", now);
            arrange.set("modifier", userId);
            arrange.set("modifytime", now);
            examineService.generateDy(arrange, examerIds, true);
            // getUserId reads bos_resoer first and falls back to the member in cttresoer. A user
            // of 0 makes generateDy return null, so no resolution bill is saved.
            DynamicObject reso = resoService.generateDy(resoService.getUserId(arrange, "bos_resoer"), arrange);
            if (reso != null) {
                resoService.saveOne(reso);
            }
        }
    }

    /**
     * The user of each examiner row: the user examiner, else the committee member's user.
     */
    private static List<Long> getExamerUserIds(DynamicObject arrange) {
        // A row with entityexamerbosuser set uses that user; otherwise the committee member's user
        // is taken. Zero ids are dropped and duplicates removed, so two rows naming the same user
        // yield one examine bill.
        return arrange.getDynamicObjectCollection("examerentity").stream()
                .map(row -> row.getLong("entityexamerbosuser") != 0 ? row.getLong("entityexamerbosuser") : ArrangeService.getMemberUserId(row.getLong("ctteeper.id")))
                .filter(id -> id != 0).distinct().collect(Collectors.toList());
    }

    /**
     * Sends the pending examine bills of the arrangements to their examiners and returns the applications of
     * the arrangements that have none.
     */
    public List<Long> batchSendMsgToExamer(List<Long> arrangeIds) {
        List<Long> noExamApplyIds = new ArrayList<>();
        for (DynamicObject arrange : queryArrByIds("id,cerapply", arrangeIds)) {
            // A null user filter covers every pending examine bill of the arrangement; a count of
            // 0 marks the arrangement as having no pending examiners.
            if (sendToExamers(arrange.getLong("id"), null) == 0) {
                noExamApplyIds.add(arrange.getLong("cerapply.id"));
            }
        }
        return noExamApplyIds;
    }

    public void sendArrangeMessageDo(long arrangeId, List<Long> userIds) {
        sendToExamers(arrangeId, userIds);
    }

    private int sendToExamers(long arrangeId, List<Long> userIds) {
        // Only bills still at EXAMINE_NO are messaged, so bills already examined are not notified
        // again.
        List<QFilter> filters = Lists.newArrayList(new QFilter("examschedule.id", "=", arrangeId),
                new QFilter("examinestatus", "=", ExamineStatusEnum.EXAMINE_NO.getNumber()));
        if (userIds != null) {
            filters.add(new QFilter("handler.id", "in", userIds));
        }
        DynamicObject[] bills = new ExamineDomainService().queryByQFilters("id,handler", filters.toArray(new QFilter[0]));
        MessageService messageService = new MessageService();
        for (DynamicObject bill : bills) {
            messageService.sendTemplateMessage(bill.getLong("id"), Lists.newArrayList(bill.getLong("handler.id")),
                    EXAMINE_ENTITY, EXAMINE_TEMPLATE);
        }
        return bills.length;
    }

    /**
     * A new bill of the arrangement for the user, carrying its billno, application and person.
     */
    static DynamicObject newBillOf(HRBaseServiceHelper billHelper, DynamicObject arrange, long userId, Date now) {
        // ExamineApplicationService and ResoApplicationService both call this. The bill type comes
        // from the helper passed in, examschedule links back to the arrangement, and status fields
        // are left to the caller.
        DynamicObject bill = billHelper.generateEmptyDynamicObject();
        bill.set("billno", arrange.getString("billno"));
        bill.set("examschedule", arrange.getLong("id"));
        bill.set("cerapply", arrange.getLong("cerapply.id"));
        bill.set("person", arrange.getLong("person.id"));
        bill.set("handler", userId);
        bill.set("createtime", now);
        return bill;
    }

    public void updateDate(DynamicObject arrange) {
        helper.saveOne(arrange);
    }

    public void updateDates(DynamicObject[] arranges) {
        helper.save(arranges);
    }
}
