/*
 * Carries a promotion run's outcome: the resulting order, a cache key, and two lists that callers
 * fill through the getters, since both lists are final, start empty and have no setter.
 */
package kd.drp.mdr.common.model.dpm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 促销执行结果：执行后的订单、执行方案和匹配的促销政策
 */
public class PromotionApiResult {

    private String cachekey;
    private PromotionOrder order;
    private final List<DynamicObject> executions = new ArrayList<>();
    private final List<DynamicObject> promotions = new ArrayList<>();

    public String getCachekey() {
        return cachekey;
    }

    public void setCachekey(String cachekey) {
        this.cachekey = cachekey;
    }

    public PromotionOrder getOrder() {
        return order;
    }

    public void setOrder(PromotionOrder order) {
        this.order = order;
    }

    public List<DynamicObject> getExecutions() {
        return executions;
    }

    public List<DynamicObject> getPromotions() {
        return promotions;
    }
}
