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

    private static final String USER_ENTITY = "bos_user";

    public static DynamicObject[] getNoStartArrangeData(List<Long> arrangeIds) {
        return new HRBaseServiceHelper(ARRANGE_ENTITY).query(String.join(",", new ArrangeApplicationService().getFieldList()),
                new QFilter[]{new QFilter("id", "in", arrangeIds),
                        new QFilter("examinestatus", "=", ExamineArrangeEnum.ARRANGE_START.getNumber())});
    }

    public static DynamicObject[] getNoStartAppealArrangeData(List<Long> arrangeIds) {
        return new HRBaseServiceHelper(APPEAL_ARRANGE_ENTITY).query("id,billno,arrangestatus,judgeseval,examerentity,bos_resoerf7,instanceid",
                new QFilter[]{new QFilter("id", "in", arrangeIds),
                        new QFilter("arrangestatus", "=", AppealArrangeStatusEnum.START_NO.getNumber())});
    }

    /**
     * Members are users: each found member fills a new row of targetRows, or target when given.
     */
    public static void setCerMemberInfo(List<Long> memberIds, DynamicObjectCollection targetRows, DynamicObject target) {
        for (DynamicObject user : new HRBaseServiceHelper(USER_ENTITY).query("id,name", new QFilter[]{new QFilter("id", "in", memberIds)})) {
            DynamicObject row = target != null ? target : targetRows.addNew();
            row.set("examemployee", user.getLong("id"));
            row.set("ctteeper", user.getLong("id"));
            row.set("examername", user.getString("name"));
            row.set("isemp", "1");
        }
    }
}
