/*
 * Narrows a member log list to one model, and optionally to one of its dimensions. The list is
 * filtered by the numbers that the model cache gives for the ids passed in as custom parameters.
 */
package kd.epm.epbs.formplugin.model.member;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class MemberLogListPlugin extends AbstractBaseListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //模型id
        long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        if (modelId != 0) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            // Log rows are matched by the model's show number, not by its id.
            e.addCustomQFilter(new QFilter("modelnumber", "=", ((ModelBean) modelCache.getModel()).getShowNumber()));
            long dimensionId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("dimensionId"));
            // The dimension filter is only added inside the model branch, so a dimension id
            // without a model id is ignored.
            if (dimensionId != 0) {
                e.addCustomQFilter(new QFilter("dimnumber", "=", modelCache.getDimensionById(dimensionId).getNumber()));
            }
        }

    }
}
