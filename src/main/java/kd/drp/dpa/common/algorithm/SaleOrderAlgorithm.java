/*
 * Recalculates quantities, prices and amounts on a sales or purchase order's itementry rows.
 * Combination products get special handling: the parent row spreads its quantity and item amount
 * to child rows linked by parententryid. The public calBy* entry points recompute the edited row
 * and push the results to its children. They then run the order-wide chain: promotion matching
 * through PromotionServiceHelper (which rebuilds present rows), rebate allocation over promotion
 * amounts, deal price, header totals and BOTP discount. Values are read from the order object held
 * by OrderAlgorithm, while field writes go through setValue on the view's data model. The
 * promotion cache key lives in a header field; tax-rate defaults and rebate rules are kept in the
 * page cache.
 */
package kd.drp.dpa.common.algorithm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.dpm.common.PromotionUtil;
import kd.drp.dpm.common.model.execution.impl.AddPresentExecution;
import kd.drp.mdr.common.StringUtils;
import kd.drp.mdr.common.constants.BigDecimalConstants;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.PromotionApiResult;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;
import kd.drp.mdr.common.status.EnumUtil;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.common.util.BigDecimalUtil;
import kd.drp.mdr.common.util.CustomerUtil;
import kd.drp.mdr.common.util.DynamicObjectUtils;
import kd.drp.mdr.common.util.SaleOrderUtil;
import kd.drp.mdr.common.util.SysParamsUtil;
import kd.drp.mdr.common.util.WebUtil;
import kd.drp.mdr.formplugin.MdrFormPlugin;
import kd.drp.mdr.iAlgorithm.OrderAlgorithm;
import kd.drp.mdr.servicehelper.PromotionServiceHelper;

/**
 * @Description: 销售/采购订单算法
 */
public class SaleOrderAlgorithm extends OrderAlgorithm {

    /**
     * Shared logger; calPromotionAmount writes the built promotion order, its entry count and the
     * returned executions and promotions to it.
     */
    protected static Log log = LogFactory.getLog(SaleOrderAlgorithm.class);
    /**
     * Form view whose data model receives the writes from setValue, insertEntry and addEntry, and
     * whose toolbar item tbispresent is shown or hidden by initPresentBagButton.
     */
    protected IFormView view;

    /**
     * The order and page cache are handed to the superclass. Several methods, such as
     * calRebateAmount, read the order object directly while writes go to the view's model, so the
     * view is expected to display this same order.
     */
    public SaleOrderAlgorithm(DynamicObject order, IFormView view, IPageCache pageCache) {
        super(order, pageCache);
        this.view = view;
    }

    /**
     * 组合商品行初始化金额计算
     *
     * @param i 主行行数
     */
    public void calByCombEntryInit(int i) {
        //计算原币
        calPrimAmount(i);
        //计算单价
        calTaxPriceAndPrice(i);
        //计算折扣
        calDiscountAmount(i);
        //计算分摊金额
        calItemAmount(i);
        //计算组合子件金额
        calSonEntryByComb(i);
        // After the parent row and its children are recomputed, the order-wide steps follow.
        // Promotion may add or drop present rows, and calRebateAmount sums promotionamount, so
        // rebate must come after calPromotionAmount. Deal price, header totals and BOTP discount
        // are then refreshed on the final rows.
        calPromotionAmount();
        calRebateAmount();
        calDealPriceAmount();
        calTotalFields();
        calBotpDiscount();
    }

    /**
     * 根据修改的下单数量，联动修改各数量字段；
     *
     * @param i
     * @param key        字段标识
     * @param needCalTotal
     */
    public void calByCombEntryQty(int i, String key, boolean needCalTotal) {
        // Quantities are synced first so that calPrimAmount and the child quantity spread in
        // calSonEntryByComb see the new value. needCalTotal is not read here; totals are always
        // recomputed.
        calCombQtybyqtys(i, key);
        //计算原币
        calPrimAmount(i);
        //计算单价
        calTaxPriceAndPrice(i);
        //计算折扣
        calDiscountAmount(i);
        //计算分摊金额
        calItemAmount(i);
        //计算组合子件金额
        calSonEntryByComb(i);
        calPromotionAmount();
        calRebateAmount();
        calDealPriceAmount();
        calTotalFields();
        calBotpDiscount();
    }

    /**
     * 根据修改的数量，联动修改各数量字段；
     *
     * @param i
     */
    protected void calCombQtybyqtys(int i, String key) {
        // A combination row keeps its four quantity fields equal: editing qty or alterqty copies
        // that value to the others, so qty 5 sets alterqty, alterbaseqty and baseqty to 5. Any
        // other key, for example baseqty, raises a KDBizException.
        switch (key) {
            case "qty":
                Object qty = getValue("qty", i);
                setValue("alterqty", qty, i);
                setValue("alterbaseqty", qty, i);
                setValue("baseqty", qty, i);
                break;
            case "alterqty":
                Object alterqty = getValue("alterqty", i);
                setValue("qty", alterqty, i);
                setValue("baseqty", alterqty, i);
                setValue("alterbaseqty", alterqty, i);
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("组合商品不允许修改下单数量和确认数量以外的数量！", "SaleOrderAlgorithm_0", "drp-dpa-common"));
        }
    }


    /**
     * 组合商品整单单价金额计算
     *
     * @param i
     * @param needCalTotal 是否汇总金额
     */
    public void calByCombPrice(int i, boolean needCalTotal) {
        //计算含税原币
        calTaxPrice(i);
        //计算折扣
        calDiscountAmount(i);
        //计算分摊金额
        calItemAmount(i);
        //计算组合子件金额
        calSonEntryByCombItemAmount(i);
        calPromotionAmount();
        calRebateAmount();
        calDealPriceAmount();
        // With needCalTotal false, header totals are left untouched and only this row's BOTP
        // discount is recalculated. A caller can then update many rows and total once.
        if (needCalTotal) {
            calTotalFields();
        }
        if (needCalTotal) {
            calBotpDiscount();
        } else {
            calBotpDiscount(i);
        }
    }

    /**
     * 组合商品整单含税单价金额计算
     *
     * @param i
     * @param needCalTotal 是否汇总金额
     */
    public void calByCombTaxPrice(int i, boolean needCalTotal) {
        // Here the tax-inclusive price is the edited input, so the net price is derived from it.
        // The remaining steps mirror calByCombPrice, including the per-row BOTP discount when
        // needCalTotal is false.
        calPrice(i);
        //计算折扣
        calDiscountAmount(i);
        //计算分摊金额
        calItemAmount(i);
        //计算组合子件金额
        calSonEntryByCombItemAmount(i);
        calPromotionAmount();
        calRebateAmount();
        calDealPriceAmount();
        if (needCalTotal) {
            calTotalFields();
        }
        if (needCalTotal) {
            calBotpDiscount();
        } else {
            calBotpDiscount(i);
        }
    }

    /**
     * 组合商品整单税率金额计算
     *
     * @param i
     * @param needCalTotal 是否汇总金额
     */
    public void calByCombTaxRate(int i, boolean needCalTotal) {
        // The parent's tax rate value and tax-rate reference are copied to every child row before
        // any recalculation, so parent and children share one rate.
        Set<Integer> rows = getCombSonRows(i);
        BigDecimal taxrate = BigDecimalUtil.getNullToZero(getEntry(i), "taxrate");
        Object rateid = getEntry(i).getDynamicObject("taxrateid");
        //将税率同步到组合子件
        for (int row : rows) {
            setValue("taxrate", taxrate, row);
            setValue("taxrateid", rateid, row);
        }
        // When tax applies, the parent and then each child is recomputed by calByTaxRate without
        // totals, and totals run once at the end if requested. Otherwise the parent goes through
        // calByCombPrice, which also spreads its item amount to the children.
        if (hasTax()) {
            calByTaxRate(i, false);
            for (int row : rows) {
                calByTaxRate(row, false);
            }

            if (needCalTotal) {
                calTotalFields();
            }
        } else {
            calByCombPrice(i, needCalTotal);
        }
    }


    /**
     * 组合商品整单子件分摊金额
     *
     * @param i
     * @param needCalTotal 是否汇总金额
     */
    public void calByCombItemAmount(int i, boolean needCalTotal) {
        //计算单价
        calPirceByItemAmount(i);
        //计算折扣
        calDiscountAmount(i);
        //计算组合子件金额
        calSonEntryByCombItemAmount(i);
        // By this point the price has been back-derived from the edited item amount and the amount
        // split among the children by proportion. The order-wide steps then run exactly as in
        // calByCombPrice.
        calPromotionAmount();
        calRebateAmount();
        calDealPriceAmount();
        if (needCalTotal) {
            calTotalFields();
        }
        if (needCalTotal) {
            calBotpDiscount();
        } else {
            calBotpDiscount(i);
        }
    }


    /**
     * 组合商品整单子件单价金额计算
     *
     * @param i
     */
    protected void calSonEntryByCombItemAmount(int i) {
        // Children are matched to combination detail lines through their combitementeryid. The
        // query fetches only the detail id and proportion for the parent's combitem.
        Set<Integer> rows = getCombSonRows(i);
        DynamicObject parentEntry = getEntry(i);
        Object combitemId = DynamicObjectUtils.getDynamicObjectID(parentEntry, "combitem");
        //按分摊比例计算子件金额
        DynamicObjectCollection combinations = QueryServiceHelper.query("dpm_item_combination", "pricemode,itemdetail.id,itemdetail.proportion", WebUtil.getIdQFilter(combitemId).toArray());
        BigDecimal parentItemAmount = BigDecimalUtil.getNullToZero(parentEntry, "itemamount");
        for (int row : rows) {
            DynamicObject entry = getEntry(row);
            String combitementeryid = entry.getString("combitementeryid");
            //比例分摊
            for (DynamicObject combination : combinations) {
                // Detail ids are compared as strings. A child that matches no detail line, or
                // whose detail has a zero proportion, keeps its current item amount.
                if (combitementeryid.equals(combination.get("itemdetail.id").toString())) {
                    BigDecimal proportion = BigDecimalUtil.getNullToZero(combination, "itemdetail.proportion");
                    if (proportion.compareTo(BigDecimal.ZERO) != 0) {
                        // The proportion is a percentage.
                        proportion = proportion.divide(BigDecimalConstants.ONEHUNDRED);
                        // Dividing by 100 above always yields a terminating decimal, so the
                        // unscaled divide cannot throw. Example: parent item amount 200 with
                        // proportion 30 becomes 0.3, and with pricePrecision 2 the child gets
                        // 60.00. calPirceByItemAmount then derives the child's price from that
                        // amount.
                        BigDecimal itemAmount = parentItemAmount.multiply(proportion).setScale(pricePrecision, RoundingMode.HALF_UP);
                        setValue("itemamount", itemAmount, row);
                        calPirceByItemAmount(row);
                    }
                    // Only the first matching detail line is used for each child.
                    break;
                }
            }
        }
    }

    /**
     * 组合商品行数量联动子件各金额计算
     *
     * @param i
     */
    protected void calSonEntryByComb(int i) {
        // Each child is rebuilt from the parent in order: quantities scale by combbaseqty, prices
        // may be refetched, amounts and prices are recomputed, and the parent discount is spread.
        // Any rounding gap between the parent's item amount and the children's sum is then
        // absorbed by the largest child.
        Set<Integer> rows = getCombSonRows(i);
        DynamicObject parentEntry = getEntry(i);
        DynamicObject combitem = parentEntry.getDynamicObject("combitem");
        boolean issubgroup = combitem.getBoolean("issubgroup");
        BigDecimal combItemamount = BigDecimalUtil.getNullToZero(parentEntry, "itemamount");
        int biggestIndex = -1;
        BigDecimal biggestItemamount = BigDecimal.ZERO;
        BigDecimal totalItemamount = BigDecimal.ZERO;
        BigDecimal parentAlterQty = BigDecimalUtil.getNullToZero(parentEntry, "alterqty");
        BigDecimal parentQty = BigDecimalUtil.getNullToZero(parentEntry, "qty");
        Map<Integer, DynamicObject> iteminfos = new HashMap<>();
        boolean isUpdatePrice = false;
        // Child prices are refetched in two cases only: the order is in CHANGING status with the
        // reset-price-on-alteration system parameter on, or the order is a temporary-save draft.
        // Otherwise each child keeps its current primprice.
        if (SaleOrderUtil.isThisStatus(order, SaleOrderStatus.CHANGING) && SysParamsUtil.isAlterPriceResetPrice()
                || SaleOrderUtil.isThisStatus(order, SaleOrderStatus.TEMP_SAVE)) {
            //变更状态下或者草稿状态下系统参数修改数量重取价格，则重取子件价格
            isUpdatePrice = true;
        }
        DynamicObject itemCombination = null;
        // For combinations with subgroups, the default detail lines are indexed by subgroup
        // number. If two default lines share a subgroup, the later one overwrites the earlier.
        if (issubgroup && isUpdatePrice) {
            itemCombination = BusinessDataServiceHelper.loadSingle(combitem.getPkValue(), "dpm_item_combination",
                    "issubgroup,totalamount,pricemode,itemdetail,itemdetail.item,itemdetail.unit,itemdetail.attr," +
                            "itemdetail.qty,itemdetail.price,itemdetail.amount,itemdetail.proportion,itemdetail.isdefault," +
                            "itemdetail.subgroup");
            DynamicObjectCollection itemdetails = itemCombination.getDynamicObjectCollection("itemdetail");
            for (DynamicObject itemdetail : itemdetails) {
                if (itemdetail.getBoolean("isdefault")) {
                    iteminfos.put(itemdetail.getInt("subgroup"), itemdetail);
                }
            }

        }
        for (int row : rows) {
            DynamicObject entry = getEntry(row);
            BigDecimal combbaseqty = BigDecimalUtil.getNullToZero(entry, "combbaseqty");
            DynamicObject unit = entry.getDynamicObject("unit");
            // A child quantity is its per-set quantity times the parent's, rounded HALF_UP to the
            // child unit's precision. combbaseqty 2 with parent qty 3 gives 6; with precision 0,
            // combbaseqty 0.5 with parent qty 3 gives 1.5, rounded to 2.
            BigDecimal alterQty = combbaseqty.multiply(parentAlterQty).setScale(unit.getInt("precision"), RoundingMode.HALF_UP);
            BigDecimal qty = combbaseqty.multiply(parentQty).setScale(unit.getInt("precision"), RoundingMode.HALF_UP);
            setValue("alterqty", alterQty, row);
            setValue("qty", qty, row);
            // The remaining quantity fields of the child are derived from the qty and alterqty
            // just written.
            calQtysByQtyAndAlterQty(row);

            if (isUpdatePrice) {
                if (issubgroup) {
                    // A child's subgroup is found by its item, unit and assist attribute. The
                    // price is then looked up for that subgroup's default detail line, at the
                    // default quantity times parent qty rather than the child's own quantity. If
                    // the subgroup has no default line, primprice is left as is.
                    int subgroup = getSubGroup(entry, itemCombination);
                    DynamicObject itemdetail = iteminfos.get(subgroup);
                    if (itemdetail != null) {
                        qty = BigDecimalUtil.getNullToZero(itemdetail, "qty").multiply(parentQty).setScale(unit.getInt("precision"), RoundingMode.HALF_UP);
                        setValue("primprice", getSysPrice(entry, new DetailItemInfo(
                                DynamicObjectUtils.getDynamicObjectID(itemdetail, "item"),
                                DynamicObjectUtils.getDynamicObjectID(itemdetail, "unit"),
                                DynamicObjectUtils.getDynamicObjectID(itemdetail, "attr")), qty), row);
                    }
                } else {
                    // Without subgroups, the child's own row drives the system price lookup.
                    setValue("primprice", getSysPrice(row), row);
                }
            }
            calPrimAmount(row);
            calTaxPriceAndPrice(row);
        }
        // The parent's discount is spread only after every child has its prim amount and prices.
        calCombDiscount(i);
        for (int row : rows) {
            DynamicObject entry = getEntry(row);
            BigDecimal itemAmount = BigDecimalUtil.getNullToZero(entry, "itemamount");
            totalItemamount = totalItemamount.add(itemAmount);
            // The strict comparison keeps the first row on ties. Rows with zero or negative
            // amounts are never chosen, so biggestIndex stays -1 when all are ≤ 0.
            if (biggestItemamount.compareTo(itemAmount) < 0) {
                biggestItemamount = itemAmount;
                biggestIndex = row;
            }
        }
        // Example: parent item amount 100.00 with children at 33.33, 33.33 and 33.33 summing to
        // 99.99 leaves a 0.01 gap, which is added to the largest child, making it 33.34. A
        // negative gap lowers it instead. If no child amount is positive, nothing is adjusted.
        if (combItemamount.compareTo(totalItemamount) != 0 && biggestIndex >= 0) {
            BigDecimal diff = combItemamount.subtract(totalItemamount);
            biggestItemamount = biggestItemamount.add(diff);
            setValue("itemamount", biggestItemamount, biggestIndex);
        }
    }

    /**
     * 按商品、单位、辅助属性获取子件的分组
     *
     * @param entry
     * @param itemCombination
     * @return
     */
    private int getSubGroup(DynamicObject entry, DynamicObject itemCombination) {
        // Returns 0 when either argument is null or no detail line matches. The caller then looks
        // up subgroup 0 in its default map.
        int subgroup = 0;
        if (entry == null || itemCombination == null) {
            return subgroup;
        }
        // The key joins the item, unit and attribute ids with underscores, so ids 10, 2 and 7 give
        // 10_2_7. The row's assistattr is compared with the detail's attr field.
        String key = String.format("%s_%s_%s", DynamicObjectUtils.getDynamicObjectID(entry, "item"),
                DynamicObjectUtils.getDynamicObjectID(entry, "unit"),
                DynamicObjectUtils.getDynamicObjectID(entry, "assistattr"));
        DynamicObjectCollection itemdetails = itemCombination.getDynamicObjectCollection("itemdetail");
        String itemkey = "";
        for (DynamicObject itemdetail : itemdetails) {
            itemkey = String.format("%s_%s_%s", DynamicObjectUtils.getDynamicObjectID(itemdetail, "item"),
                    DynamicObjectUtils.getDynamicObjectID(itemdetail, "unit"),
                    DynamicObjectUtils.getDynamicObjectID(itemdetail, "attr"));
            if (key.compareTo(itemkey) == 0) {
                subgroup = itemdetail.getInt("subgroup");
                break;
            }
        }
        return subgroup;
    }

    /**
     * 重新匹配促销政策，计算促销金额并执行促销政策
     */
    public void calByMatchAndExecutePromotion() {
        // Nothing happens when promotions are switched off in the system parameters.
        if (!SysParamsUtil.isUsePromotion()) {
            return;
        }
        // Reading the key creates and stores one on the order if none exists, so the service-side
        // cache entry below can always be addressed.
        String promotionCacheKey = getPromotionCacheKey();
        // When the order is not ready, present rows are removed locally and the promotion service
        // cache for this key is dropped as well.
        if (!isOrderAvailable4Promotion()) {
            //未到执行时机，清空所有赠品,并清理平台内的缓存
            deletePresentEntries();
            if (promotionCacheKey != null && promotionCacheKey.isEmpty() == false) {
                PromotionServiceHelper.removePromotionCache(promotionCacheKey);
            }
            return;
        }
        PromotionOrder order = buildPromotionOrder();
        // The returned order carries both the rewritten regular lines and any new present lines.
        // Type "1" in the refresh marks the added presents as automatic.
        PromotionApiResult result = PromotionServiceHelper.matchAndExecute(promotionCacheKey, order);
        // 设置是否赠品包按钮是否显示
        initPresentBagButton(result.getExecutions());
        refreshModelByPromotionOrder(result.getOrder(), "1");
        calAfterExecutePromotion();
    }

    /**
     * 初始化加赠品的按钮状态
     *
     * @param executions
     */
    private void initPresentBagButton(List<DynamicObject> executions) {
        // With no executions at all, the button is hidden straight away.
        if (executions == null || executions.size() == 0) {
            view.setVisible(Boolean.FALSE, "tbispresent");
            return;
        }
        boolean isVisible = false;
        // Only the first addpresentbag line matters; both loops stop as soon as one is found.
        for (DynamicObject execution : executions) {
            for (DynamicObject entry : execution.getDynamicObjectCollection("entryentity")) {
                // 按钮可见条件，有赠品包
                if (entry.getString("type").compareTo("addpresentbag") == 0) {
                    isVisible = true;
                    break;
                }
            }
            if (isVisible) {
                break;
            }
        }
        // The bill status is read from the order field inherited from OrderAlgorithm, not from any
        // PromotionOrder the caller built.
        SaleOrderStatus status = SaleOrderUtil.getOrderStatus(order);
        OperationStatus operationStatus = view.getFormShowParameter().getStatus();
        // 按钮显示条件 1.草稿态 2.有赠品包 3.页面状态是编辑和新增时
        if (isVisible && SaleOrderStatus.TEMP_SAVE.equals(status)
                && (OperationStatus.EDIT.equals(operationStatus)
                || OperationStatus.ADDNEW.equals(operationStatus))) {
            view.setVisible(Boolean.TRUE, "tbispresent");
        } else {
            view.setVisible(Boolean.FALSE, "tbispresent");
        }
    }

    /**
     * Applies present executions chosen by hand; data other than a HashSet is ignored. Each
     * execution writes its presents into a freshly built promotion order. The model is then
     * refreshed with type "2" so only manual presents are replaced, the executions are cached
     * under the order's key, and the post-promotion steps rerun.
     */
    public void addItemByPresentExecution(Object data) {
        if (data == null) {
            return;
        }
        if (data instanceof HashSet) {
            Set<AddPresentExecution> executions = (HashSet<AddPresentExecution>) data;
            PromotionOrder order = buildPromotionOrder();
            for (AddPresentExecution addPresentExecution : executions) {
                // 会修改order对象
                addPresentExecution.putOnOrder(order);
            }
            refreshModelByPromotionOrder(order, "2");
            PromotionUtil.putContextIntoCache(getPromotionCacheKey(), executions);
            calAfterExecutePromotion();
        }
    }

    /**
     * 执行促销政策
     */
    public void calByExecutePromotion() {
        if (!SysParamsUtil.isUsePromotion()) {
            return;
        }
        String cachekey = getPromotionCacheKey();
        if (!isOrderAvailable4Promotion()) {
            deletePresentEntries();
            //清理平台内的缓存
            if (cachekey != null && cachekey.isEmpty() == false) {
                PromotionServiceHelper.removePromotionCache(cachekey);
            }
            return;
        }

        PromotionOrder order = buildPromotionOrder();
        // Uses PromotionServiceHelper.execute instead of matchAndExecute; the guard, button
        // update, refresh and recalculation are otherwise the same as in
        // calByMatchAndExecutePromotion.
        PromotionApiResult result = PromotionServiceHelper.execute(cachekey, order);
        initPresentBagButton(result.getExecutions());
        refreshModelByPromotionOrder(result.getOrder(), "1");
        calAfterExecutePromotion();
    }

    /**
     * 更换促销可执行方案
     *
     * @param groupnumber
     */
    public void calBySwitchPromotionExecutions(Object promotionid, char groupnumber) {
        if (!SysParamsUtil.isUsePromotion()) {
            return;
        }
        String cachekey = getPromotionCacheKey();
        if (!isOrderAvailable4Promotion()) {
            deletePresentEntries();
            //清理平台内的缓存
            if (cachekey != null && cachekey.isEmpty() == false) {
                PromotionServiceHelper.removePromotionCache(cachekey);
            }
            return;
        }
        PromotionOrder order = buildPromotionOrder();
        // The chosen promotion id and group number go to switchExecutions with the cache key. The
        // model is then rebuilt from the returned order with its presents marked automatic.
        PromotionApiResult result = PromotionServiceHelper.switchExecutions(cachekey, order, promotionid, groupnumber);
        initPresentBagButton(result.getExecutions());
        refreshModelByPromotionOrder(result.getOrder(), "1");
        calAfterExecutePromotion();
    }

    public void calAfterExecutePromotion() {
        // Present rows get their amounts and promotionamount first, so the rebate split and the
        // totals that follow already include them.
        calPresentEntry();
        calRebateAmount();
        calDealPriceAmount();
        calTotalFields();
        calBotpDiscount();
    }

    protected void calPresentEntry() {
        int entrySize = getEntrySize();
        for (int i = 0; i < entrySize; i++) {
            // For each present row, non-combination rows first rederive quantities from alterqty
            // and reset primprice; combination present rows keep both. Every present row then
            // recomputes prim amount, price and discount, and setDefaultPromotionAmount copies its
            // item amount into promotionamount.
            if (isPresent(i)) {
                SaleOrderEntryType type = getEntryType(i);
                if (type != SaleOrderEntryType.COMBINATION) {
                    calQtysByAlterQty(i);
                    resetPrimPrice(i);
                }
                calPrimAmount(i);
                calPriceByTaxPrice(i);
                calDiscountAmount(i);
                setDefaultPromotionAmount(i);
            }
        }
    }

    //计算赠品分录行金额时，默认促销成交金额和行金额一致
    protected void setDefaultPromotionAmount(int i) {
        DynamicObject entry = getEntry(i);
        // A null item amount is treated as zero, so the promotion amount becomes 0 too.
        BigDecimal itemAmount = BigDecimalUtil.getNullToZero(entry, "itemamount");
        setValue("promotionamount", itemAmount, i);
    }

    protected boolean isPresent(int i) {
        DynamicObject entry = getEntry(i);
        return isPresent(entry);
    }

    protected boolean isPresent(DynamicObject entry) {
        // A missing ispresent value counts as not a present; otherwise the stored Boolean is
        // returned as is.
        Object ispresent = entry.get("ispresent");
        if (ispresent == null) {
            return false;
        }
        return (Boolean) ispresent;
    }

    /**
     * 匹配促销政策，计算促销金额并执行生成赠品
     */
    @Override
    public void calPromotionAmount() {
        // The superclass step always runs first, even when promotions are disabled or the order is
        // not ready for matching.
        super.calPromotionAmount();
        if (!SysParamsUtil.isUsePromotion()) {
            return;
        }
        String cachekey = getPromotionCacheKey();
        if (!isOrderAvailable4Promotion()) {
            deletePresentEntries();
            //清理平台内的缓存
            if (cachekey != null && cachekey.isEmpty() == false) {
                PromotionServiceHelper.removePromotionCache(cachekey);
            }
            return;
        }
        PromotionOrder order = buildPromotionOrder();
        log.info("PromotionOrder:" + order + "\n size:" + order.getEntries().size());
        PromotionApiResult result = PromotionServiceHelper.execute(cachekey, order);
        initPresentBagButton(result.getExecutions());
        if (result != null) {
            log.info("result execution:" + result.getExecutions());
            log.info("result promotion:" + result.getPromotions());
            refreshModelByPromotionOrder(result.getOrder(), "1");
        }
        // Present rows are recalculated here, but rebate, deal price and totals are left to the
        // caller; the calByComb* methods run them right after this call.
        calPresentEntry();
    }

    /**
     * 订单可匹配促销政策的条件判断
     *
     * @return
     */
    protected boolean isOrderAvailable4Promotion() {
        //判断状态
        if (SaleOrderUtil.getOrderStatus(order) == SaleOrderStatus.CHANGING) {
            return false;
        }
        //判断必填项
        DynamicObjectCollection entrys = getEntry();
        // An order with no rows is never sent for matching.
        if (entrys == null || entrys.size() == 0) {
            return false;
        }
        //只有一行行数的时候，必录商品
        if (entrys.size() == 1) {
            // A single row must already carry an item. With more rows, item-less rows are simply
            // skipped in the loop below.
            DynamicObject item = entrys.get(0).getDynamicObject("item");
            if (item == null) {
                return false;
            }
        }
        for (DynamicObject entry : entrys) {
            //赠品和组合商品行不做校验
            if (isPresent(entry)) {
                continue;
            }
            if (SaleOrderEntryType.COMBINATION.getFlagStr().equals(entry.getString("entrytype"))
                    && entry.getDynamicObject("combitem") != null) {
                continue;
            }
            DynamicObject item = entry.getDynamicObject("item");
            if (item == null) {
                continue;
            }
            // Any other row that has an item must have a unit, an assist attribute when its item
            // requires one, and a nonzero qty. A single failing row blocks the whole order.
            DynamicObject unit = entry.getDynamicObject("unit");
            if (unit == null) {
                return false;
            }
            if (hasAssistAttr(item)) {
                if (entry.getDynamicObject("assistattr") == null) {
                    return false;
                }
            }
            if (entry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 构建用于 获取匹配促销政策的 PromotionOrder
     *
     * @return
     */
    public PromotionOrder buildPromotionOrder() {
        // The request is built from regular rows only: present rows and zero-quantity rows are
        // left out. Combination parents are sent by their combitem id with unit and attribute 0.
        // Child rows are sent as plain items linked through parententryid.
        PromotionOrder promotionOrder = new PromotionOrder();
        promotionOrder.setOwnerid(DynamicObjectUtils.getDynamicObjectID(order, "owner"));
        promotionOrder.setCustomerid(DynamicObjectUtils.getDynamicObjectID(order, "customer"));
        // The order date given to promotions is taken from the header field named by the
        // promotion-time system parameter.
        promotionOrder.setCreatetime((Date) getValue(SysParamsUtil.getPromotionTime()));
        promotionOrder.setSourceFromKey(getSourceFromKey(getModelName()));
        DynamicObjectCollection entrycol = getEntry();
        for (int i = 0; i < entrycol.size(); i++) {
            DynamicObject entry = entrycol.get(i);
            if (entry.getBoolean("ispresent")) {
                //已添加赠品
                continue;
            }
            BigDecimal qty = BigDecimalUtil.getNullToZero(entry, "qty");
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            PromotionOrderEntry pentry = new PromotionOrderEntry();
            pentry.setEntryid(getEntryId(i));
            pentry.setType(SaleOrderEntryType.getByFlag(entry.getString("entrytype")));
            // An empty parententryid becomes 0L; otherwise the string must parse as a long.
            Object sourceentryid = StringUtils.isEmpty(entry.getString("parententryid")) ? 0L
                    : Long.parseLong(entry.getString("parententryid"));
            pentry.setSourceentryid(sourceentryid);
            pentry.setIspresent(false);
            if (SaleOrderEntryType.COMBINATION.getFlagStr().equals(entry.getString("entrytype"))) {
                pentry.setItemid(entry.getDynamicObject("combitem").getPkValue());
                pentry.setUnitid(0L);
                pentry.setAttrid(0L);
                pentry.setQty(qty);
                BigDecimal itemAmount = BigDecimalUtil.getNullToZero(entry, "itemamount");
                BigDecimal itemTaxprice = BigDecimal.ZERO;
                if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // The unit price sent is item amount divided by quantity at pricePrecision, so
                    // 100 over 3 gives 33.33 with precision 2. A zero amount sends price 0 without
                    // dividing. qty cannot be zero here because such rows were skipped above.
                    itemTaxprice = itemAmount.divide(qty, pricePrecision, RoundingMode.HALF_UP);
                }
                pentry.setAmount(itemAmount);
                pentry.setPrice(itemTaxprice);
                pentry.setIscombination(true);
                // A combination parent always reports source entry 0, even if its parententryid is
                // set.
                pentry.setSourceentryid(0L);
            } else {
                pentry.setItemid(entry.getDynamicObject("item").getPkValue());
                pentry.setUnitid(entry.getDynamicObject("unit").getPkValue());
                pentry.setAttrid(entry.getDynamicObject("assistattr") == null ? 0L : entry.getDynamicObject("assistattr").getPkValue());
                BigDecimal itemAmount = BigDecimalUtil.getNullToZero(entry, "itemamount");
                BigDecimal itemTaxprice = BigDecimal.ZERO;
                if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                    itemTaxprice = itemAmount.divide(qty, pricePrecision, RoundingMode.HALF_UP);
                }
                pentry.setQty(qty);
                pentry.setPrice(itemTaxprice);
                pentry.setAmount(itemAmount);
                pentry.setIscombination(false);
            }
            promotionOrder.addEntry(pentry);
        }
        return promotionOrder;
    }

    /**
     * 构建用于 获取同时含了赠品分录的 PromotionOrder
     *
     * @return
     */
    public PromotionOrder buildPromotionOrderWithPresent() {
        // Unlike buildPromotionOrder, this version includes present rows and flags them, stamps
        // the current time, and also fills policy entries. Policy entries are the rows that the
        // executions in the stored promotion result refer to.
        PromotionOrder promotionOrder = new PromotionOrder();
        promotionOrder.setOwnerid(DynamicObjectUtils.getDynamicObjectID(order, "owner"));
        promotionOrder.setCustomerid(DynamicObjectUtils.getDynamicObjectID(order, "customer"));
        promotionOrder.setCreatetime(new Date());
        PromotionApiResult ctx = null;
        String cachekey = order.getString("promotioncachekey");
        // With no cache key on the order, the stored result is looked up by the order's primary
        // key, which must be a Long, and its cache key is adopted for the request.
        if (cachekey.isEmpty()) {
            long orderid = (Long) order.getPkValue();
            ctx = PromotionServiceHelper.getPromotionResult(orderid);
            cachekey = ctx.getCachekey();
        } else {
            ctx = PromotionServiceHelper.getPromotionResult(cachekey);
        }

        promotionOrder.setPromotioncachekey(cachekey);
        List<DynamicObject> executions = ctx.getExecutions();
        List<Object> orderEntryids = new ArrayList<>();
        boolean isall = false;
        if (executions != null && executions.isEmpty() == false) {
            DynamicObjectCollection entryentity = null;
            String sourceentryids = "";//来源的分录id，用逗号分隔
            String type = "";//分录类型（赠品，全部商品，部分商品）
            String[] entryids = null;
            Object entryid = null;
            // Entry ids are gathered from every execution line, skipping duplicates. Present lines
            // contribute their comma-separated sourceentryids parsed as longs, so "11,12" adds 11
            // and 12. Other lines contribute their entryid. An orderdiff line sets isall and stops
            // the gathering.
            for (DynamicObject execution : executions) {
                entryentity = execution.getDynamicObjectCollection("entryentity");
                if (entryentity == null || entryentity.isEmpty()) {
                    continue;
                }
                // Once isall is set, later executions are not read.
                if (isall) {
                    break;
                }
                for (DynamicObject entry : entryentity) {
                    type = entry.getString("type");
                    if (type.compareTo("addpresent") == 0 || type.compareTo("addpresentbag") == 0) {
                        sourceentryids = entry.getString("sourceentryids");
                        if (sourceentryids == null || sourceentryids.isEmpty()) {
                            continue;
                        }
                        entryids = sourceentryids.split(",");
                        for (String itementryid : entryids) {
                            entryid = Long.parseLong(itementryid);
                            if (orderEntryids.contains(entryid)) {
                                continue;
                            }
                            orderEntryids.add(entryid);
                        }
                    } else if (type.compareTo("orderdiff") == 0) {
                        isall = true;
                        break;
                    } else {
                        entryid = entry.get("entryid");
                        if (entryid == null) {
                            continue;
                        }
                        if (orderEntryids.contains(entryid)) {
                            continue;
                        }
                        orderEntryids.add(entryid);
                    }
                }
            }
        }

        DynamicObjectCollection entrycol = getEntry();
        Object limitid = 0L;
        String limitentryid = "";
        String entrytype = "";
        for (int i = 0; i < entrycol.size(); i++) {
            DynamicObject entry = entrycol.get(i);
            if (entry.getDynamicObject("item") == null && entry.getDynamicObject("combitem") == null) {
                //没录入商品和组合不作匹配
                continue;
            }
            BigDecimal qty = BigDecimalUtil.getNullToZero(entry, "qty");
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            entrytype = entry.getString("entrytype");
            // Combination child rows are omitted here; the parent row stands for the whole set.
            if (SaleOrderEntryType.COMBINATION_SON.getFlagStr().equals(entrytype)) {
                continue;
            }
            PromotionOrderEntry pentry = new PromotionOrderEntry();
            if (entry.getBoolean("ispresent")) {
                //已添加赠品
                pentry.setIspresent(true);
            }
            pentry.setEntryid(getEntryId(i));
            pentry.setType(SaleOrderEntryType.getByFlag(entrytype));
            Object sourceentryid = StringUtils.isEmpty(entry.getString("parententryid")) ? 0L
                    : Long.parseLong(entry.getString("parententryid"));
            pentry.setSourceentryid(sourceentryid);

            if (SaleOrderEntryType.COMBINATION.getFlagStr().equals(entrytype)) {
                pentry.setItemid(entry.getDynamicObject("combitem").getPkValue());
                pentry.setUnitid(0L);
                pentry.setAttrid(0L);
                pentry.setQty(qty);
                BigDecimal itemAmount = BigDecimalUtil.getNullToZero(entry, "itemamount");
                BigDecimal itemTaxprice = BigDecimal.ZERO;
                if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                    itemTaxprice = itemAmount.divide(qty, pricePrecision, RoundingMode.HALF_UP);
                }
                pentry.setAmount(itemAmount);
                pentry.setPrice(itemTaxprice);
                pentry.setIscombination(true);
                pentry.setSourceentryid(0L);
            } else {
                pentry.setItemid(entry.getDynamicObject("item").getPkValue());
                pentry.setUnitid(entry.getDynamicObject("unit").getPkValue());
                pentry.setAttrid(entry.getDynamicObject("assistattr") == null ? 0L : entry.getDynamicObject("assistattr").getPkValue());
                BigDecimal itemAmount = BigDecimalUtil.getNullToZero(entry, "itemamount");
                BigDecimal itemTaxprice = BigDecimal.ZERO;
                if (itemAmount.compareTo(BigDecimal.ZERO) != 0) {
                    itemTaxprice = itemAmount.divide(qty, pricePrecision, RoundingMode.HALF_UP);
                }
                pentry.setQty(qty);
                pentry.setPrice(itemTaxprice);
                pentry.setAmount(itemAmount);
                pentry.setIscombination(false);
            }
            promotionOrder.addEntry(pentry);
            // A row becomes a policy entry when isall is set or its id was gathered above.
            // Otherwise it qualifies only if it has no limit reference (null or 0) and its
            // limitentryid is "1".
            if (!isall && !orderEntryids.contains(pentry.getEntryid())) {
                limitid = DynamicObjectUtils.getDynamicObjectID(entry, "limit");
                limitentryid = entry.getString("limitentryid");
                if ((limitid == null || limitid.equals(0L)) && limitentryid.compareTo("1") == 0) {
                    promotionOrder.addPolicyEntry(pentry);
                }
            } else {
                promotionOrder.addPolicyEntry(pentry);
            }
        }
        return promotionOrder;
    }

    /**
     * 根据 PromotionOrder 更新单据模型
     *
     * @param order 包含促销分录 PromotionOrderEntry
     */
    protected void refreshModelByPromotionOrder(PromotionOrder order, String... presentTypes) {
        //0商品正常，1自动赠品，2手动赠品
        String presentType = "1";
        // Exactly one type argument overrides the default "1"; no argument or several keep "1".
        if (presentTypes != null && presentTypes.length == 1) {
            presentType = presentTypes[0];
        }
        // A manual refresh ("2") removes only manual presents and keeps automatic ones. Any other
        // type removes every row whose ispromotional is set and not "0".
        if (presentType.compareTo("2") == 0) {
            deletePresentEntries(presentType);
        } else {
            deletePresentEntries();
        }

        boolean hasPresentEntry = false;
        List<PromotionOrderEntry> presentpentrys = new ArrayList<>();
        DynamicObjectCollection entrycol = getEntry();
        for (PromotionOrderEntry pentry : order.getEntries()) {
            if (pentry.isIspresent()) {
                //有来源分录的赠品插入到来源分录（组合则为其最后一个子件）之后，否则批量新增
                if (pentry.getPsourceentryid() != null) {
                    // Example: a present sourced from a combination parent at index 4, whose
                    // children sit at 5 and 6, is inserted at 7. The generated id of the new row
                    // is then overwritten with the present's entry id. If no row has the source
                    // id, nothing is inserted for that present.
                    for (int i = 0; i < entrycol.size(); i++) {
                        if (entrycol.get(i).getPkValue().equals(pentry.getPsourceentryid())) {
                            if (getEntryType(i).equals(SaleOrderEntryType.COMBINATION)) {
                                Set<Integer> rows = getCombSonRows(i);
                                for (int row : rows) {
                                    if (i < row) {
                                        i = row;
                                    }
                                }
                            }
                            insertEntry(i + 1);
                            DynamicObject itementry = getEntry(i + 1);
                            itementry.set("id", pentry.getEntryid());
                            //赠品分录信息
                            setPresentEntryValues(i + 1, pentry, presentType);
                            break;
                        }
                    }
                } else {
                    presentpentrys.add(pentry);
                }
                hasPresentEntry = true;
            } else {
                if (presentType.compareTo("2") != 0) {
                    //非赠品分录则可能是已满足促销或部分满足促销的情形，则这里需要重新设置
                    for (int i = 0; i < entrycol.size(); i++) {
                        DynamicObject entry = entrycol.get(i);
                        // A non-present line only rewrites promotionamount on the row with the
                        // same id. Under a manual refresh these lines are not applied at all.
                        if (pentry.getEntryid().equals(entry.getPkValue())) {
                            setValue("promotionamount", pentry.getAmount(), i);
                            break;
                        }
                    }
                }
            }
        }

        //重置限量分录标识
        for (int i = 0; i < entrycol.size(); i++) {
            DynamicObject entry = entrycol.get(i);
            if (entry.getString("limitentryid").compareTo("1") == 0) {
                setValue("limitentryid", 0L, i);
            }
        }

        //不含来源分录的赠品批量新增
        if (!presentpentrys.isEmpty()) {
            batchCreatePresentEntrys(presentpentrys, presentTypes);
        }

        // Rows carrying neither item nor combitem are deleted only when the result contained at
        // least one present line.
        if (hasPresentEntry) {
            deleteEmptyEntries();
        }
    }

    /**
     * Returns the indexes, in ascending order, of rows that have neither item nor combitem, or an
     * empty array when there are none.
     */
    private int[] getEmptyEntry(DynamicObjectCollection entrys) {
        List<Integer> emptyEntrys = new ArrayList<>();
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            Object item = entry.get("item");
            Object combitem = entry.get("combitem");
            if (item == null && combitem == null) {
                emptyEntrys.add(i);
            }
        }
        int[] emptyEntryArray = new int[emptyEntrys.size()];
        for (int i = 0; i < emptyEntrys.size(); i++) {
            emptyEntryArray[i] = emptyEntrys.get(i);
        }
        return emptyEntryArray;
    }

    private void deleteEmptyEntries() {
        int[] emptyEntry = getEmptyEntry(getEntry());
        if (emptyEntry != null) {
            getModel().deleteEntryRows(getEntryKey(), emptyEntry);
        }
    }


    /**
     * 批量赠品设置
     *
     * @param entrys
     * @param presentTypes
     * @return
     */
    protected int[] batchCreatePresentEntrys(List<PromotionOrderEntry> entrys, String... presentTypes) {
        // One new row per present is appended at the end of the entry, and the rows are filled in
        // list order. The new row indexes are returned.
        int[] indexes = batchAddEntry(entrys.size());
        int entryindex = 0;
        for (int index : indexes) {
            PromotionOrderEntry pentry = entrys.get(entryindex);
            setPresentEntryValues(index, pentry, presentTypes);
            entryindex++;
        }
        return indexes;
    }

    @Deprecated
    public BigDecimal getDefaultTaxRate() {
        // The result is cached per owner and customer in the page cache as the rate and tax-rate
        // id joined by "$"; auth info with rate 13 and no tax-rate reference caches "13$0". Only
        // the rate part is returned, and zero when customer or owner is missing.
        BigDecimal taxRate = BigDecimal.ZERO;
        DynamicObject customer = (DynamicObject) getValue("customer");
        DynamicObject owner = (DynamicObject) getValue("owner");
        if (customer == null || owner == null) {
            return taxRate;
        }
        StringBuilder cacheKeyStr = new StringBuilder();
        cacheKeyStr.append("TaxRate_").append(owner.get("id")).append('_').append(customer.get("id"));
        String cacheKey = cacheKeyStr.toString();
        String cache = pageCache.get(cacheKey);
        if (StringUtils.isEmpty(cache)) {
            DynamicObject authInfo = CustomerUtil.getAuthBizInfo(owner.get("id"), customer.get("id"));
            taxRate = authInfo.getBigDecimal("taxrate");
            DynamicObject taxrateinfo = authInfo.getDynamicObject("taxrateid");
            String taxrateid = "";
            if (taxrateinfo != null) {
                taxrateid = taxrateinfo.get("id").toString();
            } else {
                taxrateid = "0";
            }
            pageCache.put(cacheKey, taxRate.toString() + "$" + taxrateid);
        } else {
            String[] values = cache.split("\\$");
            taxRate = new BigDecimal(values[0]);
        }
        return taxRate;
    }

    /**
     * Shares its cache entry with getDefaultTaxRate, so either method fills it for the other.
     * Returns taxrate and taxrateid as strings, or an empty map when owner or customer is missing.
     */
    public HashMap<String, String> getDefaultTaxRateInfo() {
        HashMap<String, String> retMap = new HashMap<String, String>();
        BigDecimal taxRate = BigDecimal.ZERO;
        DynamicObject customer = (DynamicObject) getValue("customer");
        DynamicObject owner = (DynamicObject) getValue("owner");
        if (customer == null || owner == null) {
            return retMap;
        }
        StringBuilder cacheKeyStr = new StringBuilder();
        cacheKeyStr.append("TaxRate_").append(owner.get("id")).append('_').append(customer.get("id"));
        String cacheKey = cacheKeyStr.toString();
        String cache = pageCache.get(cacheKey);
        if (StringUtils.isEmpty(cache)) {
            DynamicObject authInfo = CustomerUtil.getAuthBizInfo(owner.get("id"), customer.get("id"));
            taxRate = authInfo.getBigDecimal("taxrate");
            DynamicObject taxrateinfo = authInfo.getDynamicObject("taxrateid");
            String taxrateid = "";
            if (taxrateinfo != null) {
                taxrateid = taxrateinfo.get("id").toString();
            } else {
                taxrateid = "0";
            }
            pageCache.put(cacheKey, taxRate.toString() + "$" + taxrateid);
            retMap.put("taxrate", taxRate.toString());
            retMap.put("taxrateid", taxrateid);
        } else {
            // The "$" is escaped because split takes a regular expression. Both writers always
            // store the separator, so two parts are present.
            String[] values = cache.split("\\$");
            retMap.put("taxrate", values[0]);
            retMap.put("taxrateid", values[1]);
        }
        return retMap;
    }

    /**
     * 促销赠品分录设置值
     *
     * @param index
     * @param entry
     * @param presentTypes
     */
    protected void setPresentEntryValues(int index, PromotionOrderEntry entry, String... presentTypes) {
        //0商品正常，1自动赠品，2手动赠品
        String presentType = "1";
        // Same single-argument rule as refreshModelByPromotionOrder; the chosen type is stored in
        // ispromotional, which deletePresentEntries later reads.
        if (presentTypes != null && presentTypes.length == 1) {
            presentType = presentTypes[0];
        }
        setValue("ispresent", Boolean.TRUE, index);
        setValue("entrytype", entry.getType().getFlagStr(), index);
        setValue("ispromotional", presentType, index);
        // A combination present fills the parent's own fields from the service line, sets
        // custchangeprice to true and clears any discount, then inserts its children below it.
        if (entry.isIscombination()) {
            setValue("combitem", entry.getItemid(), index);
            setValue("qty", entry.getQty(), index);
            setValue("alterqty", entry.getQty(), index);
            setValue("taxprice", entry.getPrice(), index);
            setValue("custchangeprice", Boolean.TRUE, index);
            setValue("primamount", entry.getAmount(), index);
            setValue("promotionamount", entry.getAmount(), index);
            setValue("discounttype", null, index);
            setValue("discount", 0, index);
            setValue("discountamount", 0, index);
            //添加组合子件
            setPresentSonEntryValues(index, entry, presentType);
        } else {
            // ismatchpromotion is a header value: it is set true before this row's item fields are
            // written and set false again after them.
            setValue("ismatchpromotion", Boolean.TRUE);
            setValue("item", entry.getItemid(), index, false);
            setValue("unit", entry.getUnitid(), index);
            setValue("assistattr", entry.getAttrid(), index);
            setValue("alterqty", entry.getQty(), index);
            setValue("qty", entry.getQty(), index);
            setValue("assistunit", getUnitFormHandler().getAssistUnitId(entry.getItemid()), index);
            setValue("taxprice", entry.getPrice(), index);
            setValue("custchangeprice", Boolean.TRUE, index);
            setValue("primamount", entry.getAmount(), index);
            setValue("promotionamount", entry.getAmount(), index);
            setValue("discounttype", null, index);
            setValue("discount", 0, index);
            setValue("discountamount", 0, index);
            setValue("ismatchpromotion", Boolean.FALSE);
        }
        //同步赠品商品的物料
        DynamicObject item = getEntryF7Value("itementry", "item", index);
        // Material is copied from the row's item when it has one; a row without an item returns
        // here.
        if (item == null) {
            return;
        }
        DynamicObject material = item.getDynamicObject("material");
        setValue("material", material, index);
    }

    protected void setPresentSonEntryValues(int parentIndex, PromotionOrderEntry entry, String presentType) {
        // No children are added when the parent row has no combitem.
        Object combId = getEntryF7PKValue("itementry", "combitem", parentIndex);
        if (combId == null) {
            return;
        }
        DynamicObject itemCombination = BusinessDataServiceHelper.loadSingle(combId, "dpm_item_combination",
                "issubgroup,totalamount,pricemode,itemdetail,itemdetail.item,itemdetail.unit,itemdetail.attr,itemdetail.qty,"
                        + "itemdetail.price,itemdetail.amount,itemdetail.proportion,itemdetail.isdefault,itemdetail.subgroup");

        String parentId = getEntryId(parentIndex).toString();
        DynamicObjectCollection itemdetails = itemCombination.getDynamicObjectCollection("itemdetail");
        boolean issubgroup = itemCombination.getBoolean("issubgroup");
        // Children are inserted one after another directly below the parent, pushing existing rows
        // down. With subgroups only the default detail lines are used; otherwise every detail line
        // is used.
        int index = parentIndex;
        BigDecimal parentQty = entry.getQty();
        for (int j = 0; j < itemdetails.size(); j++) {
            DynamicObject itemdetail = itemdetails.get(j);
            if (!issubgroup || itemdetail.getBoolean("isdefault")) {
                index += 1;
                insertEntry(index);
                // A child quantity is parent qty times detail qty, rounded HALF_UP at
                // pricePrecision; 2 times 1.5 gives 3.00.
                BigDecimal qty = parentQty.multiply(itemdetail.getBigDecimal("qty")).setScale(pricePrecision, RoundingMode.HALF_UP);
                setValue("ispresent", Boolean.TRUE, index);
                setValue("entrytype", SaleOrderEntryType.COMBINATION_SON.getFlagStr(), index);
                setValue("ispromotional", presentType, index);
                setValue("combitem", combId, index);

                DynamicObject item = itemdetail.getDynamicObject("item");
                Object itemId = item.getPkValue();
                Object baseunitId = item.get("baseunit.id");
                DynamicObject material = item.getDynamicObject("material");
                setValue("material", material, index);

                setValue("item", itemId, index, false);
                setValue("baseunit", baseunitId, index, false);
                setValue("unit", itemdetail.getDynamicObject("unit").getPkValue(), index);
                setValue("assistattr", itemdetail.getDynamicObject("attr") == null ? 0L : itemdetail.getDynamicObject("attr").getPkValue(), index);
                // parententryid holds the parent's id as a string, which is how getCombSonRows
                // finds these rows later.
                setValue("parententryid", parentId, index);
                setValue("alterqty", qty, index);
                setValue("qty", qty, index);
                setValue("assistunit", getUnitFormHandler().getAssistUnitId(itemId), index);
                // Child presents carry zero price and amounts; the value sits on the parent row.
                setValue("taxprice", BigDecimal.ZERO, index);
                setValue("custchangeprice", Boolean.TRUE, index);
                setValue("primamount", BigDecimal.ZERO, index);
                setValue("promotionamount", BigDecimal.ZERO, index);
                setValue("discounttype", null, index);
                setValue("discount", 0, index);
                setValue("discountamount", 0, index);
            }
        }
    }

    protected void deletePresentEntries(String... presentType) {
        DynamicObjectCollection entrys = getEntry();
        List<Integer> emptyEntrys = new ArrayList<>();
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            // Rows with a null or empty ispromotional are never deleted. Example: flags "0", "1",
            // "2" and "" with no argument delete the "1" and "2" rows; one argument of any value
            // deletes only the "2" row; several arguments delete none.
            Object ispromotional = entry.get("ispromotional");
            String promotional = ispromotional == null ? "" : ispromotional.toString();
            //判断是否是符合条件的赠品
            //必须有ispromotional这个值，否则不处理
            if (promotional.isEmpty()) {
                continue;
            }
            if (presentType.length == 0 && promotional.compareTo("0") != 0) {
                emptyEntrys.add(i);
                continue;
            }
            if (presentType.length == 1 && promotional.compareTo("2") == 0) {
                emptyEntrys.add(i);
            }
        }
        if (emptyEntrys.size() > 0) {

            // All matched indexes are gathered first and removed in a single deleteEntryRows call.
            int[] emptyEntryArray = new int[emptyEntrys.size()];
            for (int i = 0; i < emptyEntrys.size(); i++) {
                emptyEntryArray[i] = emptyEntrys.get(i);
            }
            getModel().deleteEntryRows(getEntryKey(), emptyEntryArray);
        }
    }

    public String getPromotionCacheKey() {
        // The key is created lazily as a random UUID and written to the header, so later calls for
        // this order return the same key.
        String key = (String) getValue("promotioncachekey");
        if (StringUtils.isEmpty(key)) {
            key = UUID.randomUUID().toString();
            setValue("promotioncachekey", key);
        }
        return key;
    }

    //根据组合所在的分录行，获取组合子项所在的全部行
    public Set<Integer> getCombSonRows(int i) {
        // A non-combination row gets an empty set. Otherwise every row is scanned for
        // COMBINATION_SON rows whose parententryid equals the parent id's string form. Each row's
        // entrytype must be set, since getEntryType throws on an empty one.
        Set<Integer> rows = new HashSet<>();
        SaleOrderEntryType entryType = getEntryType(i);
        Object entryId = getEntryId(i);
        if (entryType != SaleOrderEntryType.COMBINATION) {
            return rows;
        }
        for (int j = 0; j < getEntrySize(); j++) {
            if (i == j) {
                continue;
            }
            entryType = getEntryType(j);
            if (SaleOrderEntryType.COMBINATION_SON == entryType) {
                String parententryid = (String) getValue("parententryid", j);
                if (entryId.toString().equals(parententryid)) {
                    rows.add(j);
                }
            }
        }
        return rows;
    }

    protected SaleOrderEntryType getEntryType(int i) {
        // The message gives the 1-based row number, so index 0 is reported as row 1.
        String entrytype = (String) getValue("entrytype", i);
        if (StringUtils.isEmpty(entrytype)) {
            throw new KDBizException(ResManager.loadKDString("第", "SaleOrderAlgorithm_2", "drp-dpa-common") + (i + 1) + ResManager.loadKDString("行分录，分录类型为空", "SaleOrderAlgorithm_3", "drp-dpa-common"));
        }
        return EnumUtil.toSaleOrderEntryType(entrytype);
    }

    public void calByUsedRebateChanged() {
        // Promotion is not rerun here; only the rebate split, deal price, BOTP discount and totals
        // are recomputed.
        calRebateAmount();
        calDealPriceAmount();
        calBotpDiscount();
        calTotalFields();
    }

    public void calRebateAmount() {
        // Skipped entirely in CHANGING status, leaving the existing rebate values in place.
        if (SaleOrderUtil.isThisStatus(order, SaleOrderStatus.CHANGING)) {
            return;
        }
        // 促销成交金额总计
        BigDecimal totalOrderAmount = sumEntryFiled("promotionamount");
        // The header usedrebate is rewritten on every call with the value decided by
        // calUsedRebate.
        BigDecimal usedRebate = calUsedRebate(totalOrderAmount);
        // 实用返利
        setValue("usedrebate", usedRebate);
        // 根据实用返利将其分摊到分录
        DynamicObjectCollection entrys = order.getDynamicObjectCollection("itementry");
        if (entrys.size() == 0) {
            return;
        }
        DynamicObject entry = null;
        if (totalOrderAmount.compareTo(BigDecimal.ZERO) == 0 || BigDecimal.ZERO.compareTo(usedRebate) == 0) {
            // 清空返利分摊，返利分摊金额 = 促销成交金额
            int len = entrys.size();
            for (int i = 0; i < len; i++) {
                entry = entrys.get(i);
                setValue("entryusedrebate", BigDecimal.ZERO, i);
                setValue("rebateamount", entry.getBigDecimal("promotionamount"), i);
            }
        } else {
            BigDecimal entryUsedRebate = null;
            DynamicObject currency = order.getDynamicObject("currency");
            int amtprecision = currency.getInt("amtprecision");
            BigDecimal tempTotalAmount = BigDecimal.ZERO;
            // 最后一笔的使用返利即总的使用返利减去前面的。
            BigDecimal promotionamount = BigDecimal.ZERO;

            List<Integer> indexs = new ArrayList<>();
            // 仅收集非组合行中促销成交金额不为零的行
            int len = entrys.size();
            for (int i = 0; i < len; i++) {
                entry = entrys.get(i);
                if (getEntryType(entry).equals(SaleOrderEntryType.COMBINATION)) {
                    continue;
                }
                // Rows with zero promotion amount get no rebate share; they are settled here and
                // left out of indexs.
                if (entry.getBigDecimal("promotionamount").compareTo(BigDecimal.ZERO) == 0) {
                    setValue("entryusedrebate", BigDecimal.ZERO, i);
                    setValue("rebateamount", entry.getBigDecimal("promotionamount"), i);
                } else {
                    indexs.add(i);
                }
            }
            int size = indexs.size();
            if (size == 0) {
                return;
            }
            Integer row = 0;
            for (int i = 0; i < size; i++) {
                row = indexs.get(i);
                entry = entrys.get(row);
                if (getEntryType(entry).equals(SaleOrderEntryType.COMBINATION)) {
                    continue;
                }
                promotionamount = entry.getBigDecimal("promotionamount");
                // Example: used rebate 10.00 over three rows of 1 each (total 3) at amount
                // precision 2 gives 3.33, 3.33 and a remainder of 3.34 on the last row. The shares
                // therefore add up exactly to the header value.
                if (i < size - 1) {
                    entryUsedRebate = usedRebate.multiply(promotionamount).divide(totalOrderAmount, amtprecision, RoundingMode.HALF_UP);
                    setValue("entryusedrebate", entryUsedRebate, row);
                    tempTotalAmount = tempTotalAmount.add(entryUsedRebate);
                } else {
                    setValue("entryusedrebate", usedRebate.subtract(tempTotalAmount), row);
                }
                setValue("rebateamount", promotionamount.subtract(entry.getBigDecimal("entryusedrebate")), row);
            }
            // 组合母行的返利后金额等于母行的促销成交金额减去子件中的使用返利
            for (int i = 0; i < len; i++) {
                entry = entrys.get(i);
                if (!getEntryType(entry).equals(SaleOrderEntryType.COMBINATION)) {
                    continue;
                }
                BigDecimal combUsedrebate = BigDecimal.ZERO;
                Set<Integer> combSonRows = getCombSonRows(i);
                for (Integer combSonRow : combSonRows) {
                    DynamicObject sonEntry = getEntry(combSonRow);
                    combUsedrebate = combUsedrebate.add(BigDecimalUtil.getNullToZero(sonEntry, "entryusedrebate"));
                }
                setValue("rebateamount", entry.getBigDecimal("promotionamount").subtract(combUsedrebate), i);
            }
        }
    }

    /**
     * 计算使用返利额
     *
     * @param totalOrderAmount
     * @return
     */
    private BigDecimal calUsedRebate(BigDecimal totalOrderAmount) {
        // Returns zero when canuserebate is off on the order.
        BigDecimal usedRebate = BigDecimal.ZERO;
        // 用户自行设置使用返利金额时，不能大于订单金额
        // 否则按返利规则的比例使用返利，不能大于返利余额
        if (order.getBoolean("canuserebate")) {
            if (order.getBoolean("isusersetrebate")) {
                // A rebate entered by the user is capped at the order total, so total 80 with an
                // entered 100 yields 80.
                if (totalOrderAmount.compareTo(order.getBigDecimal("usedrebate")) < 0) {
                    return totalOrderAmount;
                }
                return order.getBigDecimal("usedrebate");
            }
            DynamicObject owner = order.getDynamicObject("owner");
            DynamicObject customer = order.getDynamicObject("customer");
            DynamicObject accountType = order.getDynamicObject("rebateaccounttype");
            DynamicObject currency = order.getDynamicObject("currency");
            if (owner == null || customer == null || accountType == null || currency == null) {
                return usedRebate;
            }
            BigDecimal rebateBalance = order.getBigDecimal("rebatebalance");
            // Automatic use needs all four references plus a positive total and a positive rebate
            // balance.
            if (totalOrderAmount.compareTo(BigDecimal.ZERO) <= 0 || rebateBalance.compareTo(BigDecimal.ZERO) <= 0) {
                return usedRebate;
            }
            String jsonRule = queryRebateRuleUseCache(owner.get("id"), customer.get("id"), accountType.get("id"), currency.get("id"));
            BigDecimal ratio = null;
            if (!org.apache.commons.lang3.StringUtils.isEmpty(jsonRule)) {
                JSONObject info = JSON.parseObject(jsonRule);
                ratio = info.getBigDecimal("byratio");
            }
            if (ratio == null) {
                ratio = BigDecimalConstants.ONEHUNDRED;
            }
            // Example: total 500.00 with byratio 20 gives 100.00, and a balance of 80 caps it at
            // 80. A missing rule or a missing byratio counts as 100 percent, still capped by the
            // balance.
            usedRebate = totalOrderAmount.multiply(ratio).divide(BigDecimalConstants.ONEHUNDRED, getAmountPrecision(), RoundingMode.HALF_UP);
            if (rebateBalance.compareTo(usedRebate) < 0) {
                usedRebate = rebateBalance;
            }
        }
        return usedRebate;
    }

    protected int getAmountPrecision() {
        // Returns amtprecision of the header currency, the same precision calRebateAmount uses for
        // the row shares.
        DynamicObject currency = order.getDynamicObject("currency");
        return currency.getInt("amtprecision");
    }

    /**
     * 带缓存的查询返利规则信息
     *
     * @param ownerId
     * @param customerId
     * @param accountTypeId
     * @param currencyId
     * @return
     */
    private String queryRebateRuleUseCache(Object ownerId, Object customerId, Object accountTypeId, Object currencyId) {
        // The four ids are appended after the prefix without separators to form the page cache
        // key.
        String key = new StringBuffer("RebateRule4Order").append(ownerId).append(customerId).append(accountTypeId).append(currencyId).toString();
        String jsonRule = null;
        if (pageCache != null) {
            jsonRule = pageCache.get(key);
            // On a cache miss, the rule JSON is fetched from RebateService.getRuleJsonInfo in the
            // drp/drm app and stored. Without a page cache, every call goes to the service.
            if (jsonRule == null) {
                jsonRule = (String) DispatchServiceHelper.invokeBizService("drp", "drm", "RebateService", "getRuleJsonInfo",
                        new Object[]{ownerId, customerId, accountTypeId, currencyId});
                pageCache.put(key, jsonRule);
            }
        } else {
            jsonRule = (String) DispatchServiceHelper.invokeBizService("drp", "drm", "RebateService",
                    "getRuleJsonInfo", new Object[]{ownerId, customerId, accountTypeId, currencyId});
        }
        return jsonRule;
    }

    public void setValue(String key, Object value) {
        //在这里区分是页面触发的还是算表触发的
        MdrFormPlugin.triggerChangeEventLocal.set(Boolean.FALSE);
        // The flag is set only around this single write and removed right after, so it does not
        // carry over to later edits on the same thread.
        view.getModel().setValue(key, value);
        MdrFormPlugin.triggerChangeEventLocal.remove();
    }

    /**
     * Row-level variant with the same flag handling around the write.
     */
    public void setValue(String key, Object value, int i) {
        MdrFormPlugin.triggerChangeEventLocal.set(Boolean.FALSE);
        view.getModel().setValue(key, value, i);
        MdrFormPlugin.triggerChangeEventLocal.remove();
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void insertEntry(int i) {
        // Inserts a blank itementry row at index i, shifting later rows down. The row gets an id
        // at once, so getEntryId and parententryid links work before saving.
        view.getModel().insertEntryRow("itementry", i);
        DynamicObject entry = getEntry(i);
        setId4RowIfNoId(entry);
    }

    public void insertEntry(int i, DynamicObject entry) {
        // The id is assigned on the given object before it becomes a row at index i.
        setId4RowIfNoId(entry);
        getModel().createNewEntryRow("itementry", i, entry);
    }

    public int addEntry() {
        DynamicObject newEntry = getNewEntry();//这里并不会无限循环
        setId4RowIfNoId(newEntry);
        // Appends the row at the end of itementry and returns its index.
        return getModel().createNewEntryRow("itementry", newEntry);
    }

    public int[] batchAddEntry(int i) {
        // Returns the new indexes in creation order; a count of zero returns an empty array.
        int[] indexs = new int[i];
        for (int j = 0; j < i; j++) {
            indexs[j] = addEntry();
        }
        return indexs;
    }

    @Override
    public DynamicObject getNewEntry() {
        // Every new entry from the superclass gets an id here, before any caller uses it.
        DynamicObject newEntry = super.getNewEntry();
        setId4RowIfNoId(newEntry);
        return newEntry;
    }

    protected void setId4RowIfNoId(DynamicObject entry) {
        Object entryId = entry.get("id");
        // An id that is null or 0 is replaced by a fresh long from DB.genLongId, keyed by the
        // entry type's alias; an existing id is kept. The stored id must be a Long.
        if (entryId == null || ((Long) entryId).longValue() == 0) {
            long genLongId = DB.genLongId(((EntryType) entry.getDataEntityType()).getAlias());
            entry.set("id", genLongId);
        }
    }

    public String getSourceFromKey(String fromname) {
        //用大写字母标识来源类型
        String sourcefromkey = "";
        // "bbc_saleorder" and "dpa_purorder" map to "A"; any other model name gives an empty
        // string.
        switch (fromname) {
            case "bbc_saleorder":
            case "dpa_purorder":
                sourcefromkey = "A";
                break;
        }
        return sourcefromkey;
    }
}
