package kd.epm.epbs.business.model.enummanaction;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * Cuts values of an enum: keeps them in the page cache (with the enum) until they are pasted elsewhere
 * in its tree. A value below another cut value goes along with it and is not kept on its own.
 */
public class EnumCutAction extends AbstractEnumAction {
    /** Page cache key of the cut values: "enumItemId:id,id,...". */
    static final String CACHE_KEY = "enum_cut";

    public EnumCutAction(IFormView view, long modelId, long enumItemId, List<Long> selectedValueIds) {
        super(view, modelId, enumItemId, selectedValueIds);
    }

    @Override
    public void doAction() {
        List<DynamicObject> values = getValues(selectedValueIds);
        if (values.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要剪切的枚举值。", "EnumCutAction_0", PROJECT));
            return;
        }
        List<DynamicObject> tops = values.stream().filter(v -> values.stream().noneMatch(
                other -> v.getString("longnumber").startsWith(other.getString("longnumber") + "!"))).collect(Collectors.toList());
        view.getPageCache().put(CACHE_KEY, enumItemId + ":" + tops.stream().map(v -> v.getString("id")).collect(Collectors.joining(",")));
        view.showSuccessNotification(String.format(ResManager.loadKDString("已剪切%s个枚举值，请选择目标枚举值后粘贴。", "EnumCutAction_1",
                PROJECT), values.size()));
    }
}
