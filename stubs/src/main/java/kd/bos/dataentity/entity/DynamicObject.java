/*
 * Stand-in for the host platform: a data object of a type (possibly empty) holding its values by
 * name. "x_id" reads the pk held under basedata field x, dotted paths navigate through the objects,
 * the getters convert leniently, and a basedata field of the schema with only an id loads its row
 * from the in-memory store, for get(x) as for getDynamicObject(x).
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.MemoryStore;
import kd.bos.entity.property.EntryProp;

public class DynamicObject extends DataEntityBase {

    private static final String ID_SUFFIX = "_id";
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        Object id = get("id");
        return id == null ? Long.valueOf(0L) : Long.valueOf(toLong(id));
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject head = getDynamicObject(name.substring(0, dot));
            return head == null ? null : head.get(name.substring(dot + 1));
        }
        if (name.endsWith(ID_SUFFIX)) {
            Object held = values.get(name.substring(0, name.length() - ID_SUFFIX.length()));
            return held instanceof DynamicObject ? ((DynamicObject) held).getPkValue() : held;
        }
        return values.containsKey(name + ID_SUFFIX) ? getDynamicObject(name) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
        if (name.endsWith(ID_SUFFIX)) {
            String base = name.substring(0, name.length() - ID_SUFFIX.length());
            Object held = values.get(base);
            if (held instanceof DynamicObject && (value == null
                    || toLong(((DynamicObject) held).getPkValue()) != toLong(value))) {
                values.remove(base);
            }
        } else {
            values.remove(name + ID_SUFFIX);
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        } else if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        } else if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        } else if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return String.valueOf(v);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String text = v.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String text = v == null ? "" : v.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(getString(name));
    }

    /**
     * The object held under the name; else, for a basedata field of the schema, its row loaded from
     * the store by the id held under the name or name_id (kept for later reads), or null.
     */
    public DynamicObject getDynamicObject(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        IDataEntityProperty prop = type.getProperty(name);
        if (!(prop instanceof DynamicProperty) || ((DynamicProperty) prop).getRefEntity() == null) {
            return null;
        }
        long id = toLong(v != null ? v : values.get(name + ID_SUFFIX));
        if (id == 0L) {
            return null;
        }
        DynamicObject row = MemoryStore.load(((DynamicProperty) prop).getRefEntity(), id);
        if (row != null) {
            values.put(name, row);
        }
        return row;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        IDataEntityProperty prop = type.getProperty(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(prop instanceof EntryProp
                ? ((EntryProp) prop).getDynamicCollectionItemPropertyType() : new DynamicObjectType(name));
        values.put(name, rows);
        return rows;
    }

    /**
     * A copy typed as the given type: its own values and entries are copied, the objects it refers
     * to stay shared. The store uses it for saving and loading.
     */
    public DynamicObject copy(DynamicObjectType asType) {
        DynamicObject copy = new DynamicObject(asType);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                IDataEntityProperty prop = asType.getProperty(e.getKey());
                DynamicObjectType itemType = prop instanceof EntryProp
                        ? ((EntryProp) prop).getDynamicCollectionItemPropertyType()
                        : ((DynamicObjectCollection) v).getDynamicObjectType();
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy(itemType));
                }
                v = rows;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    /**
     * The names of the values held, in the order they were first set.
     */
    public Iterable<String> keys() {
        return values.keySet();
    }

    private static long toLong(Object v) {
        if (v == null) {
            return 0L;
        } else if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        } else if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String text = v.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }
}
