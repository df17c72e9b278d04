// Stand-in for the host platform: a data entity as a property map; keys may be dotted paths into references.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {

    private final DynamicObjectType type;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    /** Properties set since the object was loaded from or saved to the store; null for a new object. */
    private Set<String> changed;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(String entityNumber) {
        this(new DynamicObjectType(entityNumber));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public boolean containsProperty(String key) {
        return get(key) != null || properties.containsKey(key);
    }

    /** Every value the path reaches: an entry on the way yields one value per row, a reference yields its id. */
    public List<Object> getValues(String path) {
        List<Object> current = Collections.singletonList(this);
        for (String part : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                Object v = o instanceof DynamicObject ? ((DynamicObject) o).own(part) : "id".equals(part) ? o : null;
                if (v instanceof Collection) {
                    next.addAll((Collection<?>) v);
                } else if (v != null) {
                    next.add(v);
                }
            }
            current = next;
        }
        List<Object> values = new ArrayList<>();
        for (Object o : current) {
            values.add(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
        }
        return values;
    }

    private Object own(String key) {
        Object v = properties.get(key);
        if (v == null && key.endsWith("_id")) {
            Object ref = properties.get(key.substring(0, key.length() - 3));
            v = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return v;
    }

    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            return own(key);
        }
        Object head = own(key.substring(0, dot));
        String rest = key.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        return head != null && !(head instanceof Collection) && "id".equals(rest) ? head : null;
    }

    public void set(String key, Object value) {
        int dot = key.indexOf('.');
        if (changed != null) {
            changed.add(dot < 0 ? key : key.substring(0, dot));
        }
        if (dot < 0) {
            properties.put(key, value);
            return;
        }
        getOrCreateReference(key.substring(0, dot)).set(key.substring(dot + 1), value);
    }

    private DynamicObject getOrCreateReference(String key) {
        Object v = properties.get(key);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        DynamicObject ref = new DynamicObject(key);
        if (v != null) {
            ref.set("id", v);
        }
        properties.put(key, ref);
        return ref;
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        DynamicObject ref = new DynamicObject(key);
        ref.set("id", v);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key));
        set(key, rows);
        return rows;
    }

    public String getString(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String key) {
        BigDecimal v = getBigDecimal(key);
        return v == null ? 0L : v.longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return Boolean.TRUE.equals(v) || "1".equals(v) || "true".equals(v);
    }

    public BigDecimal getBigDecimal(String key) {
        String v = getString(key);
        return v == null || v.trim().isEmpty() ? null : new BigDecimal(v.trim());
    }

    public Date getDate(String key) {
        Object v = get(key);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = String.valueOf(v);
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + key + "=" + s, e);
        }
    }

    /** What a save writes: every property of a new object; of a loaded one, those set since and the entries. */
    public Map<String, Object> takeChanges() {
        Map<String, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            if (changed == null || changed.contains(e.getKey()) || e.getValue() instanceof DynamicObjectCollection) {
                changes.put(e.getKey(), copyValue(e.getValue()));
            }
        }
        changed = new HashSet<>();
        return changes;
    }

    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            copy.properties.put(e.getKey(), copyValue(e.getValue()));
        }
        return copy;
    }

    static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            for (DynamicObject row : rows) {
                copy.add(row.copy());
            }
            return copy;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v instanceof List ? new ArrayList<>((List<?>) v) : v;
    }

    @Override
    public String toString() {
        return type.getName() + properties;
    }
}
