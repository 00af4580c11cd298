/*
 * Immutable price-list lookup key of item, unit and attribute; getSysPrice calls equals on the
 * attribute, so it must not be null.
 */
package kd.drp.mdr.common.model.dpm;

/**
 * 商品、单位、辅助属性
 */
public class DetailItemInfo {

    private final Object item;
    private final Object unit;
    private final Object attr;

    public DetailItemInfo(Object item, Object unit, Object attr) {
        this.item = item;
        this.unit = unit;
        this.attr = attr;
    }

    public Object getItem() {
        return item;
    }

    public Object getUnit() {
        return unit;
    }

    public Object getAttr() {
        return attr;
    }
}
