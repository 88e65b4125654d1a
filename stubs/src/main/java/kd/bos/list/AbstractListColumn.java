/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/** A column of a list: the field it shows, its caption, width and visibility (0 hides it). */
public abstract class AbstractListColumn implements IListColumn {
    private String key;
    private String fieldName;
    private String listFieldKey;
    private LocaleString caption;
    private LocaleString width;
    private String textAlign;
    private boolean columnOrderAndFilter = true;
    private int visible = 1;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }

    private boolean columnFilter = true;
    private boolean columnOrder = true;
    private boolean blankFieldCanOrderAndFilter;

    @Override
    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }

    @Override
    public void setColumnOrder(boolean columnOrder) {
        this.columnOrder = columnOrder;
    }

    @Override
    public void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter) {
        this.blankFieldCanOrderAndFilter = blankFieldCanOrderAndFilter;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }
}
