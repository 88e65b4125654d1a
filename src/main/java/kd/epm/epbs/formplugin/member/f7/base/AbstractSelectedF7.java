/*
 * Connects the selected-items card to the member lists and leaves all handling to subclasses.
 * registerListener attaches to whichever of billlistap and viewmembers the form has, and to the
 * card rightselect. afterCreateNewData then calls initData. The list and card handlers here are
 * empty hooks that subclasses override.
 */
package kd.epm.epbs.formplugin.member.f7.base;

import java.util.EventObject;

import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the "selected items" card of list selectors: it hears the lists (billlistap and viewmembers)
 * tick all, clear and change their selection, and the card (rightselect) remove an item or all items.
 */
public abstract class AbstractSelectedF7 extends AbstractListPlugin implements SelectRowsEventListener, F7SelectedListRemoveListener {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String key : new String[]{"billlistap", "viewmembers"}) {
            BillList list = getControl(key);
            if (list != null) {
                // Select-all and clear-all are bound as method references to the two public hooks
                // below, and row changes go to selectRowsChange.
                list.addListRowSelectAllListeners(this::ListRowSelectAllEvent);
                list.addClearSelectionListener(this::ListRowClearAllEvent);
                list.addSelectRowsListener(this);
            }
        }
        F7SelectedList card = getControl("rightselect");
        // A form without the card skips its removal listeners.
        if (card != null) {
            card.addF7SelectedListRemoveListener(this);
            // The remove-all listener is this same object, the one that takes single removals.
            card.addF7SelectedListRemoveAllListener(this);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Earlier picks are shown once, when the page's data is first created.
        initData();
    }

    /** Shows what was picked before the selector opened. */
    protected abstract void initData();

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {
    }

    public void ListRowClearAllEvent(EventObject event) {
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
    }
}
