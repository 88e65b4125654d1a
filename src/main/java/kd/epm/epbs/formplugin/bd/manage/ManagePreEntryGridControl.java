package kd.epm.epbs.formplugin.bd.manage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.epm.epbs.business.bd.manage.ManageHelper;
import kd.epm.epbs.business.bd.manage.ModelEntryGrid;

/**
 * The preview grid of a base-data object: it loads only the requested page of the values the object's
 * fields and filter select.
 */
public class ManagePreEntryGridControl extends EntryGrid {

    public ModelEntryGrid entryGridModel = new ModelEntryGrid();

    @Override
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(this.getKey());
        rows.clear();
        ManageHelper.createPreEntryGrid(entryGridModel, pageIndex - 1, pageRows, rows);
        billObj.getDataEntityState().setEntryStartRowIndex(this.getKey(), (pageIndex - 1) * pageRows);
        billObj.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);
        return true;
    }
}
