/*
 * Finds the tax authorisation of an owner and customer pair, loading only its tax-rate fields.
 */
package kd.drp.mdr.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CustomerUtil {

    /** 客户授权信息（税率）；未授权时税率为 0 */
    public static DynamicObject getAuthBizInfo(Object ownerId, Object customerId) {
        DynamicObject[] auths = BusinessDataServiceHelper.load("mdr_customerauth", "taxrate,taxrateid",
                new QFilter[]{new QFilter("owner.id", "=", ownerId), new QFilter("customer.id", "=", customerId)});
        // With several matches, the first record loaded is used.
        if (auths.length > 0) {
            return auths[0];
        }
        // The fallback is a new, unsaved record with only taxrate set, so taxrateid stays empty.
        DynamicObject none = BusinessDataServiceHelper.newDynamicObject("mdr_customerauth");
        none.set("taxrate", BigDecimal.ZERO);
        return none;
    }
}
