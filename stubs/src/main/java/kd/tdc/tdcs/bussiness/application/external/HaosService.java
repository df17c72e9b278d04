// Replacement of the other application's service: the organisation tree from the store table haos_adminorg.
package kd.tdc.tdcs.bussiness.application.external;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Store;

public class HaosService {
    /** The given orgs and every org below them; each map holds orgId and businessStatus. */
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date date) {
        List<DynamicObject> orgs = Store.query("haos_adminorg", new QFilter[0]);
        Set<Long> ids = new HashSet<>(orgIds);
        for (boolean grown = true; grown; ) {
            grown = false;
            for (DynamicObject org : orgs) {
                grown |= ids.contains(org.getLong("parent")) && ids.add(org.getLong("id"));
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject org : orgs) {
            if (ids.contains(org.getLong("id"))) {
                Map<String, Object> item = new HashMap<>();
                item.put("orgId", org.getLong("id"));
                item.put("businessStatus", org.getString("businessstatus"));
                result.add(item);
            }
        }
        return result;
    }
}
