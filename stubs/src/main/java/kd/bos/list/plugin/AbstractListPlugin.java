/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;

/** Base of list plug-ins: the list's own events come on top of the form events. */
public class AbstractListPlugin extends AbstractFormPlugin implements ListRowClickListener, kd.bos.form.control.events.CellClickListener {
    public void setFilter(SetFilterEvent e) {
    }

    /** The primary key of the list's focused row. */
    public Object getFocusRowPkId() {
        kd.bos.form.control.Control list = getControl("billlistap");
        return list instanceof kd.bos.list.BillList ? ((kd.bos.list.BillList) list).getFocusRowPkId() : null;
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void beforeCreateListDataProvider(kd.bos.form.events.BeforeCreateListDataProviderArgs args) {
    }

    @Override
    public void cellClick(kd.bos.form.control.events.CellClickEvent evt) {
    }

    @Override
    public void cellDoubleClick(kd.bos.form.control.events.CellClickEvent evt) {
    }
}
