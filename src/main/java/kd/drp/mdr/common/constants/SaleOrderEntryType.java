/*
 * Maps each order-row type to the one-letter flag stored in a row's entrytype field and back;
 * getByFlag returns null for a null or unknown flag.
 */
package kd.drp.mdr.common.constants;

/**
 * 订单分录类型：商品、组合商品、组合子件
 */
public enum SaleOrderEntryType {
    ITEM("A"), COMBINATION("B"), COMBINATION_SON("C");

    private final String flag;

    SaleOrderEntryType(String flag) {
        this.flag = flag;
    }

    public String getFlagStr() {
        return flag;
    }

    public static SaleOrderEntryType getByFlag(String flag) {
        for (SaleOrderEntryType type : values()) {
            if (type.flag.equals(flag)) {
                return type;
            }
        }
        return null;
    }
}
