package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: the data model of a form, over its one record.
 */
public interface IDataModel {

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    void insertEntryRow(String entryKey, int row);

    void createNewEntryRow(String entryKey, int row, DynamicObject record);

    int createNewEntryRow(String entryKey, DynamicObject record);

    void deleteEntryRows(String entryKey, int[] rows);

    DynamicObject getDataEntity();
}
