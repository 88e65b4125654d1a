package kd.epm.epbs.formplugin.model.memberf7;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.StringUtils;

/**
 * The dialog where a condition on the values of a text or time property of a member range is written: a
 * filter grid (filtergridap) on the property's value (propval) with the compare types the subclass offers.
 * It opens on the condition given (custom param filterCondition) and returns the rows written as JSON.
 */
public abstract class EpbsFilterFormPlugin extends AbstractFormPlugin {
    private static final String FILTER_GRID = "filtergridap";

    /** The compare types the grid offers on the value. */
    abstract List<String> getFilterColumnIdList();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FilterGrid filterGrid = getControl(FILTER_GRID);
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", "propval");
        column.put("caption", ResManager.loadKDString("属性值", "EpbsFilterFormPlugin_0", "epm-epbs-formplugin"));
        column.put("compareTypes", getFilterColumnIdList());
        List<Map<String, Object>> columns = new ArrayList<>();
        columns.add(column);
        filterGrid.setEntityNumber("epbs_membpropval");
        filterGrid.setFilterColumns(columns);
        String condition = getView().getFormShowParameter().getCustomParam("filterCondition");
        if (StringUtils.isNotEmpty(condition)) {
            filterGrid.SetValue(JSON.parseObject(condition, FilterCondition.class));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            FilterCondition condition = ((FilterGrid) getControl(FILTER_GRID)).getFilterGridState().getFilterCondition();
            if (condition == null || condition.getFilterRow().isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请设置过滤条件。", "EpbsFilterFormPlugin_1", "epm-epbs-formplugin"));
                return;
            }
            getView().returnDataToParent(JSON.toJSONString(condition));
            getView().close();
        } else if ("btncancel".equals(key)) {
            getView().close();
        }
    }
}
