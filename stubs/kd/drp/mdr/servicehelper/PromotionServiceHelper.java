package kd.drp.mdr.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.PromotionUtil;
import kd.drp.dpm.common.model.execution.impl.AddPresentExecution;
import kd.drp.mdr.common.model.dpm.PromotionApiResult;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

/**
 * Stand-in for the promotion engine of the promotion module. It executes the {@code dpm_promotion}
 * policies in the store on a PromotionOrder: per promotion number the group chosen in the context
 * of the cache key, else the first; a policy with an item applies to each row of that item whose
 * qty reaches the policy's qty, one without to the order when the rows' qty together reach it.
 * {@code discount} lowers the row amount by its percent, {@code addpresent} adds presentqty for
 * each whole multiple of the threshold as a present entry, {@code addpresentbag} adds nothing.
 */
public class PromotionServiceHelper {

    public static PromotionApiResult matchAndExecute(String cachekey, PromotionOrder order) {
        PromotionUtil.getContext(cachekey).groups.clear();
        return execute(cachekey, order);
    }

    public static PromotionApiResult switchExecutions(String cachekey, PromotionOrder order, Object promotionid, char groupnumber) {
        PromotionUtil.getContext(cachekey).groups.put(String.valueOf(promotionid), String.valueOf(groupnumber));
        return execute(cachekey, order);
    }

    public static void removePromotionCache(String cachekey) {
        PromotionUtil.removeContext(cachekey);
    }

    public static PromotionApiResult execute(String cachekey, PromotionOrder order) {
        PromotionUtil.Context context = PromotionUtil.getContext(cachekey);
        PromotionApiResult result = new PromotionApiResult();
        result.setCachekey(cachekey);
        result.setOrder(order);
        List<PromotionOrderEntry> entries = new ArrayList<>(order.getEntries());
        BigDecimal totalQty = BigDecimal.ZERO;
        StringJoiner allEntryIds = new StringJoiner(",");
        for (PromotionOrderEntry entry : entries) {
            totalQty = totalQty.add(entry.getQty());
            allEntryIds.add(entry.getEntryid().toString());
        }
        DynamicObject[] policies = BusinessDataServiceHelper.load("dpm_promotion", "number,groupnumber,type,item,qty,"
                + "presentitem,presentunit,presentqty,iscombination,discount", null);
        Map<String, String> firstGroups = new HashMap<>();
        for (DynamicObject policy : policies) {
            firstGroups.putIfAbsent(policy.getString("number"), policy.getString("groupnumber"));
        }
        for (DynamicObject policy : policies) {
            String number = policy.getString("number");
            if (!policy.getString("groupnumber").equals(context.groups.getOrDefault(number, firstGroups.get(number)))) {
                continue;
            }
            DynamicObject item = policy.getDynamicObject("item");
            BigDecimal threshold = policy.getBigDecimal("qty");
            String type = policy.getString("type");
            DynamicObject execution = null;
            for (PromotionOrderEntry entry : item == null ? Collections.<PromotionOrderEntry>singletonList(null) : entries) {
                BigDecimal qty = entry == null ? totalQty : entry.getQty();
                if (entry != null && !item.getPkValue().equals(entry.getItemid()) || qty.compareTo(threshold) < 0) {
                    continue;
                }
                if (execution == null) {
                    execution = BusinessDataServiceHelper.newDynamicObject("dpm_execution");
                }
                Object entryid = entry == null ? null : entry.getEntryid();
                addExecutionEntry(execution, type, entryid, entry == null ? allEntryIds.toString() : entryid.toString());
                if ("discount".equals(type) && entry != null) {
                    BigDecimal rest = BigDecimal.valueOf(100).subtract(policy.getBigDecimal("discount"));
                    entry.setAmount(entry.getAmount().multiply(rest).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
                } else if ("addpresent".equals(type)) {
                    BigDecimal multiples = qty.divide(threshold, 0, RoundingMode.DOWN);
                    Object unit = policy.get("presentunit");
                    new AddPresentExecution(policy.get("presentitem"), unit == null ? 0L : unit, 0L,
                            policy.getBigDecimal("presentqty").multiply(multiples), BigDecimal.ZERO, BigDecimal.ZERO,
                            policy.getBoolean("iscombination"), entryid).putOnOrder(order);
                }
            }
            if (execution != null) {
                result.getExecutions().add(execution);
                result.getPromotions().add(policy);
            }
        }
        context.result = result;
        return result;
    }

    private static void addExecutionEntry(DynamicObject execution, String type, Object entryid, String sourceentryids) {
        DynamicObject row = execution.getDynamicObjectCollection("entryentity").addNew();
        row.set("type", type);
        row.set("entryid", entryid);
        row.set("sourceentryids", sourceentryids);
    }

    /** The last result of the cache key's context, with an addpresent execution per present picked from a bag. */
    public static PromotionApiResult getPromotionResult(String cachekey) {
        PromotionUtil.Context context = PromotionUtil.getContext(cachekey);
        PromotionApiResult result = new PromotionApiResult();
        result.setCachekey(cachekey);
        if (context.result != null) {
            result.setOrder(context.result.getOrder());
            result.getExecutions().addAll(context.result.getExecutions());
            result.getPromotions().addAll(context.result.getPromotions());
        }
        for (AddPresentExecution present : context.presents) {
            DynamicObject execution = BusinessDataServiceHelper.newDynamicObject("dpm_execution");
            Object source = present.getSourceentryid();
            addExecutionEntry(execution, "addpresent", null, source == null ? "" : source.toString());
            result.getExecutions().add(execution);
        }
        return result;
    }

    /** Results are not saved by order here: a new, empty context. */
    public static PromotionApiResult getPromotionResult(long orderid) {
        return getPromotionResult(UUID.randomUUID().toString());
    }
}
