package kd.epm.epbs.common.util;

import java.util.Locale;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Numbers for new records of an entity: the entity's last word in capitals and a six-digit sequence
 * (epbs_dataperm_role gives ROLE000001, ROLE000002, ...), the first one no record has yet.
 */
public class NumberGenHelper {
    private final String entity;

    public NumberGenHelper(String entity) {
        this.entity = entity;
    }

    public String genCode() {
        String prefix = entity.substring(entity.lastIndexOf('_') + 1).toUpperCase(Locale.ENGLISH);
        int seq = QueryServiceHelper.query(entity, "id", null).size();
        String code;
        do {
            code = prefix + String.format("%06d", ++seq);
        } while (QueryServiceHelper.exists(entity, new QFilter("number", "=", code).toArray()));
        return code;
    }
}
