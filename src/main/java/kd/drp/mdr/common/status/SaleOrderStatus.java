/*
 * Order states paired with their stored one-letter orderstatus flags.
 */
package kd.drp.mdr.common.status;

/**
 * 订单状态：暂存、变更中
 */
public enum SaleOrderStatus {
    TEMP_SAVE("A"), CHANGING("B");

    private final String flag;

    SaleOrderStatus(String flag) {
        this.flag = flag;
    }

    public String getFlagStr() {
        return flag;
    }
}
