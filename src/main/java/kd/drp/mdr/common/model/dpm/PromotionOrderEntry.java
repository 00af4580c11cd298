/*
 * One order row as promotion matching sees it: the row key and type, its source keys, present and
 * combination flags, item, unit and attribute keys, and its quantity, price and amount. All fields
 * start unset, objects null and flags false, and are filled through setters; sourceentryid can be
 * set but not read back.
 */
package kd.drp.mdr.common.model.dpm;

import java.math.BigDecimal;

import kd.drp.mdr.common.constants.SaleOrderEntryType;

/**
 * 促销订单分录；赠品分录的 psourceentryid 为其来源分录
 */
public class PromotionOrderEntry {

    /**
     * Key of the order row, compared with the algorithm's getEntryId in the tests.
     */
    private Object entryid;
    private SaleOrderEntryType type;
    private Object sourceentryid;
    private Object psourceentryid;
    /**
     * True for rows added as presents; the tests expect such rows to carry zero price.
     */
    private boolean ispresent;
    private boolean iscombination;
    private Object itemid;
    private Object unitid;
    private Object attrid;
    private BigDecimal qty;
    private BigDecimal price;
    private BigDecimal amount;

    public Object getEntryid() {
        return entryid;
    }

    public void setEntryid(Object entryid) {
        this.entryid = entryid;
    }

    public SaleOrderEntryType getType() {
        return type;
    }

    public void setType(SaleOrderEntryType type) {
        this.type = type;
    }

    public void setSourceentryid(Object sourceentryid) {
        this.sourceentryid = sourceentryid;
    }

    public Object getPsourceentryid() {
        return psourceentryid;
    }

    public void setPsourceentryid(Object psourceentryid) {
        this.psourceentryid = psourceentryid;
    }

    public boolean isIspresent() {
        return ispresent;
    }

    public void setIspresent(boolean ispresent) {
        this.ispresent = ispresent;
    }

    public boolean isIscombination() {
        return iscombination;
    }

    public void setIscombination(boolean iscombination) {
        this.iscombination = iscombination;
    }

    public Object getItemid() {
        return itemid;
    }

    public void setItemid(Object itemid) {
        this.itemid = itemid;
    }

    public Object getUnitid() {
        return unitid;
    }

    public void setUnitid(Object unitid) {
        this.unitid = unitid;
    }

    public Object getAttrid() {
        return attrid;
    }

    public void setAttrid(Object attrid) {
        this.attrid = attrid;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
