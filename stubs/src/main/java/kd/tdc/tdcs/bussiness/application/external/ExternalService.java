// Replacement of the other application's service: employee to user from the store table hrpi_employee.
package kd.tdc.tdcs.bussiness.application.external;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Store;

public class ExternalService {
    /** Input key "employee" (employee ids); gives, per employee id, a map holding "user" (the user id). */
    public Map<Long, Object> queryBosUserBy(Map<String, List<Long>> idsByKind) {
        Map<Long, Object> result = new HashMap<>();
        for (DynamicObject employee : Store.query("hrpi_employee",
                new QFilter[]{new QFilter("id", "in", idsByKind.get("employee"))})) {
            if (employee.getLong("user") != 0) {
                result.put(employee.getLong("id"), Collections.singletonMap("user", employee.getLong("user")));
            }
        }
        return result;
    }
}
