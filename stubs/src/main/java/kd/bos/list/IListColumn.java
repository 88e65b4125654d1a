/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    int getVisible();

    void setVisible(int visible);
}
