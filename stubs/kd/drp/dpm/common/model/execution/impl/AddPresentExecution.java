package kd.drp.dpm.common.model.execution.impl;

import java.math.BigDecimal;

import kd.bos.db.DB;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

/**
 * Stand-in for the promotion module: a present to put on an order, an item or a combination,
 * given by a policy or picked from a present bag.
 */
public class AddPresentExecution {

    private final Object itemid;
    private final Object unitid;
    private final Object attrid;
    private final BigDecimal qty;
    private final BigDecimal price;
    private final BigDecimal amount;
    private final boolean iscombination;
    private final Object sourceentryid;

    public AddPresentExecution(Object itemid, Object unitid, Object attrid, BigDecimal qty, BigDecimal price,
                               BigDecimal amount, boolean iscombination, Object sourceentryid) {
        this.itemid = itemid;
        this.unitid = unitid;
        this.attrid = attrid;
        this.qty = qty;
        this.price = price;
        this.amount = amount;
        this.iscombination = iscombination;
        this.sourceentryid = sourceentryid;
    }

    public Object getSourceentryid() {
        return sourceentryid;
    }

    /** Adds this present as a new present entry of the order. */
    public void putOnOrder(PromotionOrder order) {
        PromotionOrderEntry entry = new PromotionOrderEntry();
        entry.setEntryid(DB.genLongId("dpm_present"));
        entry.setIspresent(true);
        entry.setType(iscombination ? SaleOrderEntryType.COMBINATION : SaleOrderEntryType.ITEM);
        entry.setIscombination(iscombination);
        entry.setItemid(itemid);
        entry.setUnitid(unitid);
        entry.setAttrid(attrid);
        entry.setQty(qty);
        entry.setPrice(price);
        entry.setAmount(amount);
        entry.setPsourceentryid(sourceentryid);
        order.addEntry(entry);
    }
}
