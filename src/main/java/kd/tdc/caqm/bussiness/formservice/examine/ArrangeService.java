/*
 * Static helpers for review and appeal arrangements and committee members. They load arrangements
 * that are still waiting to start, copy committee members into reviewer rows, and resolve a
 * member's user. Each call builds its own HRBaseServiceHelper, so no state is shared between
 * calls.
 */
package kd.tdc.caqm.bussiness.formservice.examine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealArrangeStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineArrangeEnum;

public class ArrangeService {

    private static final String ARRANGE_ENTITY = "caqm_cerarrange";

    private static final String APPEAL_ARRANGE_ENTITY = "caqm_appealarrange";

    private static final String MEMBER_ENTITY = "caqm_cermember";

    public static DynamicObject[] getNoStartArrangeData(List<Long> arrangeIds) {
        // Only arrangements at ARRANGE_START come back, and ids of started ones are silently
        // dropped. The selected fields come from ArrangeApplicationService.getFieldList.
        return new HRBaseServiceHelper(ARRANGE_ENTITY).query(String.join(",", new ArrangeApplicationService().getFieldList()),
                new QFilter[]{new QFilter("id", "in", arrangeIds),
                        new QFilter("examinestatus", "=", ExamineArrangeEnum.ARRANGE_START.getNumber())});
    }

    public static DynamicObject[] getNoStartAppealArrangeData(List<Long> arrangeIds) {
        // The same rule applies to appeal arrangements: only START_NO rows are loaded, with a
        // fixed field list that includes judgeseval and examerentity.
        return new HRBaseServiceHelper(APPEAL_ARRANGE_ENTITY).query("id,billno,arrangestatus,judgeseval,examerentity,bos_resoerf7,instanceid",
                new QFilter[]{new QFilter("id", "in", arrangeIds),
                        new QFilter("arrangestatus", "=", AppealArrangeStatusEnum.START_NO.getNumber())});
    }

    /**
     * Each found committee member fills a new row of targetRows, or target when given.
     */
    public static void setCerMemberInfo(List<Long> memberIds, DynamicObjectCollection targetRows, DynamicObject target) {
        for (DynamicObject member : new HRBaseServiceHelper(MEMBER_ENTITY).query("id,name,employee", new QFilter[]{new QFilter("id", "in", memberIds)})) {
            // When a target is given, every member writes into that one object, so with several
            // members the last one found wins. Otherwise each member gets its own new row.
            DynamicObject row = target != null ? target : targetRows.addNew();
            row.set("examemployee", member.getLong("employee.id"));
            row.set("ctteeper", member.getLong("id"));
            row.set("examername", member.getString("name"));
            // isemp is always "1" for rows filled here.
            row.set("isemp", "1");
        }
    }

    /** The user of a committee member, 0 when the member is not found. */
    public static long getMemberUserId(long memberId) {
        DynamicObject member = new HRBaseServiceHelper(MEMBER_ENTITY).queryOne("bosuser", memberId);
        return member == null ? 0L : member.getLong("bosuser.id");
    }
}
