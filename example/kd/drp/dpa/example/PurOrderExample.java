/*
 * Builds a demo purchase order end to end. enterMasterData saves units, items, prices, a
 * combination, a promotion, a rebate rule and a tax authorisation. openOrder fills a draft header,
 * the add methods append rows and run the per-row calculations, and main runs the combination,
 * promotion and rebate steps and prints each row. The static master-data fields are shared state:
 * openOrder and the add methods read them, so enterMasterData must run first, and the test class
 * reuses them through a static import.
 */
package kd.drp.dpa.example;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.PlainFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpa.common.algorithm.SaleOrderAlgorithm;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.status.SaleOrderStatus;

/**
 * Plays the host: enters master data, opens a purchase order, adds a plain row and a combination
 * row with its children as the order form's plug-in would, then runs the order calculations.
 */
public class PurOrderExample {

    /**
     * Filled by enterMasterData and read by openOrder, the add methods and the tests; all are null
     * until it runs.
     */
    public static DynamicObject pcs, currency, owner, customer, accountType, tea, cup, spoon, teaSet;

    public static void main(String[] args) {
        enterMasterData();
        PlainFormView view = openOrder(OperationStatus.ADDNEW);
        // Must come after openOrder, because the constructor reads the price precision from the
        // currency that openOrder set on the record.
        SaleOrderAlgorithm algorithm = new SaleOrderAlgorithm(view.getModel().getDataEntity(), view, view.getPageCache());
        addItemRow(algorithm, tea, 2);
        // Rows are appended, so tea is row 0, the tea set's parent is row 1 and its cup and spoon
        // children are rows 2 and 3.
        int set = addCombinationRow(algorithm, teaSet, 1, new BigDecimal("67.80"));
        // Fills the children from the parent before promotions run; the children start with qty 0
        // and only the parent has a price.
        algorithm.calByCombEntryInit(set);
        // Runs once all rows exist; under P1, two tea earn one spoon, and the test of these steps
        // expects it as a present row right after tea.
        algorithm.calByMatchAndExecutePromotion();
        // Runs last so the rebate is taken from the amounts after promotion; for these steps the
        // test expects usedrebate 29.38, a tenth of 226.00 + 67.80, and totalamount 264.42.
        algorithm.calByUsedRebateChanged();
        System.out.println("type item        qty  taxprice  price  itemamount  promotionamount  rebateamount");
        for (DynamicObject row : algorithm.getEntry()) {
            // Combination parent rows have no item, so their number is read from combitem.
            DynamicObject item = row.getDynamicObject(row.getDynamicObject("item") == null ? "combitem" : "item");
            System.out.printf("%-4s %-8s%s %6s %9s %6s %11s %16s %13s%n", row.getString("entrytype"), item.getString("number"),
                    row.getBoolean("ispresent") ? "*" : " ", row.get("qty"), row.get("taxprice"), row.get("price"),
                    row.get("itemamount"), row.get("promotionamount"), row.get("rebateamount"));
        }
        DynamicObject order = view.getModel().getDataEntity();
        System.out.println("totalqty " + order.get("totalqty") + ", usedrebate " + order.get("usedrebate")
                + ", totalamount " + order.get("totalamount") + " (* present)");
    }

    /** Units, currency, tax rate, customers, items, a combination, prices, parameters, a promotion, a rebate rule. */
    public static void enterMasterData() {
        // Precision 0 rounds quantities to whole pieces, and rate 1 keeps base quantities equal to
        // the entered ones.
        pcs = save("bd_measureunits", "number", "pcs", "precision", 0, "convrate", 1);
        currency = save("bd_currency", "number", "CNY", "amtprecision", 2, "priceprecision", 2);
        // Percentage form; taxFactor turns 13 into 1.13.
        DynamicObject vat = save("bd_taxrate", "number", "VAT13", "taxrate", 13);
        owner = save("mdr_customer", "number", "owner");
        customer = save("mdr_customer", "number", "shop");
        accountType = save("drm_accounttype", "number", "rebate");
        tea = save("mdr_item_info", "number", "tea", "baseunit", pcs, "assistunit", pcs, "thumbnail", "tea.png");
        cup = save("mdr_item_info", "number", "cup", "baseunit", pcs, "assistunit", pcs, "thumbnail", "cup.png");
        spoon = save("mdr_item_info", "number", "spoon", "baseunit", pcs, "assistunit", pcs, "thumbnail", "spoon.png");
        // Built in memory and saved only after its details are added, so the saved record holds
        // them.
        teaSet = BusinessDataServiceHelper.newDynamicObject("dpm_item_combination");
        teaSet.set("number", "teaset");
        // Two cups and one spoon per set, with proportions 60 and 40 used when a new parent price
        // is shared over the children.
        addDetail(teaSet, cup, 2, 60);
        addDetail(teaSet, spoon, 1, 40);
        BusinessDataServiceHelper.save(teaSet);
        // Prices include tax because openOrder sets istax: tea at 113.00 is 100.00 before 13% tax.
        save("dpm_itemprice", "item", tea, "unit", pcs, "price", new BigDecimal("113.00"));
        save("dpm_itemprice", "item", cup, "unit", pcs, "price", new BigDecimal("33.90"));
        save("dpm_itemprice", "item", spoon, "unit", pcs, "price", new BigDecimal("11.30"));
        // Promotions only take effect while this is true; the test switches it off and expects no
        // presents.
        save("mdr_sysparam", "usepromotion", true);
        // Buying two tea earns one spoon; the present item and unit are stored as keys, not as
        // records.
        save("dpm_promotion", "number", "P1", "groupnumber", "A", "type", "addpresent", "item", tea, "qty", 2,
                "presentitem", spoon.getPkValue(), "presentunit", pcs.getPkValue(), "presentqty", 1);
        // A ratio of 10 lets a tenth of the order amount be used as rebate, within the header's
        // rebate balance.
        save("drm_rebaterule", "owner", owner, "customer", customer, "accounttype", accountType, "currency", currency, "byratio", 10);
        // Source of the default tax rate 13 and its rate record, which addRow reads for every new
        // row.
        save("mdr_customerauth", "owner", owner, "customer", customer, "taxrate", 13, "taxrateid", vat);
    }

    /**
     * Takes alternating field names and values, e.g. save("bd_currency", "number", "CNY") sets
     * number to CNY; an odd count fails on the missing value and a non-String name fails the cast.
     */
    public static DynamicObject save(String entity, Object... namesAndValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int k = 0; k < namesAndValues.length; k += 2) {
            record.set((String) namesAndValues[k], namesAndValues[k + 1]);
        }
        BusinessDataServiceHelper.save(record);
        return record;
    }

    private static void addDetail(DynamicObject combination, DynamicObject item, int qty, int proportion) {
        DynamicObject detail = combination.getDynamicObjectCollection("itemdetail").addNew();
        detail.set("item", item);
        // The item's base unit, which addCombinationRow copies into both unit and baseunit of each
        // child row.
        detail.set("unit", item.getDynamicObject("baseunit"));
        detail.set("qty", qty);
        detail.set("proportion", proportion);
    }

    /** A new draft order of the owner and customer in CNY, prices with tax, rebate usable with a balance of 100. */
    public static PlainFormView openOrder(OperationStatus status) {
        PlainFormView view = new PlainFormView("dpa_purorder", status);
        // Draft status; the test expects the changing status to leave the rebate alone instead.
        view.getModel().setValue("orderstatus", SaleOrderStatus.TEMP_SAVE.getFlagStr());
        view.getModel().setValue("orderdate", new Date());
        view.getModel().setValue("owner", owner);
        view.getModel().setValue("customer", customer);
        view.getModel().setValue("currency", currency);
        // Tax-included prices make taxprice the price P that the algorithm keeps, with price
        // derived from it.
        view.getModel().setValue("istax", true);
        view.getModel().setValue("canuserebate", true);
        view.getModel().setValue("rebateaccounttype", accountType);
        // Caps the rebate that calByUsedRebateChanged may use; the test lowers it to 5 to see the
        // cap.
        view.getModel().setValue("rebatebalance", 100);
        return view;
    }

    /** A row of the item in its base unit, priced from the price list, as the plug-in adds it. */
    public static int addItemRow(SaleOrderAlgorithm algorithm, DynamicObject item, int qty) {
        int i = addRow(algorithm, SaleOrderEntryType.ITEM, item, qty);
        algorithm.setValue("item", item, i);
        algorithm.setValue("unit", item.getDynamicObject("baseunit"), i);
        algorithm.setValue("baseunit", item.getDynamicObject("baseunit"), i);
        // Item and unit must be set first, because the price list is searched by them: tea in pcs
        // gives 113.00.
        algorithm.setValue("primprice", algorithm.getSysPrice(i), i);
        // The steps follow their inputs: base quantities, then primamount from primprice, then
        // both prices from primprice, then discount and item amount from P.
        algorithm.calQtysByQtyAndAlterQty(i);
        algorithm.calPrimAmount(i);
        algorithm.calTaxPriceAndPrice(i);
        algorithm.calDiscountAmount(i);
        algorithm.calItemAmount(i);
        return i;
    }

    /** A combination row at the given price and a child row for each of its details. */
    public static int addCombinationRow(SaleOrderAlgorithm algorithm, DynamicObject combination, int qty, BigDecimal price) {
        // The parent carries the combination and the qty of sets; its price is the one passed in,
        // not a price-list price.
        int parent = addRow(algorithm, SaleOrderEntryType.COMBINATION, combination, qty);
        algorithm.setValue("primprice", price, parent);
        for (DynamicObject detail : combination.getDynamicObjectCollection("itemdetail")) {
            // Children start at qty 0; combbaseqty holds the quantity per set, e.g. 2 cups, for
            // the init step to scale by the parent's qty.
            int child = addRow(algorithm, SaleOrderEntryType.COMBINATION_SON, combination, 0);
            algorithm.setValue("item", detail.get("item"), child);
            algorithm.setValue("unit", detail.get("unit"), child);
            algorithm.setValue("baseunit", detail.get("unit"), child);
            algorithm.setValue("combbaseqty", detail.get("qty"), child);
            // Links the child to the parent's row key; calCombDiscount and getCombSonRows find the
            // children through this value.
            algorithm.setValue("parententryid", algorithm.getEntryId(parent), child);
            algorithm.setValue("combitementeryid", detail.getPkValue(), child);
        }
        return parent;
    }

    private static int addRow(SaleOrderAlgorithm algorithm, SaleOrderEntryType type, DynamicObject combination, int qty) {
        int i = algorithm.addEntry();
        // Default tax rate of the order's owner and customer, as strings under the keys taxrate
        // and taxrateid.
        Map<String, String> tax = algorithm.getDefaultTaxRateInfo();
        algorithm.setValue("entrytype", type.getFlagStr(), i);
        if (type != SaleOrderEntryType.ITEM) {
            algorithm.setValue("combitem", combination, i);
        }
        algorithm.setValue("qty", qty, i);
        algorithm.setValue("alterqty", qty, i);
        algorithm.setValue("taxrate", tax.get("taxrate"), i);
        algorithm.setValue("taxrateid", tax.get("taxrateid"), i);
        return i;
    }
}
