// Replacement of the other application's service: configuration parameters from the store table tdcs_cfgparam.
package kd.tdc.tdcs.bussiness.domain.cfgparam;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Store;

public class CommCfgParamDomainService {
    public String getConfigParamByNumber(String number) {
        List<DynamicObject> rows = Store.query("tdcs_cfgparam", new QFilter[]{new QFilter("number", "=", number)});
        return rows.isEmpty() ? null : rows.get(0).getString("value");
    }
}
