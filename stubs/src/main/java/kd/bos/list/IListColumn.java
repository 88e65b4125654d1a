/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    int getVisible();

    void setVisible(int visible);

    void setColumnFilter(boolean columnFilter);

    void setColumnOrder(boolean columnOrder);

    /** Whether rows with the field empty still take part in its ordering and filtering. */
    void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter);
}
