/*
 * Resolves a stored entrytype flag to its row type, null when unknown.
 */
package kd.drp.mdr.common.status;

import kd.drp.mdr.common.constants.SaleOrderEntryType;

public class EnumUtil {

    public static SaleOrderEntryType toSaleOrderEntryType(String flag) {
        return SaleOrderEntryType.getByFlag(flag);
    }
}
