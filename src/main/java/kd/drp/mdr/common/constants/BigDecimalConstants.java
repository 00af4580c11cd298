/*
 * Shared BigDecimal 100, the divisor for percentage fields such as tax rates.
 */
package kd.drp.mdr.common.constants;

import java.math.BigDecimal;

public class BigDecimalConstants {

    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
}
