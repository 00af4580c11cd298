/*
 * Order snapshot handed to promotion matching. Header keys go in through setters; the owner,
 * customer, create time and source key cannot be read back here, only the cache key and the two
 * row lists. Both lists are final and start empty, and they grow through the add methods or the
 * returned lists.
 */
package kd.drp.mdr.common.model.dpm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 用于匹配和执行促销政策的订单
 */
public class PromotionOrder {

    private Object ownerid;
    private Object customerid;
    private Date createtime;
    private String sourceFromKey;
    private String promotioncachekey;
    private final List<PromotionOrderEntry> entries = new ArrayList<>();
    private final List<PromotionOrderEntry> policyEntries = new ArrayList<>();

    public void setOwnerid(Object ownerid) {
        this.ownerid = ownerid;
    }

    public void setCustomerid(Object customerid) {
        this.customerid = customerid;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public void setSourceFromKey(String sourceFromKey) {
        this.sourceFromKey = sourceFromKey;
    }

    public String getPromotioncachekey() {
        return promotioncachekey;
    }

    public void setPromotioncachekey(String promotioncachekey) {
        this.promotioncachekey = promotioncachekey;
    }

    public List<PromotionOrderEntry> getEntries() {
        return entries;
    }

    public void addEntry(PromotionOrderEntry entry) {
        entries.add(entry);
    }

    public List<PromotionOrderEntry> getPolicyEntries() {
        return policyEntries;
    }

    /**
     * In the tests, policy entries hold the source rows of presents, e.g. the tea row behind a
     * picked cup present.
     */
    public void addPolicyEntry(PromotionOrderEntry entry) {
        policyEntries.add(entry);
    }
}
