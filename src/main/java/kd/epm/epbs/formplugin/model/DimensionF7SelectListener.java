package kd.epm.epbs.formplugin.model;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * Limits a dimension F7 (epbs_dimension) to the dimensions of one model, in their order. The model is
 * the one given, or, when none was known yet, the plugin's model at the time the F7 opens.
 */
public class DimensionF7SelectListener implements BeforeF7SelectListener {
    private final AbstractFormPlugin plugin;
    private final long modelId;

    public DimensionF7SelectListener(AbstractFormPlugin plugin, long modelId) {
        this.plugin = plugin;
        this.modelId = modelId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        long model = modelId;
        if (model == 0L && plugin instanceof AbstractBaseListPlugin) {
            model = ((AbstractBaseListPlugin) plugin).getModelId();
        }
        if (model == 0L) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DimensionF7SelectListener_0", "epm-epbs-formplugin"));
            event.setCancel(true);
            return;
        }
        event.addCustomQFilter(new QFilter("model", "=", model));
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setOrderBy("dseq");
        }
    }
}
