package kd.epm.epbs.business.bd.commontype;

import kd.bos.orm.query.QFilter;

/**
 * Common types are ordered within their category and app.
 */
public class CommonTypeHelper {
    public static QFilter getCommonQfilter(String category, String appnum) {
        return new QFilter("category", "=", category).and(new QFilter("appnum", "=", appnum));
    }
}
