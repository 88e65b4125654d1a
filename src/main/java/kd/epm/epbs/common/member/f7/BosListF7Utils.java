package kd.epm.epbs.common.member.f7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * Opens the platform's list selector of an entity.
 */
public class BosListF7Utils {
    /** A modal selector (bos_listf7) over the entity's records; closing it answers the callback. */
    public static ListShowParameter createListShowParameter(String billFormId, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /** The same, picking one record or several. */
    public static ListShowParameter createListShowParameter(String billFormId, boolean multiSelect, CloseCallBack closeCallBack) {
        ListShowParameter parameter = createListShowParameter(billFormId, closeCallBack);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
