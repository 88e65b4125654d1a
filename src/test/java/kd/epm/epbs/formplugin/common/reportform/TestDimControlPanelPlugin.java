/*
 * Implements the dimension panel's three hooks. Dimensions come from the model cache for the
 * panel's model, and a picked value is shown as comma-joined numbers. Clicking a dimension opens a
 * multi-select member picker whose close callback carries the control key back to the panel.
 * openF7 looks the dimension up through getDimensionList, so both hooks read the same model.
 */
package kd.epm.epbs.formplugin.common.reportform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;

/**
 * The smallest dimension panel (an app's own panel would take its place): the model's dimensions, members
 * picked in the member list picker, the numbers of the members shown.
 */
public class TestDimControlPanelPlugin extends AbstractDimCotrolPanelPlugin {
    @Override
    protected List<Dimension> getDimensionList() {
        return ModelCacheHelper.get(getModelId()).getDimensionList();
    }

    @Override
    protected Object formatControlValue(Dimension dim, Object v) {
        List<String> numbers = new ArrayList<>();
        // v must be a collection. An item that is a map gives its number entry, and any other item
        // gives its string form.
        for (Object o : (Collection<?>) v) {
            numbers.add(String.valueOf(o instanceof Map ? ((Map<?, ?>) o).get("number") : o));
        }
        return String.join(",", numbers);
    }

    @Override
    protected void openF7(String key, String dimnumber) {
        MemberF7Parameter parameter = new MemberF7Parameter();
        parameter.setModelId(getModelId());
        // The dimension is found by its number among the model's dimensions. get() throws when no
        // dimension has that number.
        parameter.setDimensionId(getDimensionList().stream().filter(d -> d.getNumber().equals(dimnumber)).findFirst().get().getId());
        parameter.setMultiSelect(true);
        NewF7Utils.openF7(getView(), parameter, new CloseCallBack(this, key));
    }
}
