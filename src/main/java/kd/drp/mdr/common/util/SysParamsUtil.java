/*
 * Reads three order switches from the first system-parameter record and falls back when no record
 * exists.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.StringUtils;

/**
 * 系统参数；未设置时不启用促销、改数量不重取价格、促销时间取订单日期
 */
public class SysParamsUtil {

    /**
     * Loads on every call; null when no parameter record exists, which each getter treats as
     * unset.
     */
    private static DynamicObject getSysParams() {
        DynamicObject[] params = BusinessDataServiceHelper.load("mdr_sysparam", "usepromotion,alterpriceresetprice,promotiontime", null);
        return params.length == 0 ? null : params[0];
    }

    public static boolean isUsePromotion() {
        DynamicObject params = getSysParams();
        return params != null && params.getBoolean("usepromotion");
    }

    public static boolean isAlterPriceResetPrice() {
        DynamicObject params = getSysParams();
        return params != null && params.getBoolean("alterpriceresetprice");
    }

    public static String getPromotionTime() {
        DynamicObject params = getSysParams();
        // An empty promotiontime falls back the same way as a missing record.
        return params == null || StringUtils.isEmpty(params.getString("promotiontime")) ? "orderdate" : params.getString("promotiontime");
    }
}
