/*
 * Reads a decimal field, giving zero for null so arithmetic on unset fields never meets null.
 */
package kd.drp.mdr.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class BigDecimalUtil {

    public static BigDecimal getNullToZero(DynamicObject record, String name) {
        BigDecimal value = record.getBigDecimal(name);
        return value == null ? BigDecimal.ZERO : value;
    }
}
