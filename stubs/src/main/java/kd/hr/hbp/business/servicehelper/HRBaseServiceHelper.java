// Stand-in for the host platform: the data helper for one entity, reading and writing the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Store;

public class HRBaseServiceHelper {

    private final String entityNumber;

    public HRBaseServiceHelper(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityNumber);
    }

    /**
     * This stub ignores selectFields and returns a copy of the whole stored row, while the
     * platform helper loads only the listed fields.
     */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return Store.load(entityNumber, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityNumber, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Store.query(entityNumber, filters).toArray(new DynamicObject[0]);
    }

    public Object saveOne(DynamicObject obj) {
        return Store.save(entityNumber, obj);
    }

    public Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = saveOne(objs[i]);
        }
        return pks;
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Store.delete(entityNumber, pk);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : Store.query(entityNumber, filters)) {
            Store.delete(entityNumber, row.getPkValue());
        }
    }
}
