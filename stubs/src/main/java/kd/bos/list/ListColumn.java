/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

/** A column of a list, shown when its visibility is not 0. */
public class ListColumn implements IListColumn {
    private String listFieldKey;
    private int visible = 1;

    public ListColumn() {
    }

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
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
