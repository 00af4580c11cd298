/*
 * Resolves an order's orderstatus flag to a SaleOrderStatus, null when no status matches, and
 * checks an order against a given status.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.mdr.common.status.SaleOrderStatus;

public class SaleOrderUtil {

    public static SaleOrderStatus getOrderStatus(DynamicObject order) {
        for (SaleOrderStatus status : SaleOrderStatus.values()) {
            if (status.getFlagStr().equals(order.getString("orderstatus"))) {
                return status;
            }
        }
        return null;
    }

    /**
     * Passing null matches an order whose flag is empty or unknown, since getOrderStatus then
     * returns null.
     */
    public static boolean isThisStatus(DynamicObject order, SaleOrderStatus status) {
        return getOrderStatus(order) == status;
    }
}
