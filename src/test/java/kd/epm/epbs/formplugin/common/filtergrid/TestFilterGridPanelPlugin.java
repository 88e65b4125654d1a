package kd.epm.epbs.formplugin.common.filtergrid;

import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.TextEditElement;

/**
 * The smallest condition panel: one text box made by code besides the filter grid.
 */
public class TestFilterGridPanelPlugin extends AbstractFilterGridPanelPlugin {
    @Override
    protected void createElements(Area area) {
        area.addElement(new TextEditElement("备注", "remark", null));
    }
}
