// Stand-in for the host platform: the in-memory database, one table of rows per entity number.
package kd.bos.store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new TreeMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000);

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject row = pk == null ? null : table(entity).get(Long.valueOf(String.valueOf(pk)));
        return row == null ? null : loaded(row);
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                match = match && (filter == null || filter.test(row));
            }
            if (match) {
                rows.add(loaded(row));
            }
        }
        return rows;
    }

    private static DynamicObject loaded(DynamicObject row) {
        DynamicObject copy = row.copy();
        copy.takeChanges();
        return copy;
    }

    /** Inserts the object, or merges into the stored row with the same id what was set since it was loaded. */
    public static synchronized Object save(String entity, DynamicObject obj) {
        long id = assignIds(obj);
        DynamicObject stored = table(entity).get(id);
        if (stored == null) {
            stored = new DynamicObject(entity);
            table(entity).put(id, stored);
        }
        stored.getProperties().putAll(obj.takeChanges());
        return id;
    }

    private static long assignIds(DynamicObject obj) {
        long id = obj.getLong("id");
        if (id == 0) {
            id = IDS.incrementAndGet();
            obj.set("id", id);
        } else {
            IDS.accumulateAndGet(id, Math::max);
        }
        for (Object v : obj.getProperties().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
        return id;
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(Long.valueOf(String.valueOf(pk)));
    }

    public static synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        for (String entity : TABLES.keySet()) {
            copy.put(entity, query(entity, null));
        }
        return copy;
    }

    public static synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        TABLES.clear();
        for (Map.Entry<String, List<DynamicObject>> e : snapshot.entrySet()) {
            for (DynamicObject row : e.getValue()) {
                table(e.getKey()).put(row.getLong("id"), row.copy());
            }
        }
    }
}
