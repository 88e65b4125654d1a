/*
 * Limits the currency tree-list picker to leaf rows and adds the bill filter from the dynamic tree
 * context when one exists.
 */
package kd.epm.epbs.formplugin.model.currencyf7;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.formplugin.treelist.CommonTreeListF7Plugin;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

public class CurrencyTreeListF7Plugin extends CommonTreeListF7Plugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Added after super.setFilter, so the filters set by the parent class stay in place.
        e.getQFilters().add(new QFilter("isleaf", "=", true));
        TreeListF7Context cxt = super.getDynamicTreeContext();
        if (cxt != null && cxt.getQBillFilters() != null) {
            e.getQFilters().add(cxt.getQBillFilters());
        }
    }
}
