/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    void refresh();

    void clearSelection();
}
