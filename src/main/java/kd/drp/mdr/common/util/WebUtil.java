/*
 * Builds an equality filter on a record's id field.
 */
package kd.drp.mdr.common.util;

import kd.bos.orm.query.QFilter;

public class WebUtil {

    public static QFilter getIdQFilter(Object id) {
        return new QFilter("id", "=", id);
    }
}
