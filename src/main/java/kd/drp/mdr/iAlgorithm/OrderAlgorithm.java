/*
 * Base of the order calculations: each method reads row or header fields from the order record,
 * derives a value and writes it back through the subclass's setValue, so a chain of calls
 * recomputes a row step by step. Later steps read what earlier ones wrote: primprice and qty give
 * primamount, P gives discount and item amount, a parent's item amount is shared to combination
 * children, and rebate amounts give deal prices and header totals. Subclasses supply the data
 * model, the write methods and the amount precision.
 */
package kd.drp.mdr.iAlgorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.constants.BigDecimalConstants;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.status.EnumUtil;
import kd.drp.mdr.common.util.BigDecimalUtil;
import kd.drp.mdr.common.util.DynamicObjectUtils;
import kd.drp.mdr.formplugin.MdrFormPlugin;

/**
 * 订单算法：分录数量、单价、折扣、金额及表头汇总的计算。
 * 单价 P 在含税时为含税单价 taxprice，否则为单价 price；金额按币别金额精度、单价按单价精度、数量按单位精度四舍五入。
 */
public abstract class OrderAlgorithm {

    protected DynamicObject order;
    protected IPageCache pageCache;
    /**
     * Read from the order's currency once in the constructor, so the order must already carry a
     * currency, and a later currency change is not seen.
     */
    protected int pricePrecision;

    public OrderAlgorithm(DynamicObject order, IPageCache pageCache) {
        this.order = order;
        this.pageCache = pageCache;
        this.pricePrecision = order.getDynamicObject("currency").getInt("priceprecision");
    }

    public abstract void setValue(String key, Object value);

    public abstract void setValue(String key, Object value, int i);

    public abstract IDataModel getModel();

    /**
     * Scale for all amounts, supplied by the subclass rather than read here from the currency.
     */
    protected abstract int getAmountPrecision();

    /**
     * The flag exists only around this one model write; it is set, the write runs, and it is
     * removed, so writes through the other overloads see no flag.
     */
    public void setValue(String key, Object value, int i, boolean triggerChangeEvent) {
        MdrFormPlugin.triggerChangeEventLocal.set(triggerChangeEvent);
        getModel().setValue(key, value, i);
        MdrFormPlugin.triggerChangeEventLocal.remove();
    }

    public String getEntryKey() {
        return "itementry";
    }

    public DynamicObjectCollection getEntry() {
        return order.getDynamicObjectCollection(getEntryKey());
    }

    public DynamicObject getEntry(int i) {
        return getEntry().get(i);
    }

    public int getEntrySize() {
        return getEntry().size();
    }

    public Object getEntryId(int i) {
        return getEntry(i).getPkValue();
    }

    public Object getValue(String key) {
        return order.get(key);
    }

    public Object getValue(String key, int i) {
        return getEntry(i).get(key);
    }

    protected SaleOrderEntryType getEntryType(DynamicObject entry) {
        return EnumUtil.toSaleOrderEntryType(entry.getString("entrytype"));
    }

    public String getModelName() {
        return order.getDataEntityType().getName();
    }

    /**
     * A blank row of the entry's row type, not yet added to the collection.
     */
    public DynamicObject getNewEntry() {
        return new DynamicObject(getEntry().getDynamicObjectType());
    }

    public DynamicObject getEntryF7Value(String entryKey, String key, int i) {
        return order.getDynamicObjectCollection(entryKey).get(i).getDynamicObject(key);
    }

    public Object getEntryF7PKValue(String entryKey, String key, int i) {
        DynamicObject value = getEntryF7Value(entryKey, key, i);
        return value == null ? null : value.getPkValue();
    }

    public boolean hasTax() {
        return order.getBoolean("istax");
    }

    public boolean hasAssistAttr(DynamicObject item) {
        return item.getBoolean("hasattr");
    }

    public UnitFormHandler getUnitFormHandler() {
        return new UnitFormHandler();
    }

    /**
     * 商品的单位
     */
    public static class UnitFormHandler {

        /**
         * Loads only the item's assistunit and returns its key, 0L when none is set.
         */
        public Object getAssistUnitId(Object itemId) {
            return DynamicObjectUtils.getDynamicObjectID(BusinessDataServiceHelper.loadSingle(itemId, "mdr_item_info", "assistunit"), "assistunit");
        }
    }

    /**
     * Row field read with null as zero, so every formula below works on unset fields.
     */
    private BigDecimal decimal(String key, int i) {
        return BigDecimalUtil.getNullToZero(getEntry(i), key);
    }

    /**
     * Selects P: taxprice when prices include tax, otherwise price; every discount and amount
     * formula uses it.
     */
    private String priceKey() {
        return hasTax() ? "taxprice" : "price";
    }

    private BigDecimal taxFactor(int i) {
        // A rate of 13 gives 1 + 13/100 = 1.13; dividing by 100 always terminates, so no scale or
        // rounding is needed.
        return BigDecimal.ONE.add(decimal("taxrate", i).divide(BigDecimalConstants.ONEHUNDRED));
    }

    private BigDecimal amount(BigDecimal value) {
        // Rounds half up at the subclass's amount precision, e.g. 226.005 becomes 226.01 at two
        // places.
        return value.setScale(getAmountPrecision(), RoundingMode.HALF_UP);
    }

    private static BigDecimal qty(BigDecimal value, DynamicObject unit) {
        // Without a unit the value is left unrounded; otherwise it is rounded to the unit's
        // precision, e.g. 2.4 becomes 2 at precision 0.
        return unit == null ? value : value.setScale(unit.getInt("precision"), RoundingMode.HALF_UP);
    }

    /**
     * 基本数量 = 数量 × 换算率，基本确认数量 = 确认数量 × 换算率（无换算率时为 1）
     */
    public void calQtysByQtyAndAlterQty(int i) {
        DynamicObject entry = getEntry(i);
        DynamicObject unit = entry.getDynamicObject("unit");
        // A missing unit or conversion rate counts as 1, leaving base quantities equal to the
        // entered ones.
        BigDecimal convrate = unit == null ? null : unit.getBigDecimal("convrate");
        if (convrate == null) {
            convrate = BigDecimal.ONE;
        }
        DynamicObject baseunit = entry.getDynamicObject("baseunit");
        // Rounds to the base unit's precision, not the entry unit's: 2 pcs at rate 1 and precision
        // 0 give 2.
        setValue("baseqty", qty(decimal("qty", i).multiply(convrate), baseunit), i);
        setValue("alterbaseqty", qty(decimal("alterqty", i).multiply(convrate), baseunit), i);
    }

    public void calQtysByAlterQty(int i) {
        // qty must be copied first, because the base quantities are then recomputed from it.
        setValue("qty", getValue("alterqty", i), i);
        calQtysByQtyAndAlterQty(i);
    }

    public BigDecimal getSysPrice(int i) {
        DynamicObject entry = getEntry(i);
        // Empty references become 0L, so a row without an attribute matches a price record without
        // one.
        return getSysPrice(entry, new DetailItemInfo(DynamicObjectUtils.getDynamicObjectID(entry, "item"),
                DynamicObjectUtils.getDynamicObjectID(entry, "unit"),
                DynamicObjectUtils.getDynamicObjectID(entry, "assistattr")), decimal("qty", i));
    }

    /**
     * 商品价目表中商品、单位、辅助属性对应的价格，没有时为 0
     */
    public BigDecimal getSysPrice(DynamicObject entry, DetailItemInfo info, BigDecimal qty) {
        DynamicObject[] prices = BusinessDataServiceHelper.load("dpm_itemprice", "item,unit,attr,price",
                new QFilter[]{new QFilter("item.id", "=", info.getItem()), new QFilter("unit.id", "=", info.getUnit())});
        for (DynamicObject price : prices) {
            // The first price record whose attribute key matches is used; with none the result is
            // zero.
            if (info.getAttr().equals(DynamicObjectUtils.getDynamicObjectID(price, "attr"))) {
                return BigDecimalUtil.getNullToZero(price, "price");
            }
        }
        return BigDecimal.ZERO;
    }

    public void calPrimAmount(int i) {
        // Original amount at the list price: 113.00 × 2 = 226.00 at two places.
        setValue("primamount", amount(decimal("primprice", i).multiply(decimal("qty", i))), i);
    }

    /**
     * 单价 P 取原价，再计算另一单价；客户改过价的分录保持不变
     */
    public void calTaxPriceAndPrice(int i) {
        // A customer-set price is left as it is, and so is the other price.
        if (getEntry(i).getBoolean("custchangeprice")) {
            return;
        }
        // With tax, taxprice takes primprice 113.00 and calOtherPrice derives price 100.00.
        setValue(priceKey(), getValue("primprice", i), i);
        calOtherPrice(i);
    }

    private void calOtherPrice(int i) {
        // The price that is not P is always derived from P, never the other way round.
        if (hasTax()) {
            calPrice(i);
        } else {
            calTaxPrice(i);
        }
    }

    public void calTaxPrice(int i) {
        // Rounded at price precision: 67.80 × 1.13 = 76.614 gives 76.61.
        setValue("taxprice", decimal("price", i).multiply(taxFactor(i)).setScale(pricePrecision, RoundingMode.HALF_UP), i);
    }

    public void calPrice(int i) {
        calPriceByTaxPrice(i);
    }

    public void calPriceByTaxPrice(int i) {
        // A division by 1.13 rarely terminates, so it is scaled and rounded here: 100 / 1.13 gives
        // 88.50.
        setValue("price", decimal("taxprice", i).divide(taxFactor(i), pricePrecision, RoundingMode.HALF_UP), i);
    }

    public void resetPrimPrice(int i) {
        // Takes P, so with tax the tax-included price becomes the original price.
        setValue("primprice", getValue(priceKey(), i), i);
    }

    /**
     * 折扣额：折扣方式 A 按折扣率（%），B 按单位折扣额，其他无折扣
     */
    public void calDiscountAmount(int i) {
        BigDecimal discount = decimal("discount", i);
        BigDecimal qty = decimal("qty", i);
        String discounttype = getEntry(i).getString("discounttype");
        BigDecimal discountAmount = BigDecimal.ZERO;
        // Type A: P 50.00 × qty 2 × 10 / 100 = 10.00. Type B: per-unit discount, 2.00 × 3 = 6.00.
        // Any other or empty type gives 0.00.
        if ("A".equals(discounttype)) {
            discountAmount = decimal(priceKey(), i).multiply(qty).multiply(discount).divide(BigDecimalConstants.ONEHUNDRED);
        } else if ("B".equals(discounttype)) {
            discountAmount = discount.multiply(qty);
        }
        setValue("discountamount", amount(discountAmount), i);
    }

    public void calItemAmount(int i) {
        // Net of discount: 113.00 × 2 − 0.00 = 226.00, rounded at amount precision.
        setValue("itemamount", amount(decimal(priceKey(), i).multiply(decimal("qty", i)).subtract(decimal("discountamount", i))), i);
    }

    /**
     * 由分摊金额反算单价 P =（分摊金额 + 折扣额）/ 数量，再计算另一单价；数量为 0 时不变
     */
    public void calPirceByItemAmount(int i) {
        BigDecimal qty = decimal("qty", i);
        // A zero quantity would divide by zero, so both prices stay as they are.
        if (qty.signum() == 0) {
            return;
        }
        // Item amount 100 plus discount 0 over qty 1 gives taxprice 100.00, then price 88.50 from
        // it.
        setValue(priceKey(), decimal("itemamount", i).add(decimal("discountamount", i)).divide(qty, pricePrecision, RoundingMode.HALF_UP), i);
        calOtherPrice(i);
    }

    public void calByTaxRate(int i, boolean needCalTotal) {
        // P is kept and the other price follows the new rate; the amounts are recomputed from P,
        // so with tax the item amount does not move.
        calOtherPrice(i);
        calDiscountAmount(i);
        calItemAmount(i);
        if (needCalTotal) {
            // With needCalTotal false, the header totals keep their old values.
            calTotalFields();
        }
    }

    /**
     * 组合母行的分摊金额按子件原币金额的比例分摊到子件，子件折扣额 = P × 数量 - 分摊金额
     */
    public void calCombDiscount(int i) {
        // Children are rows anywhere in the entry whose parententryid equals the parent's key as
        // text.
        String parentId = getEntryId(i).toString();
        List<Integer> rows = new ArrayList<>();
        BigDecimal totalPrimAmount = BigDecimal.ZERO;
        for (int row = 0; row < getEntrySize(); row++) {
            if (parentId.equals(getValue("parententryid", row))) {
                rows.add(row);
                totalPrimAmount = totalPrimAmount.add(decimal("primamount", row));
            }
        }
        // With no child primamount to weigh by, the children keep their amounts and no division by
        // zero occurs.
        if (totalPrimAmount.signum() == 0) {
            return;
        }
        BigDecimal parentItemAmount = decimal("itemamount", i);
        for (int row : rows) {
            // Each share is parent amount × child primamount / total: 203.40 × 203.40 / 237.30 =
            // 174.34 and 203.40 × 33.90 / 237.30 = 29.06. Each share is rounded separately, so
            // their sum can differ from the parent by a cent.
            BigDecimal itemAmount = parentItemAmount.multiply(decimal("primamount", row)).divide(totalPrimAmount, getAmountPrecision(), RoundingMode.HALF_UP);
            setValue("itemamount", itemAmount, row);
            // The discount takes up the gap between list value and share: 33.90 × 6 = 203.40, less
            // 174.34, gives 29.06.
            setValue("discountamount", amount(decimal(priceKey(), row).multiply(decimal("qty", row))).subtract(itemAmount), row);
        }
    }

    public void calPromotionAmount() {
        for (int i = 0; i < getEntrySize(); i++) {
            // The starting point before promotions and rebate: promotion amount equals item amount
            // on every row, children included.
            setValue("promotionamount", getValue("itemamount", i), i);
        }
    }

    /**
     * 分录字段合计，不含组合子件（组合只按母行计一次）
     */
    public BigDecimal sumEntryFiled(String key) {
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < getEntrySize(); i++) {
            // A row whose type flag is empty or unknown is still counted, since its type is null.
            if (getEntryType(getEntry(i)) != SaleOrderEntryType.COMBINATION_SON) {
                sum = sum.add(decimal(key, i));
            }
        }
        return sum;
    }

    public void calDealPriceAmount() {
        for (int i = 0; i < getEntrySize(); i++) {
            BigDecimal qty = decimal("qty", i);
            // Deal price is the amount after rebate per unit: 203.40 / 2 = 101.70; a row with qty
            // 0 gets 0.
            setValue("dealprice", qty.signum() == 0 ? BigDecimal.ZERO
                    : decimal("rebateamount", i).divide(qty, pricePrecision, RoundingMode.HALF_UP), i);
        }
    }

    public void calTotalFields() {
        // Must run after the rebate amounts are set, because totalamount sums them; both sums
        // leave out combination children.
        setValue("totalqty", sumEntryFiled("qty"));
        setValue("totalamount", sumEntryFiled("rebateamount"));
    }

    public void calBotpDiscount() {
        for (int i = 0; i < getEntrySize(); i++) {
            calBotpDiscount(i);
        }
    }

    public void calBotpDiscount(int i) {
        // The gap between the list value at P and the amount after rebate: 113.00 × 2 − 203.40 =
        // 22.60.
        setValue("botpdiscount", amount(decimal(priceKey(), i).multiply(decimal("qty", i)).subtract(decimal("rebateamount", i))), i);
    }
}
