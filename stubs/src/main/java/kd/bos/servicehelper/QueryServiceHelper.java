/*
 * Stand-in for the host platform's query service: rows holding exactly the selected fields, a
 * basedata value as its id. When a selected or filtered path starts with an entry of the row, the
 * row is expanded into one row per entry row and the filters are tested per expanded row.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        List<String> paths = new ArrayList<>(fields);
        QFilter[] all = filters == null ? new QFilter[0] : filters;
        Arrays.stream(all).filter(f -> f != null).forEach(f -> paths.addAll(f.getProperties()));
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject row : MemoryStore.rows(entity)) {
            String entry = paths.stream().filter(p -> p.contains("."))
                    .map(p -> p.substring(0, p.indexOf('.')))
                    .filter(p -> row.get(p) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> subRows = entry == null || row.getDynamicObjectCollection(entry).isEmpty()
                    ? Collections.singletonList(null) : row.getDynamicObjectCollection(entry);
            for (DynamicObject subRow : subRows) {
                Function<String, List<Object>> resolver = p -> entry != null && p.startsWith(entry + ".")
                        ? QFilter.values(subRow, p.substring(entry.length() + 1)) : QFilter.values(row, p);
                if (Arrays.stream(all).allMatch(f -> f == null || f.test(resolver))) {
                    DynamicObject out = new DynamicObject(rowType);
                    for (String field : fields) {
                        List<Object> values = resolver.apply(field);
                        Object value = values.isEmpty() ? null : values.get(0);
                        out.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                    result.add(out);
                }
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
