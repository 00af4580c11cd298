package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform: a plain data model that writes into the record it is given,
 * converting each value to its field's kind; a base-data field takes a record, or a pk that is
 * loaded from the store (0 or null clears it).
 */
public class PlainDataModel implements IDataModel {

    private final DynamicObject data;

    public PlainDataModel(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public void setValue(String name, Object value) {
        set(data, name, value);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        DynamicObjectType type = data.getDataEntityType();
        for (String key : type.getEntryKeys()) {
            if (type.getEntryType(key).getKind(name) != null) {
                set(data.getDynamicObjectCollection(key).get(row), name, value);
                return;
            }
        }
        throw new IllegalArgumentException("No entry field " + name);
    }

    private static void set(DynamicObject record, String name, Object value) {
        String kind = record.getDataEntityType().getKind(name);
        if (kind == null) {
            throw new IllegalArgumentException("No field " + name);
        }
        if (value != null && !"date".equals(kind)) {
            if ("text".equals(kind)) {
                value = value.toString();
            } else if ("decimal".equals(kind)) {
                value = new BigDecimal(value.toString());
            } else if ("boolean".equals(kind)) {
                value = Boolean.valueOf(value.toString());
            } else if (!(value instanceof DynamicObject)) {
                value = "0".equals(value.toString()) ? null : BusinessDataServiceHelper.loadSingle(value, kind, "id");
            }
        }
        record.set(name, value);
    }

    @Override
    public void insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        rows.add(row, new DynamicObject(rows.getDynamicObjectType()));
    }

    @Override
    public void createNewEntryRow(String entryKey, int row, DynamicObject record) {
        data.getDynamicObjectCollection(entryKey).add(row, record);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject record) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        rows.add(record);
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int k = sorted.length - 1; k >= 0; k--) {
            data.getDynamicObjectCollection(entryKey).remove(sorted[k]);
        }
    }
}
