/*
 * Each method looks controls up by key on the view and attaches the listener only when the control
 * is the expected kind. Keys that are missing or name another kind of control are skipped
 * silently.
 */
package kd.epm.epbs.common.util.control;

import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.TabSelectListener;
import kd.epm.epbs.common.tree.LeftTreeSearch;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * Adds listeners to the controls of a page that has them.
 */
public class EpbsControlUtils {
    /**
     * One listener instance is shared by every matching field, so it has to tell the fields apart
     * itself.
     */
    public static void addF7SelectListener(IFormView view, BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }

    public static void addTabSelectListener(IFormView view, TabSelectListener listener, String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control instanceof Tab) {
                ((Tab) control).addTabSelectListener(listener);
            }
        }
    }

    /** A search box that finds nodes of a tree (cached by AbstractTreeBuilder.cacheNode) by their text. */
    public static void addTreeSearchListener(IFormView view, String treeKey, String searchKey) {
        Control search = view.getControl(searchKey);
        // The tree control is looked up each time Enter is pressed, not when the listener is
        // added; an empty anonymous LeftTreeSearch supplies the leftSearch logic.
        if (search instanceof Search) {
            ((Search) search).addEnterListener(e -> new LeftTreeSearch() { }.leftSearch(view.getControl(treeKey), e.getText()));
        }
    }
}
