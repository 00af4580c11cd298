/*
 * Gives the key of a referenced record so that callers can compare references by key.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    /** 引用资料的主键，未录入时为 0L */
    public static Object getDynamicObjectID(DynamicObject record, String name) {
        DynamicObject ref = record.getDynamicObject(name);
        return ref == null ? 0L : ref.getPkValue();
    }
}
