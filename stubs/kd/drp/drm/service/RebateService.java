package kd.drp.drm.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the rebate module's service: the rebate rule of an owner, customer, account type
 * and currency, read from the {@code drm_rebaterule} records.
 */
public class RebateService {

    /** The matching rule as {@code {"byratio": n}}; null where none. */
    public String getRuleJsonInfo(Object ownerId, Object customerId, Object accountTypeId, Object currencyId) {
        DynamicObject[] rules = BusinessDataServiceHelper.load("drm_rebaterule", "byratio", new QFilter[]{
                new QFilter("owner.id", "=", ownerId), new QFilter("customer.id", "=", customerId),
                new QFilter("accounttype.id", "=", accountTypeId), new QFilter("currency.id", "=", currencyId)});
        if (rules.length == 0) {
            return null;
        }
        JSONObject info = new JSONObject();
        info.put("byratio", rules[0].getBigDecimal("byratio"));
        return info.toJSONString();
    }
}
