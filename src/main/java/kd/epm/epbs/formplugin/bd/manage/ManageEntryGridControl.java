/*
 * Fills this entry grid one page at a time by calling ManageHelper.createBasicData with
 * entryGridModel and the attached list plugin, instead of paging rows that are already loaded.
 * onFetchPageData refuses to reload when the model is dirty and the plugin's page cache holds a
 * non-empty entry under the model's change-cache name. Otherwise it rebuilds the requested page
 * and records its offset and size on the entity state. setPageRows goes back to page 1, caches the
 * new size under "pagerow_cache", then refetches and rebinds.
 */
package kd.epm.epbs.formplugin.bd.manage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.BindingContext;
import kd.bos.form.control.EntryGrid;
import kd.epm.epbs.business.bd.manage.ManageHelper;
import kd.epm.epbs.business.bd.manage.ModelEntryGrid;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class ManageEntryGridControl  extends EntryGrid {

    /**
     * Passed to ManageHelper.createBasicData on every fetch, and supplies the page-cache key
     * checked for unsaved changes.
     */
    public ModelEntryGrid entryGridModel = new ModelEntryGrid();
    /**
     * Optional; when it is null the unsaved-change check is skipped and the page size is not
     * cached.
     */
    public AbstractBaseListPlugin manageListPlugin;

    public void setPlugin(AbstractBaseListPlugin plugin){
        this.manageListPlugin = plugin;
    }

    @Override
    protected boolean onFetchPageData(int pageIndex, int pageRows) {

        DynamicObject billObj = this.getModel().getDataEntity(true);
        /**
         * 数据已变更且存在未保存的修改时，不重新加载数据
         */
        if (this.getModel().getDataChanged() && this.manageListPlugin != null) {
            String changeStr = this.manageListPlugin.getPageCache().get(this.entryGridModel.getChangeCacheName());
            if (StringUtils.isNotEmpty(changeStr)) {
                this.getView().showTipNotification(ResManager.loadKDString("数据发生变化,请先进行保存。","ManageEntryGridControl_1","epm-epbs-formplugin"));
                return false;
            }
        }

        DynamicObjectCollection rows = this.getModel().getEntryEntity(this.getKey());
        rows.clear();
        // Zero-based offset of the page's first row, e.g. page 3 with 20 rows gives (3 - 1) * 20 =
        // 40.
        int startRowIndex = (pageIndex - 1) * pageRows;

        if(entryGridModel == null ){
            return false;
        }
        // The helper takes a zero-based page index, hence pageIndex - 1.
        ManageHelper.createBasicData(entryGridModel, rows,pageIndex -1 ,pageRows,manageListPlugin);

        billObj.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
        billObj.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);

        return true;
    }

    public void setPageRows(int rows) {
        GridState myEntryState = this.getEntryState();
        myEntryState.setCurrentPageIndex(1);
        // The pager click fires with page 1, because the index was reset just above.
        firePagerClick(myEntryState.getCurrentPageIndex(), rows);
        myEntryState.setPageRows(rows);
        if (manageListPlugin != null)
            manageListPlugin.getPageCache().put("pagerow_cache", String.valueOf(rows));
        // An explicit fetch and bind push the first page at the new size to the client.
        onFetchPageData(1, rows);
        bindData((BindingContext)null);
    }
}
