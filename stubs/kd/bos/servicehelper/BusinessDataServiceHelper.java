package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: business data kept in memory, records by entity.
 */
public class BusinessDataServiceHelper {

    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(DynamicObjectType.of(entity));
    }

    /** Keeps the records; a record or entry row without an id gets a new one. */
    public static synchronized void save(DynamicObject... records) {
        for (DynamicObject record : records) {
            String entity = record.getDataEntityType().getName();
            giveId(record, entity);
            for (String key : record.getDataEntityType().getEntryKeys()) {
                record.getDynamicObjectCollection(key).forEach(row -> giveId(row, entity));
            }
            List<DynamicObject> stored = STORE.computeIfAbsent(entity, k -> new ArrayList<>());
            if (!stored.contains(record)) {
                stored.add(record);
            }
        }
    }

    private static void giveId(DynamicObject record, String entity) {
        if (((Number) record.getPkValue()).longValue() == 0) {
            record.set("id", DB.genLongId(entity));
        }
    }

    /**
     * Here and in load the fields argument is ignored, and the stored record comes back with every
     * value, whereas the platform reads only the named fields.
     */
    public static synchronized DynamicObject loadSingle(Object pk, String entity, String fields) {
        for (DynamicObject record : STORE.getOrDefault(entity, new ArrayList<>())) {
            if (record.getPkValue().toString().equals(pk.toString())) {
                return record;
            }
        }
        return null;
    }

    public static synchronized DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : STORE.getOrDefault(entity, new ArrayList<>())) {
            boolean matches = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                matches &= filter.test(record);
            }
            if (matches) {
                found.add(record);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }
}
