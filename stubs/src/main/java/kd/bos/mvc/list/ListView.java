/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.mvc.list;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * A list page: a bill entity's rows in control billlistap, with the list's own fields and toolbar, whose
 * item clicks reach every list plug-in.
 */
public class ListView extends FormView implements IListView {
    /** Gives the selected rows back to the page that opened this list, and closes it. */
    public void returnLookupData() {
        BillList list = (BillList) getControl("billlistap");
        returnDataToParent(list.getSelectedRows());
        close();
    }

    private boolean closedByUser;

    /** The user closes the list (the runner's close step): a selector gives the rows picked back, as its OK would. */
    public void closeByUser() {
        closedByUser = true;
        close();
    }

    /**
     * What the list gives its opener on close: what it returned, else, as a selector the user closed, the rows
     * picked (a selector its plug-in closes gives back only what the plug-in returned).
     */
    @Override
    public Object getReturnData() {
        Object data = super.getReturnData();
        if (data == null && closedByUser && parameter instanceof ListShowParameter && ((ListShowParameter) parameter).isLookUp()) {
            kd.bos.entity.datamodel.ListSelectedRowCollection rows = ((BillList) getControl("billlistap")).getSelectedRows();
            return rows.isEmpty() ? null : rows;
        }
        return data;
    }

    @Override
    public void refresh() {
        ((BillList) getControl("billlistap")).refresh();
    }

    @Override
    public void clearSelection() {
        ((BillList) getControl("billlistap")).clearSelection();
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    protected Control createControl(String key) {
        Control c = super.createControl(key);
        if (c == null && "billlistap".equals(key)) {
            c = new BillList();
        } else if (c == null && "toolbarap".equals(key)) {
            c = new kd.bos.form.control.Toolbar();
        }
        if ("toolbarap".equals(key) && c != null) {
            // the list's toolbar reaches every list plug-in without registering
            for (Object p : plugins()) {
                if (p instanceof ItemClickListener) {
                    c.addItemClickListener((ItemClickListener) p);
                }
            }
        }
        if (c == null && "btnok".equals(key) && "bos_listf7".equals(parameter.getFormId())) {
            // the platform's selector list: its OK gives the ticked rows back to the opener
            c = new kd.bos.form.control.Button();
            c.addClickListener(new kd.bos.form.control.events.ClickListener() {
                @Override
                public void click(java.util.EventObject evt) {
                    returnLookupData();
                }
            });
        }
        if (c instanceof BillList && "billlistap".equals(key)) {
            ListShowParameter p = (ListShowParameter) parameter;
            ((BillList) c).setBillFormId(getBillFormId());
            ((BillList) c).setMulti(p.isMultiSelect());
            ((BillList) c).putSelectedRows(p.getListSelectedRowCollection());
        }
        if (c != null) {
            c.setKey(key);
            c.setView(this);
        }
        return c;
    }
}
