package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.ListColumn;

/**
 * Columns that a list plug-in adds to a list.
 */
public class BillListUtil {
    /** A shown column of a field, headed by the caption. */
    public static ListColumn createListColumn(String fieldKey, String caption) {
        ListColumn column = new ListColumn();
        column.setKey(fieldKey);
        column.setFieldName(fieldKey);
        column.setListFieldKey(fieldKey);
        column.setCaption(new LocaleString(caption));
        column.setVisible(11);
        return column;
    }
}
