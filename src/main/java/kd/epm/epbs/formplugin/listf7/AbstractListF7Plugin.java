/*
 * Handles the OK button of a list used as a lookup: unless the page was opened with an
 * "enableListSelected" custom parameter, it requires at least one selected row in "billlistap" and
 * then returns the lookup data to the caller.
 */
package kd.epm.epbs.formplugin.listf7;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class AbstractListF7Plugin extends AbstractBaseListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        final Control source = (Control)evt.getSource();
        final String key = source.getKey();
        if ("btnok".equals(key)) {
            // The mere presence of the parameter, whatever its value, makes this handler step
            // aside.
            if (getView().getFormShowParameter().getCustomParam("enableListSelected") != null) {
                return;
            }
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With nothing selected, the user gets a tip and the lookup stays open.
            if (selectedRows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "AbstractListF7Plugin_1", "epm-epbs-formplugin"));
                return;
            }
            ListView listView = (ListView)this.getView();
            listView.returnLookupData();
        }
    }
}
