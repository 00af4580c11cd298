package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: flat rows keyed by the selected names, one row per entry row
 * when a name goes through an entry (such as {@code itemdetail.id}).
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        String[] names = fields.split(",");
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity));
        for (DynamicObject record : BusinessDataServiceHelper.load(entity, fields, filters)) {
            String entry = null;
            for (String name : names) {
                if (name.contains(".") && record.get(name.substring(0, name.indexOf('.'))) instanceof DynamicObjectCollection) {
                    entry = name.substring(0, name.indexOf('.'));
                }
            }
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = rows.addNew();
                for (String name : names) {
                    boolean inEntry = entryRow != null && name.startsWith(entry + ".");
                    row.set(name, inEntry ? entryRow.get(name.substring(entry.length() + 1)) : record.get(name));
                }
            }
        }
        return rows;
    }
}
