/*
 * Checks the order calculations as the form plug-in drives them, on the example's master data plus
 * the extra items and promotions that masterData saves once. Each check opens a new draft order
 * through open, which also replaces the view field, adds rows with the example's helpers, runs one
 * chain of calculations and reads row and header fields. Decimal checks compare by value, so scale
 * does not matter. Checks that change the shared params, auth or rule records restore them in a
 * finally block, because master data lasts for the whole class.
 */
package kd.drp.dpa.common.algorithm;

import static kd.drp.dpa.example.PurOrderExample.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.PlainFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.model.execution.impl.AddPresentExecution;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.status.SaleOrderStatus;

/**
 * The order calculations as the order form's plug-in calls them, over the example's master data.
 */
class SaleOrderAlgorithmTest {

    /**
     * Extra items and the loaded parameter, authorisation and rebate-rule records, filled once by
     * masterData and shared by every check.
     */
    static DynamicObject mug, pot, bagItem, kettle, attrItem, params, auth, rule;
    /**
     * View of the order opened last; a check that opens a second order reads the new one through
     * this field.
     */
    PlainFormView view;

    @BeforeAll
    static void masterData() {
        // Must run first, because the records saved below refer to pcs, spoon, cup and teaSet.
        enterMasterData();
        mug = save("mdr_item_info", "number", "mug", "baseunit", pcs);
        save("dpm_itemprice", "item", mug, "unit", pcs, "price", new BigDecimal("50.00"));
        // Takes 10% off mug, so two mugs at 50.00 are expected at promotion amount 90.00.
        save("dpm_promotion", "number", "P5", "groupnumber", "A", "type", "discount", "item", mug, "qty", 1, "discount", 10);
        pot = save("mdr_item_info", "number", "pot", "baseunit", pcs);
        // Two groups under one number P2: group A gives the pot a spoon and group B a cup; the
        // checks expect group A first.
        save("dpm_promotion", "number", "P2", "groupnumber", "A", "type", "addpresent", "item", pot, "qty", 1,
                "presentitem", spoon.getPkValue(), "presentunit", pcs.getPkValue(), "presentqty", 1);
        save("dpm_promotion", "number", "P2", "groupnumber", "B", "type", "addpresent", "item", pot, "qty", 1,
                "presentitem", cup.getPkValue(), "presentunit", pcs.getPkValue(), "presentqty", 1);
        bagItem = save("mdr_item_info", "number", "bag", "baseunit", pcs);
        // A present-bag promotion, which the checks expect to show the tbispresent button rather
        // than add rows.
        save("dpm_promotion", "number", "P3", "groupnumber", "A", "type", "addpresentbag", "item", bagItem, "qty", 1);
        kettle = save("mdr_item_info", "number", "kettle", "baseunit", pcs);
        // Presents the whole tea set, expected as a combination parent row followed by its
        // children.
        save("dpm_promotion", "number", "P7", "groupnumber", "A", "type", "addpresent", "item", kettle, "qty", 1,
                "presentitem", teaSet.getPkValue(), "presentqty", 1, "iscombination", true);
        // Names no item and needs qty 100; the checks expect it to add one spoon at the end of an
        // order of 101 pieces.
        save("dpm_promotion", "number", "P6", "groupnumber", "A", "type", "addpresent", "qty", 100,
                "presentitem", spoon.getPkValue(), "presentunit", pcs.getPkValue(), "presentqty", 1);
        // hasattr is set but no attribute is ever entered on the row, so the checks expect
        // promotions to be skipped for that order.
        attrItem = save("mdr_item_info", "number", "shirt", "baseunit", pcs, "hasattr", true);
        // Loaded so that checks can change them in memory and set them back.
        params = BusinessDataServiceHelper.load("mdr_sysparam", "usepromotion", null)[0];
        auth = BusinessDataServiceHelper.load("mdr_customerauth", "taxrate", null)[0];
        rule = BusinessDataServiceHelper.load("drm_rebaterule", "byratio", null)[0];
    }

    /**
     * Replaces view with the new order's view and wraps its record.
     */
    SaleOrderAlgorithm open(OperationStatus status) {
        view = openOrder(status);
        return new SaleOrderAlgorithm(view.getModel().getDataEntity(), view, view.getPageCache());
    }

    SaleOrderAlgorithm open() {
        return open(OperationStatus.ADDNEW);
    }

    /** An order with one tea set at 67.80, calculated. */
    SaleOrderAlgorithm openWithTeaSet() {
        // Row 0 is the parent and rows 1 and 2 are the cup and spoon children; the total after
        // init is expected at 61.02, which is 67.80 less a tenth.
        SaleOrderAlgorithm algorithm = open();
        algorithm.calByCombEntryInit(addCombinationRow(algorithm, teaSet, 1, new BigDecimal("67.80")));
        return algorithm;
    }

    static void assertDecimal(String expected, Object actual) {
        // compareTo ignores scale, so 2 matches 2.00; the message is built only when the check
        // fails.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
    }

    static String number(DynamicObject row) {
        // Combination parents have no item, so they are named from combitem.
        return row.getDynamicObject(row.getDynamicObject("item") == null ? "combitem" : "item").getString("number");
    }

    static String numbers(SaleOrderAlgorithm algorithm) {
        StringBuilder rows = new StringBuilder();
        for (DynamicObject row : algorithm.getEntry()) {
            // Present rows get an asterisk and their whole quantity, e.g. spoon*1.
            rows.append(number(row)).append(row.getBoolean("ispresent") ? "*" + row.getBigDecimal("qty").intValue() : "").append(' ');
        }
        return rows.toString().trim();
    }

    /**
     * Three sets at 67.80: the parent price is 67.80 / 1.13 = 60.00 and its item amount 203.40;
     * the cup child gets qty 2 × 3 = 6 and primamount 203.40, the spoon primamount 33.90, so the
     * parent amount splits into 174.34 and 29.06.
     */
    @Test
    void combinationInitSharesTheParentAmountOverItsChildren() {
        SaleOrderAlgorithm algorithm = open();
        int set = addCombinationRow(algorithm, teaSet, 3, new BigDecimal("67.80"));
        // Marks the spoon child as priced by the customer, so its taxprice of 10 has to survive
        // the init.
        algorithm.setValue("custchangeprice", true, 2);
        algorithm.setValue("taxprice", 10, 2);
        algorithm.calByCombEntryInit(set);
        DynamicObject parent = algorithm.getEntry(0), cupRow = algorithm.getEntry(1), spoonRow = algorithm.getEntry(2);
        assertDecimal("60.00", parent.get("price"));
        assertDecimal("203.40", parent.get("itemamount"));
        assertDecimal("6", cupRow.get("qty"));
        assertDecimal("6", cupRow.get("baseqty"));
        assertDecimal("203.40", cupRow.get("primamount"));
        assertDecimal("30.00", cupRow.get("price"));
        assertDecimal("174.34", cupRow.get("itemamount"));
        assertDecimal("29.06", cupRow.get("discountamount"));
        assertDecimal("29.06", spoonRow.get("itemamount"));
        assertDecimal("10", spoonRow.get("taxprice"));
    }

    /**
     * Setting alterqty on the parent copies it to all its quantities and scales the children, 2
     * sets × 2 cups = 4; totalqty counts the parent only.
     */
    @Test
    void combinationQtyEditCopiesTheQtyAndRefusesOtherKeys() {
        SaleOrderAlgorithm algorithm = openWithTeaSet();
        algorithm.setValue("alterqty", 2, 0);
        algorithm.calByCombEntryQty(0, "alterqty", true);
        for (String qty : Arrays.asList("qty", "baseqty", "alterbaseqty")) {
            assertDecimal("2", algorithm.getValue(qty, 0));
        }
        assertDecimal("4", algorithm.getValue("qty", 1));
        assertDecimal("135.60", algorithm.getValue("itemamount", 0));
        assertDecimal("2", algorithm.getValue("totalqty"));
        // baseqty is expected to be refused with a business error.
        assertThrows(KDBizException.class, () -> algorithm.calByCombEntryQty(0, "baseqty", true));
    }

    /**
     * Price 70.00 gives taxprice 79.10 = 70.00 × 1.13, shared 60:40 by the detail proportions into
     * 47.46 and 31.64; with needCalTotal false the header total stays 61.02.
     */
    @Test
    void combinationPriceEditSharesByProportionAndKeepsTotalsWhenAsked() {
        SaleOrderAlgorithm algorithm = openWithTeaSet();
        assertDecimal("61.02", algorithm.getValue("totalamount"));
        algorithm.setValue("price", new BigDecimal("70.00"), 0);
        algorithm.calByCombPrice(0, false);
        assertDecimal("79.10", algorithm.getValue("taxprice", 0));
        assertDecimal("79.10", algorithm.getValue("itemamount", 0));
        assertDecimal("47.46", algorithm.getValue("itemamount", 1));
        assertDecimal("31.64", algorithm.getValue("itemamount", 2));
        assertDecimal("28.58", algorithm.getValue("taxprice", 1));
        assertDecimal("61.02", algorithm.getValue("totalamount"));
    }

    /**
     * Taxprice 90.40 gives price 80.00 and child shares 54.24 and 36.16; the total 81.36 is 90.40
     * less a tenth.
     */
    @Test
    void combinationTaxPriceEdit() {
        SaleOrderAlgorithm algorithm = openWithTeaSet();
        algorithm.setValue("taxprice", new BigDecimal("90.40"), 0);
        algorithm.calByCombTaxPrice(0, true);
        assertDecimal("80.00", algorithm.getValue("price", 0));
        assertDecimal("54.24", algorithm.getValue("itemamount", 1));
        assertDecimal("36.16", algorithm.getValue("itemamount", 2));
        assertDecimal("81.36", algorithm.getValue("totalamount"));
    }

    /**
     * With tax, a 10% rate keeps taxprice and moves prices, 67.80 / 1.10 = 61.64 and 33.90 / 1.10
     * = 30.82, and the children take the new rate. Without tax, price is kept: 67.80 × 1.13 =
     * 76.61 at first, then 67.80 × 1.10 = 74.58, and the item amount stays 67.80.
     */
    @Test
    void combinationTaxRateEditWithAndWithoutTax() {
        SaleOrderAlgorithm algorithm = openWithTeaSet();
        algorithm.setValue("taxrate", 10, 0);
        algorithm.calByCombTaxRate(0, true);
        assertDecimal("10", algorithm.getValue("taxrate", 2));
        assertDecimal("61.64", algorithm.getValue("price", 0));
        assertDecimal("30.82", algorithm.getValue("price", 1));

        algorithm = open();
        // Set before any row is added, so the rows are priced without tax.
        view.getModel().setValue("istax", false);
        int set = addCombinationRow(algorithm, teaSet, 1, new BigDecimal("67.80"));
        algorithm.calByCombEntryInit(set);
        assertDecimal("76.61", algorithm.getValue("taxprice", set));
        algorithm.setValue("taxrate", 10, set);
        algorithm.calByCombTaxRate(set, true);
        assertDecimal("10", algorithm.getValue("taxrate", 1));
        assertDecimal("74.58", algorithm.getValue("taxprice", set));
        assertDecimal("67.80", algorithm.getValue("itemamount", set));
    }

    /**
     * Item amount 100 at qty 1 gives taxprice 100.00 and price 100 / 1.13 = 88.50, children 60.00
     * and 40.00, and a total of 90.00 after a tenth of rebate.
     */
    @Test
    void combinationItemAmountEditGivesPricesAndChildShares() {
        SaleOrderAlgorithm algorithm = openWithTeaSet();
        algorithm.setValue("itemamount", 100, 0);
        algorithm.calByCombItemAmount(0, true);
        assertDecimal("100.00", algorithm.getValue("taxprice", 0));
        assertDecimal("88.50", algorithm.getValue("price", 0));
        assertDecimal("60.00", algorithm.getValue("itemamount", 1));
        assertDecimal("40.00", algorithm.getValue("itemamount", 2));
        assertDecimal("90.00", algorithm.getValue("totalamount"));
    }

    /**
     * Two tea earn a spoon, inserted right after tea with ispromotional 1, a generated key and
     * zero price; two mugs keep item amount 100.00 while P5 lowers their promotion amount to
     * 90.00.
     */
    @Test
    void matchedPromotionInsertsPresentsAndLowersPromotionAmounts() {
        SaleOrderAlgorithm algorithm = open();
        addItemRow(algorithm, tea, 2);
        addItemRow(algorithm, mug, 2);
        algorithm.calByMatchAndExecutePromotion();
        assertEquals("tea spoon*1 mug", numbers(algorithm));
        DynamicObject present = algorithm.getEntry(1);
        assertEquals("1", present.get("ispromotional"));
        assertNotEquals(0L, present.getPkValue());
        assertDecimal("0", present.get("taxprice"));
        assertDecimal("0", present.get("promotionamount"));
        assertDecimal("100.00", algorithm.getValue("itemamount", 2));
        assertDecimal("90.00", algorithm.getValue("promotionamount", 2));
        // No present bag matched, so the present button stays hidden.
        assertEquals(Boolean.FALSE, view.isVisible("tbispresent"));
    }

    /**
     * A hundred tea earn 50 spoons, one per two; with the mug the order reaches 101 pieces and P6
     * appends one spoon. A kettle earns the tea set as a type B parent whose present children
     * follow it and point back to it.
     */
    @Test
    void wholeOrderAndCombinationPresents() {
        SaleOrderAlgorithm algorithm = open();
        addItemRow(algorithm, tea, 100);
        addItemRow(algorithm, mug, 1);
        algorithm.calByMatchAndExecutePromotion();
        assertEquals("tea spoon*50 mug spoon*1", numbers(algorithm));

        algorithm = open();
        addItemRow(algorithm, kettle, 1);
        algorithm.calByMatchAndExecutePromotion();
        assertEquals("kettle teaset*1 cup*2 spoon*1", numbers(algorithm));
        assertEquals("B", algorithm.getValue("entrytype", 1));
        assertEquals(algorithm.getEntryId(1).toString(), algorithm.getValue("parententryid", 3));
        assertEquals(new HashSet<>(Arrays.asList(2, 3)), algorithm.getCombSonRows(1));
    }

    /**
     * The bag adds no rows but shows the button, and only while the order is new rather than
     * viewed.
     */
    @Test
    void presentBagButtonShowsOnlyOnAnEditableDraft() {
        SaleOrderAlgorithm algorithm = open();
        addItemRow(algorithm, bagItem, 1);
        algorithm.calByMatchAndExecutePromotion();
        assertEquals(Boolean.TRUE, view.isVisible("tbispresent"));
        assertEquals(1, algorithm.getEntrySize());

        algorithm = open(OperationStatus.VIEW);
        addItemRow(algorithm, bagItem, 1);
        algorithm.calByMatchAndExecutePromotion();
        assertEquals(Boolean.FALSE, view.isVisible("tbispresent"));
    }

    /**
     * Executing again after qty goes from 2 to 4 replaces the present with two spoons instead of
     * adding a second row.
     */
    @Test
    void executedAgainFollowsTheNewQty() {
        SaleOrderAlgorithm algorithm = open();
        addItemRow(algorithm, tea, 2);
        algorithm.calByMatchAndExecutePromotion();
        algorithm.setValue("qty", 4, 0);
        algorithm.calByExecutePromotion();
        assertEquals("tea spoon*2", numbers(algorithm));
    }

    /**
     * Switching P2 to group B swaps the spoon for a cup, and a later execution keeps group B.
     */
    @Test
    void switchedGroupChangesThePresent() {
        SaleOrderAlgorithm algorithm = open();
        addItemRow(algorithm, pot, 1);
        algorithm.calByMatchAndExecutePromotion();
        assertEquals("pot spoon*1", numbers(algorithm));
        algorithm.calBySwitchPromotionExecutions("P2", 'B');
        assertEquals("pot cup*1", numbers(algorithm));
        algorithm.calByExecutePromotion();
        assertEquals("pot cup*1", numbers(algorithm));
    }

    /**
     * A present picked from a bag is inserted after its source tea row with ispromotional 2, and
     * the promotion order lists that tea row as its one policy entry.
     */
    @Test
    void presentsPickedFromABagAreAddedAsManualPresents() {
        SaleOrderAlgorithm algorithm = open();
        addItemRow(algorithm, tea, 1);
        addItemRow(algorithm, mug, 1);
        Object teaRow = algorithm.getEntryId(0);
        algorithm.addItemByPresentExecution(new HashSet<>(Arrays.asList(new AddPresentExecution(cup.getPkValue(),
                pcs.getPkValue(), 0L, new BigDecimal(3), BigDecimal.ZERO, BigDecimal.ZERO, false, teaRow))));
        assertEquals("tea cup*3 mug", numbers(algorithm));
        assertEquals("2", algorithm.getValue("ispromotional", 1));
        PromotionOrder order = algorithm.buildPromotionOrderWithPresent();
        assertEquals(1, order.getPolicyEntries().size());
        assertEquals(teaRow, order.getPolicyEntries().get(0).getEntryid());
    }

    /**
     * Rebate at a tenth of 226.00 + 67.80 is 29.38: tea takes 22.60, and the tea set's 6.78 goes
     * to its cup child as 5.81 while the spoon child takes the remaining 0.97. Tea's deal price is
     * (226.00 − 22.60) / 2 = 101.70, and the total is 203.40 + 61.02 = 264.42.
     */
    @Test
    void rebateByRuleIsSharedWithTheLastRowTakingTheRest() {
        SaleOrderAlgorithm algorithm = open();
        addItemRow(algorithm, tea, 2);
        algorithm.calByCombEntryInit(addCombinationRow(algorithm, teaSet, 1, new BigDecimal("67.80")));
        algorithm.calByMatchAndExecutePromotion();
        algorithm.calByUsedRebateChanged();
        assertEquals("tea spoon*1 teaset cup spoon", numbers(algorithm));
        assertDecimal("29.38", algorithm.getValue("usedrebate"));
        assertDecimal("22.60", algorithm.getValue("entryusedrebate", 0));
        assertDecimal("5.81", algorithm.getValue("entryusedrebate", 3));
        assertDecimal("0.97", algorithm.getValue("entryusedrebate", 4));
        assertDecimal("61.02", algorithm.getValue("rebateamount", 2));
        assertDecimal("101.70", algorithm.getValue("dealprice", 0));
        assertDecimal("264.42", algorithm.getValue("totalamount"));
    }

    /**
     * Three cups make 101.70. A user amount of 500 is capped at 101.70, and an amount of 10 gives
     * rows 1 and 2 3.33 and 3.34. By rule a tenth would be 10.17, but a balance of 5 caps it.
     * While the order is changing, the used rebate stays 5 even with a balance of 100, still
     * spread with 1.67 on row 0.
     */
    @Test
    void rebateIsCappedByTotalAndBalanceAndLeftAloneWhileChanging() {
        SaleOrderAlgorithm algorithm = open();
        for (int row = 0; row < 3; row++) {
            addItemRow(algorithm, cup, 1);
        }
        algorithm.calPromotionAmount();
        view.getModel().setValue("isusersetrebate", true);
        view.getModel().setValue("usedrebate", 500);
        algorithm.calByUsedRebateChanged();
        assertDecimal("101.70", algorithm.getValue("usedrebate"));
        view.getModel().setValue("usedrebate", 10);
        algorithm.calByUsedRebateChanged();
        assertDecimal("3.33", algorithm.getValue("entryusedrebate", 1));
        assertDecimal("3.34", algorithm.getValue("entryusedrebate", 2));

        view.getModel().setValue("isusersetrebate", false);
        view.getModel().setValue("rebatebalance", 5);
        algorithm.calByUsedRebateChanged();
        assertDecimal("5", algorithm.getValue("usedrebate"));

        view.getModel().setValue("orderstatus", SaleOrderStatus.CHANGING.getFlagStr());
        view.getModel().setValue("rebatebalance", 100);
        algorithm.calByUsedRebateChanged();
        assertDecimal("5", algorithm.getValue("usedrebate"));
        assertDecimal("1.67", algorithm.getValue("entryusedrebate", 0));
    }

    /**
     * The rule ratio and the tax rate change after the first calculation: the open order keeps 10%
     * (11.30 of 113.00) and rate 13 from its page cache, while a new order uses 50% (56.50) and 9.
     * The finally block restores both for the other checks.
     */
    @Test
    void rebateRuleAndTaxRateAreKeptInThePageCache() {
        SaleOrderAlgorithm algorithm = open();
        addItemRow(algorithm, tea, 1);
        algorithm.calPromotionAmount();
        Map<String, String> tax = algorithm.getDefaultTaxRateInfo();
        assertEquals("13", tax.get("taxrate"));
        assertEquals(auth.getDynamicObject("taxrateid").getPkValue().toString(), tax.get("taxrateid"));
        algorithm.calByUsedRebateChanged();
        rule.set("byratio", 50);
        auth.set("taxrate", 9);
        try {
            algorithm.calByUsedRebateChanged();
            assertDecimal("11.30", algorithm.getValue("usedrebate"));
            assertDecimal("13", algorithm.getDefaultTaxRate());
            algorithm = open();
            addItemRow(algorithm, tea, 1);
            algorithm.calPromotionAmount();
            algorithm.calByUsedRebateChanged();
            assertDecimal("56.50", algorithm.getValue("usedrebate"));
            assertDecimal("9", algorithm.getDefaultTaxRate());
        } finally {
            rule.set("byratio", 10);
            auth.set("taxrate", 13);
        }
    }

    /**
     * Sent with presents, the order holds tea, spoon and cup, with the spoon flagged as a present
     * and tea as the one policy row; without presents it holds two rows. A new order gets a cache
     * key even before any promotion runs.
     */
    @Test
    void promotionOrderWithPresentHoldsPresentsAndTheirSourceRows() {
        SaleOrderAlgorithm algorithm = open();
        addItemRow(algorithm, tea, 2);
        addItemRow(algorithm, cup, 1);
        algorithm.calByMatchAndExecutePromotion();
        PromotionOrder order = algorithm.buildPromotionOrderWithPresent();
        assertEquals(3, order.getEntries().size());
        assertTrue(order.getEntries().get(1).isIspresent());
        assertEquals(1, order.getPolicyEntries().size());
        assertEquals(algorithm.getEntryId(0), order.getPolicyEntries().get(0).getEntryid());
        assertEquals(algorithm.getPromotionCacheKey(), order.getPromotioncachekey());
        assertEquals(2, algorithm.buildPromotionOrder().getEntries().size());
        algorithm = open();
        addItemRow(algorithm, tea, 1);
        assertFalse(algorithm.buildPromotionOrderWithPresent().getPromotioncachekey().isEmpty());
    }

    /**
     * The tea set's children are rows 1 and 2, batch adds append at 3 and 4, and inserts at 0 and
     * 1 shift the rows; all seven end with distinct non-zero keys. The cache key is stored on the
     * header and is the same on a second call.
     */
    @Test
    void rowsGetGeneratedIdsAndCombinationChildrenAreFound() {
        SaleOrderAlgorithm algorithm = open();
        int set = addCombinationRow(algorithm, teaSet, 1, new BigDecimal("67.80"));
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), algorithm.getCombSonRows(set));
        assertArrayEquals(new int[]{3, 4}, algorithm.batchAddEntry(2));
        algorithm.insertEntry(0);
        algorithm.insertEntry(1, algorithm.getNewEntry());
        HashSet<Object> ids = new HashSet<>();
        for (DynamicObject row : algorithm.getEntry()) {
            assertNotEquals(0L, row.getPkValue());
            ids.add(row.getPkValue());
        }
        assertEquals(7, ids.size());
        String key = algorithm.getPromotionCacheKey();
        assertEquals(key, algorithm.getValue("promotioncachekey"));
        assertEquals(key, algorithm.getPromotionCacheKey());
    }

    /**
     * The mobile algorithm fills a present's image from its item thumbnail and leaves other rows
     * empty; the source key for the same form differs between the mobile and the desktop
     * algorithm.
     */
    @Test
    void mobileFillsPresentImagesAndMapsSources() {
        view = openOrder(OperationStatus.ADDNEW);
        SaleOrderMobAlgorithm algorithm = new SaleOrderMobAlgorithm(view.getModel().getDataEntity(), view, view.getPageCache());
        addItemRow(algorithm, tea, 2);
        algorithm.calByMatchAndExecutePromotion();
        assertEquals("spoon.png", algorithm.getValue("itemimg", 1));
        assertEquals("", algorithm.getValue("itemimg", 0));
        assertEquals("D", algorithm.getSourceFromKey("bbc_saleorder"));
        assertEquals("C", algorithm.getSourceFromKey("dpa_purorder"));
        assertEquals("A", open().getSourceFromKey("bbc_saleorder"));
    }

    /**
     * A row with no entrytype cannot be classed; the error for index 0 is expected to name row 1.
     */
    @Test
    void emptyEntryTypeIsABusinessError() {
        SaleOrderAlgorithm algorithm = open();
        algorithm.addEntry();
        KDBizException error = assertThrows(KDBizException.class, () -> algorithm.getCombSonRows(0));
        assertTrue(error.getMessage().contains("1"));
    }

    /**
     * Presents are removed once a row loses its unit, are not added when an item needs an
     * attribute that is empty, and are not added while usepromotion is off.
     */
    @Test
    void presentsGoWhenTheOrderIsNotReadyOrPromotionsAreOff() {
        SaleOrderAlgorithm algorithm = open();
        addItemRow(algorithm, tea, 2);
        algorithm.calByMatchAndExecutePromotion();
        algorithm.setValue("unit", null, 0);
        algorithm.calByMatchAndExecutePromotion();
        assertEquals("tea", numbers(algorithm));

        algorithm = open();
        addItemRow(algorithm, tea, 2);
        addItemRow(algorithm, attrItem, 1);
        algorithm.calByMatchAndExecutePromotion();
        assertEquals("tea shirt", numbers(algorithm));

        params.set("usepromotion", false);
        try {
            algorithm = open();
            addItemRow(algorithm, tea, 2);
            algorithm.calByMatchAndExecutePromotion();
            assertEquals("tea", numbers(algorithm));
        } finally {
            params.set("usepromotion", true);
        }
    }
}
