package kd.tdc.caqm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.store.Store;
import kd.bos.threads.ThreadPools;

/** Sets up store rows and runs operations through the registry, as the start does. */
public abstract class OpTestBase {

    protected static final long USER = 1001L;

    @BeforeEach
    void resetStore() {
        Store.clear();
        RequestContext.set(new RequestContext(USER));
    }

    /** An unsaved object from key/value pairs; a List of objects becomes an entry. */
    protected static DynamicObject obj(String type, Object... keyValues) {
        DynamicObject o = new DynamicObject(type);
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key));
                for (Object row : (List<?>) value) {
                    rows.add((DynamicObject) row);
                }
                value = rows;
            }
            o.set(key, value);
        }
        return o;
    }

    /** Saves a row of the entity and returns it. */
    protected static DynamicObject row(String entity, Object... keyValues) {
        DynamicObject o = obj(entity, keyValues);
        Store.save(entity, o);
        return o;
    }

    protected static DynamicObject load(String entity, long id) {
        return Store.load(entity, id);
    }

    protected static List<DynamicObject> all(String entity) {
        return Store.query(entity, null);
    }

    /** Runs the operation on the bills with options given as key/value pairs, then waits for pool tasks. */
    protected static OperationResult run(String entity, String operation, List<Long> ids, String... options) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < options.length; i += 2) {
            option.setVariableValue(options[i], options[i + 1]);
        }
        OperationResult result = OperationServiceHelper.executeOperate(operation, entity, ids.toArray(), option);
        ThreadPools.awaitAll();
        return result;
    }

    protected static List<Long> ids(Long... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }
}
