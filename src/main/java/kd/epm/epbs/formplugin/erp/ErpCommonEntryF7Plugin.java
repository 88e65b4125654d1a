/*
 * Backs the list selection form opened through EpbsMcTarF7Helper. On new data it fills entryentity
 * with the rows returned by getData, and on OK it returns the first selected row's id, number and
 * name to the parent as a ListSelectedRowCollection, then closes.
 */
package kd.epm.epbs.formplugin.erp;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.CollectionUtils;

public class ErpCommonEntryF7Plugin extends AbstractFormPlugin {

    public void initialize() {
        super.initialize();
        addClickListeners("btnok");

    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals("btnok")) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // With no row selected, a tip is shown and the form stays open.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "ErpCommonEntryF7Plugin_1", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            // Only the first selected row is returned, even if several are selected.
            DynamicObject row = getModel().getEntryRowEntity("entryentity", selectRows[0]);
            ListSelectedRow listSelectedRow = new ListSelectedRow(row.get("id"));
            listSelectedRow.setNumber(row.getString("number"));
            listSelectedRow.setName(row.getString("name"));
            listSelectedRows.add(listSelectedRow);
            this.getView().returnDataToParent(listSelectedRows);
            this.getView().close();
        }


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<Map<String, Object>> list = EpbsMcTarF7Helper.getData(this.getView());
        if (CollectionUtils.isNotEmpty(list)) {
            // Each returned row index is used both as the position in the list and as the entry
            // row to fill. Every map key is set as an entry field, so the keys must match the
            // entry's field names.
            int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", list.size());
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for (int row : rows) {
                Map<String, Object> map = list.get(row);
                map.forEach((k, v) -> {
                    ((DynamicObject) entryEntity.get(row)).set(k, v);
                });
            }
            // Refreshes the entry grid so the filled rows become visible.
            this.getView().updateView("entryentity");
        }
    }


}
