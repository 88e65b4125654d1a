/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Makes the parameters of common pages. */
public class ShowFormHelper {
    /** A list of the entity, as a selector (lookUp) or not, single or multiple selection. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp, int f7Style, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        p.setLookUp(isLookUp);
        p.setF7Style(f7Style);
        p.setMultiSelect(multiSelect);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return p;
    }
}
