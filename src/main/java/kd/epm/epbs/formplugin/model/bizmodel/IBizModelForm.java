/*
 * Defines the base contract for model forms: implementers supply the view and the model cache, and
 * default methods derive the copy state, the record id and the current dimension row from the
 * view.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public interface IBizModelForm {
    IFormView getView();

    EpbsModelCache getModelCache();

    /**
     * 标记是否为复制的界面，复制的话
     *
     * @return
     */
    default boolean isCopy() {
        // Only the key's presence counts, whatever value is stored under it.
        return getView().getPageCache().get("isCopy") != null;
    }

    default long getId() {
        Object value = getView().getModel().getValue("pkid");
        // A null pkid is reported as 0 rather than failing the cast to Long.
        if (value == null) {
            return 0L;
        }
        return (Long) value;
    }

    /**
     * 获取分录【维度明细】当前行
     *
     * @return
     */
    default DynamicObject getDimListCurrentDy() {
        // The current row index of the dimlist entry selects which row entity is returned.
        int entryCurrentRowIndex = this.getView().getModel().getEntryCurrentRowIndex("dimlist");
        return this.getView().getModel().getEntryRowEntity("dimlist", entryCurrentRowIndex);
    }
}
