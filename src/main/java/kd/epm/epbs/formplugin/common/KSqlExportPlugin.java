/*
 * Ticks in the list billlistap become a downloadable KSQL script. registerListener hooks the
 * toolbar toolbarap so that itemClick runs, and itemClick passes the selected primary keys, as an
 * id filter, to a script builder for the list's own form.
 */
package kd.epm.epbs.formplugin.common;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.multilingual.MetadataKsqlBuilder;

/**
 * A list whose selected records can be exported as a KSQL script (toolbar item btn_exportksql).
 */
public class KSqlExportPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_exportksql".equals(evt.getItemKey())) {
            BillList list = this.getControl("billlistap");
            Object[] ids = list.getSelectedRows().getPrimaryKeyValues();
            // With no row ticked, the export stops here with a tip, so the builder is never called
            // with an empty id list.
            if (ids.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的记录。", "KSqlExportPlugin_0", "epm-epbs-formplugin"));
                return;
            }
            // The script covers only the ticked rows, and the builder returns a URL that the view
            // downloads.
            this.getView().download(new MetadataKsqlBuilder(list.getBillFormId()).setFilter(new QFilter("id", "in", ids).toArray()).genKsqlDownloadUrl());
        }
    }
}
