package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.ComboListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.ListColumn;

/**
 * Columns that a list plug-in adds to a list.
 */
public class BillListUtil {
    /** A shown column of a combo field: the field's values show as their captions. */
    public static ComboListColumn createComboListColumn(String key, String fieldKey, String caption) {
        ComboListColumn column = new ComboListColumn();
        column.setKey(key);
        column.setFieldName(fieldKey);
        column.setListFieldKey(fieldKey);
        column.setCaption(new LocaleString(caption));
        column.setVisible(11);
        return column;
    }

    /** A shown column whose text the list plug-in gives row by row (packageData). */
    public static DynamicTextListColumn createDynamicTextListColumn(String key, String caption) {
        DynamicTextListColumn column = new DynamicTextListColumn();
        column.setKey(key);
        column.setListFieldKey(key);
        column.setCaption(new LocaleString(caption));
        column.setVisible(11);
        return column;
    }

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
