/*
 * Reads hrpi_person rows through one helper built per service instance and turns a person's user
 * or supervisor reference into a small collection. Either method returns an empty collection when
 * the person is not found or the field is 0.
 */
package kd.tdc.caqm.bussiness.application.external;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员信息
 */
public class HrpiService {

    private static final String ENTITY = "hrpi_person";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    /**
     * 人员对应的用户id，无用户时为空
     */
    public List<Long> getUserIdFromPersonId(long personId, String kind) {
        List<Long> userIds = new ArrayList<>();
        DynamicObject person = helper.queryOne("id,user", personId);
        // A user of 0 means the person has no linked user, so the list stays empty rather than
        // holding 0.
        if (person != null && person.getLong("user") != 0L) {
            userIds.add(person.getLong("user"));
        }
        return userIds;
    }

    /**
     * 上级人员：{"person.id": 上级人员id}，无上级时为空
     */
    public Map<String, Object> getSupervisor(long personId) {
        Map<String, Object> supervisor = new HashMap<>();
        DynamicObject person = helper.queryOne("id,supervisor", personId);
        if (person != null && person.getLong("supervisor") != 0L) {
            supervisor.put("person.id", person.getLong("supervisor"));
        }
        return supervisor;
    }
}
